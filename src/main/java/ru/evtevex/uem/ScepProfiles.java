/*
 * Enrolls and maintains SCEP client certificates for managed Android profiles. apply generates an
 * RSA 2048 key in Android KeyChain through the device policy API, gets a session from the agent
 * server and checks it against the pinned CA/RA, sends the signed SCEP request through that
 * server, installs the returned chain and grants the key to the profile's listed packages.
 * Progress lives in the shared state JSON under "scep", one entry per profile id with "active",
 * "pending" and "retiredAliases" parts. Journal.save runs after each step, so an interrupted run
 * resumes where it stopped. begin must run before apply, because it sets the network budget that
 * apply consumes. remove, choose, wifiAlias and resolve read or clear the same entries.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.security.AttestedKeyPair;
import android.security.KeyChain;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All persistent state is in the JSON passed to each method; the network budget is the only state
 * held here.
 */
final class ScepProfiles {
    /**
     * Number of SCEP server exchanges still allowed before the next begin. It is static, so every
     * profile applied in between shares it. It defaults to zero, so apply makes no network call
     * until begin has run.
     */
    private static int networkBudget;

    /**
     * Resets the budget to one. Among the profiles applied after this call, only the first that
     * reaches the network step talks to the server; later ones return a "pending" outcome.
     */
    static void begin() {
        networkBudget = 1;
    }

    /**
     * Returns the child object under name. When it is absent or not an object, an empty one is
     * created and attached, so later writes land in source itself.
     */
    private static JSONObject object(JSONObject source, String name) throws Exception {
        JSONObject value = source.optJSONObject(name);
        if (value == null) {
            value = new JSONObject();
            source.put(name, value);
        }
        return value;
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Accepts only canonical unwrapped Base64 that decodes to at most maximum bytes. The length
     * pre-check bounds the work before decoding: for maximum 16384 the limit is 16384*4/3+8 =
     * 21853 characters. Re-encoding and comparing rejects any text that differs from the canonical
     * encoding of its bytes, such as added line breaks or other padding.
     */
    private static byte[] decode(String value, int maximum) throws Exception {
        if (value.length() > maximum * 4 / 3 + 8) {
            throw new GeneralSecurityException("Слишком большой объект PKI");
        }
        byte[] result = Base64.decode(value, Base64.NO_WRAP);
        if (result.length > maximum || !encode(result).equals(value)) {
            throw new GeneralSecurityException("Некорректный объект PKI");
        }
        return result;
    }

    /**
     * Parses one encoded X.509 certificate from Base64 of at most 16 KiB. It is used here for the
     * persisted request signer.
     */
    private static X509Certificate certificate(String value) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decode(value, 16 * 1024)));
    }

    /**
     * Turns a JSON list of package names into a sorted set without duplicates; null gives an empty
     * set. More than 20 entries fail before de-duplication. Each name needs at least two
     * dot-separated segments that start with a letter, so "com.example" passes while "example" or
     * "com.1x" fail.
     */
    private static Set<String> packages(JSONArray values) throws Exception {
        TreeSet<String> result = new TreeSet<>();
        if (values == null) {
            return result;
        }
        if (values.length() > 20) {
            throw new IllegalArgumentException("Слишком много получателей ключа");
        }
        for (int i = 0; i < values.length(); i++) {
            String value = values.getString(i);
            if (!value.matches("[A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+")) {
                throw new IllegalArgumentException("Некорректный пакет получателя ключа");
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Requires 1 to 8 pinned certificates. Each must have CA basic constraints
     * (getBasicConstraints returns -1 for a non-CA) and be valid right now; any failure rejects
     * the whole list.
     */
    private static List<X509Certificate> authorities(JSONArray values) throws Exception {
        if (values == null || values.length() < 1 || values.length() > 8) {
            throw new GeneralSecurityException("Нужно закрепить CA");
        }
        ArrayList<X509Certificate> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            X509Certificate current = ScepProtocol.certificate(values.getString(i));
            if (current.getBasicConstraints() < 0) {
                throw new GeneralSecurityException("Закреплённый сертификат не является CA");
            }
            current.checkValidity();
            result.add(current);
        }
        return result;
    }

    /**
     * Sorted set of fingerprints, so two CA lists compare equal regardless of order or duplicates.
     */
    private static Set<String> fingerprints(List<X509Certificate> values) throws Exception {
        TreeSet<String> result = new TreeSet<>();
        for (X509Certificate value : values) {
            result.add(ScepProtocol.fingerprint(value));
        }
        return result;
    }

    /**
     * CN must be exactly "EVTEVEX-" plus the registered device id. O and OU are optional: each is
     * added only when non-empty and at most 200 characters, giving the RDN order CN, O, OU.
     */
    private static X500Name subject(JSONObject source, String deviceId) throws Exception {
        String commonName = source.getString("commonName");
        if (!commonName.equals("EVTEVEX-" + deviceId)) {
            throw new GeneralSecurityException("CN не совпадает с зарегистрированным устройством");
        }
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.CN, commonName);
        for (String name : new String[]{"organization", "organizationalUnit"}) {
            if (!source.optString(name).isEmpty()) {
                String value = source.getString(name);
                if (value.length() > 200) {
                    throw new GeneralSecurityException("Слишком длинный Subject");
                }
                builder.addRDN("organization".equals(name) ? BCStyle.O : BCStyle.OU, value);
            }
        }
        return builder.build();
    }

    /**
     * Posts body to path on the enrolled server with the stored token. It sends nothing unless the
     * resolved URL is HTTPS and a token exists.
     */
    private static JSONObject call(Context context, String path, JSONObject body) throws Exception {
        String url = Client.server(Client.prefs(context).getString("url", ""), false);
        String token = Client.prefs(context).getString("token", "");
        if (!url.startsWith("https://") || token.isEmpty()) {
            throw new SecurityException("SCEP требует регистрацию HTTPS");
        }
        return Client.post(url, path, body, token);
    }

    /**
     * Returns the pending entry's key pair, creating it at most once per alias. When KeyChain
     * already holds the private key and the journal kept the public key, the pair is rebuilt from
     * the stored SubjectPublicKeyInfo. Otherwise generation is allowed only in keyPhase
     * "prepared". A "generated" phase with no private key means the key is gone, and the
     * transaction cannot continue.
     */
    private static KeyPair key(Context context, JSONObject pending, X500Name subject, Journal journal) throws Exception {
        String alias = pending.getString("alias");
        PrivateKey existing = KeyChain.getPrivateKey(context, alias);
        if (existing != null && pending.has("publicKey")) {
            return new KeyPair(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decode(pending.getString("publicKey"), 8192))), existing);
        }
        if (!"prepared".equals(pending.optString("keyPhase"))) {
            throw new GeneralSecurityException("Ранее созданный закрытый ключ недоступен; требуется новая регистрация сертификата");
        }
        // RSA 2048 with exponent 65537, SHA-256 and PKCS#1 padding, for signing and decryption.
        // The subject, serial 1 and validity from five minutes ago to 24 hours ahead only shape
        // the placeholder self-signed certificate that Keystore attaches to the key until
        // setKeyPairCertificate replaces it.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setCertificateSubject(new X500Principal(subject.getEncoded()))
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(new Date(System.currentTimeMillis() - 5 * 60 * 1000))
                .setCertificateNotAfter(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000))
                .build();
        // Flags 0 request no ID attestation. A null result is treated as a failure.
        AttestedKeyPair generated = KioskPolicy.dpm(context).generateKeyPair(KioskPolicy.admin(context),
                "RSA", spec, 0);
        if (generated == null) {
            throw new GeneralSecurityException("Android не создал ключ KeyChain");
        }
        KeyPair keyPair = generated.getKeyPair();
        // The public key and the "generated" phase are saved before returning. A crash after this
        // point then reuses this key on the next run instead of generating another one under the
        // same alias.
        pending.put("publicKey", encode(keyPair.getPublic().getEncoded())).put("keyPhase", "generated");
        journal.save();
        return keyPair;
    }

    /**
     * Deletes a key pair only when the alias has this class's own format: "evtevex-scep-" plus 32
     * lowercase hex digits, as apply builds from a random UUID. An alias with neither a key nor a
     * chain counts as already removed. Otherwise the platform must report the removal, and both
     * lookups must then return null.
     */
    private static void removeAlias(Context context, String alias) throws Exception {
        if (alias == null || !alias.matches("evtevex-scep-[a-f0-9]{32}")) {
            throw new SecurityException("Некорректный собственный alias");
        }
        if (KeyChain.getPrivateKey(context, alias) == null
                && KeyChain.getCertificateChain(context, alias) == null) {
            return;
        }
        if (!KioskPolicy.dpm(context).removeKeyPair(KioskPolicy.admin(context), alias)
                || KeyChain.getPrivateKey(context, alias) != null
                || KeyChain.getCertificateChain(context, alias) != null) {
            throw new GeneralSecurityException("Android не подтвердил удаление собственного ключа");
        }
    }

    /**
     * Deletes every retired alias and drops the list only after all deletions succeed. On failure
     * it throws with the list still saved, so the next apply retries it.
     */
    private static void cleanupRetired(Context context, JSONObject scep, Journal journal) throws Exception {
        JSONArray retired = scep.optJSONArray("retiredAliases");
        if (retired == null) {
            return;
        }
        for (int i = 0; i < retired.length(); i++) {
            removeAlias(context, retired.getString(i));
        }
        scep.remove("retiredAliases");
        journal.save();
    }

    /**
     * Makes expected the set of packages allowed to use the key. On API 30+, packages recorded as
     * granted but no longer expected lose access first. Then each installed expected package gets
     * a grant; packages that are not installed are skipped but still recorded. A grant is refused
     * when any package outside expected shares the package's UID. Below API 30 no per-app grant is
     * made, and only keyPackages, which choose reads, is updated. The caller saves the journal.
     */
    private static void grant(Context context, JSONObject active, Set<String> expected) throws Exception {
        String alias = active.getString("alias");
        Set<String> granted = packages(active.optJSONArray("grantedPackages"));
        if (Build.VERSION.SDK_INT >= 30) {
            for (String name : granted) {
                if (!expected.contains(name) && !KioskPolicy.dpm(context).revokeKeyPairFromApp(
                        KioskPolicy.admin(context), alias, name)) {
                    throw new GeneralSecurityException("Не удалось отозвать разрешение на ключ");
                }
            }
            for (String name : expected) {
                try {
                    context.getPackageManager().getPackageInfo(name, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    continue;
                }
                int uid = context.getPackageManager().getApplicationInfo(name, 0).uid;
                String[] owners = context.getPackageManager().getPackagesForUid(uid);
                if (owners == null || !expected.containsAll(Arrays.asList(owners))) {
                    throw new SecurityException("Общий UID содержит пакет вне списка получателей ключа");
                }
                if (!KioskPolicy.dpm(context).grantKeyPairToApp(KioskPolicy.admin(context), alias, name)) {
                    throw new GeneralSecurityException("Не удалось выдать разрешение на ключ целевому приложению");
                }
            }
            active.put("grantedPackages", new JSONArray(expected));
        }
        active.put("keyPackages", new JSONArray(expected));
    }

    /**
     * Shrinks key access when allowed no longer covers everything the active entry declared,
     * granted or queued for revocation. Example: keyPackages {a.b, c.d} with allowed {a.b} gives
     * outside {c.d}. The narrowed keyPackages and revokePending are saved before any platform
     * call, so choose stops offering the key at once and an interrupted run resumes the
     * revocation.
     */
    private static void narrow(Context context, JSONObject scep, Set<String> allowed, Journal journal) throws Exception {
        JSONObject active = scep.optJSONObject("active");
        if (active == null) {
            return;
        }
        Set<String> declared = packages(active.optJSONArray("keyPackages"));
        Set<String> outside = new TreeSet<>(declared);
        outside.addAll(packages(active.optJSONArray("revokePending")));
        // Granted packages are only tracked on API 30+, where grant records them.
        if (Build.VERSION.SDK_INT >= 30) {
            outside.addAll(packages(active.optJSONArray("grantedPackages")));
        }
        outside.removeAll(allowed);
        if (outside.isEmpty()) {
            return;
        }
        declared.retainAll(allowed);
        active.put("keyPackages", new JSONArray(declared)).put("revokePending", new JSONArray(outside));
        journal.save();
        String alias = active.getString("alias");
        // Each installed outside package is revoked, and uninstalled ones are skipped.
        // revokePending is cleared only after every revocation succeeds.
        if (Build.VERSION.SDK_INT >= 30) {
            Set<String> granted = packages(active.optJSONArray("grantedPackages"));
            for (String name : outside) {
                try {
                    context.getPackageManager().getPackageInfo(name, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    continue;
                }
                if (!KioskPolicy.dpm(context).revokeKeyPairFromApp(KioskPolicy.admin(context), alias, name)) {
                    throw new GeneralSecurityException("Отзыв разрешения удалённому получателю ключа не подтверждён");
                }
            }
            granted.retainAll(allowed);
            active.put("grantedPackages", new JSONArray(granted)).remove("revokePending");
            journal.save();
        } else {
            removeAlias(context, alias);
            JSONObject pending = scep.optJSONObject("pending");
            if (pending != null && alias.equals(pending.optString("alias"))) {
                scep.remove("pending");
            }
            scep.remove("active");
            journal.save();
        }
    }

    /**
     * Renewal starts min(requestedDays, one third of the lifetime) before notAfter. The lifetime
     * falls back to one day when notBefore is missing and is at least one minute. Example: a
     * 365-day certificate with 30 days renews 30 days before expiry, while a 30-day one renews 10
     * days before. A missing notAfter reads as 0, which is always due.
     */
    private static boolean renewalDue(JSONObject active, int requestedDays) {
        long expiry = active.optLong("notAfter");
        long validity = Math.max(60_000, expiry - active.optLong("notBefore", expiry - 86_400_000L));
        return System.currentTimeMillis() >= expiry
                - Math.min(requestedDays * 86_400_000L, validity / 3);
    }

    /**
     * The expiry is shown as an ISO-8601 instant.
     */
    private static Outcome installed(JSONObject active) {
        return new Outcome("applied", "Клиентский сертификат установлен в Android KeyChain; "
                + "закрытый ключ не покидал устройство. alias=" + active.optString("alias")
                + "; SHA256=" + active.optString("fingerprint") + "; действителен до "
                + Instant.ofEpochMilli(active.optLong("notAfter")) + ". Онлайн-проверка CRL/OCSP не выполнялась.");
    }

    /**
     * Runs one enrollment step for a profile and returns "applied", "pending" or "failed". The
     * journal is saved before any later step depends on a change, so an exception leaves a state
     * that the next call continues from.
     */
    static Outcome apply(Context context, JSONObject state, JSONObject profile, Journal journal) throws Exception {
        if (Build.VERSION.SDK_INT < 28 || !WorkProfileProvisioning.managed(context)) {
            throw new UnsupportedOperationException("SCEP требует Android 9+ и Device Owner либо Profile Owner");
        }
        String id = profile.getString("id");
        String hash = profile.getString("configHash");
        int revision = profile.getInt("revision");
        JSONObject config = profile.getJSONObject("config");
        // A missing keySize defaults to 2048, the only size key() generates.
        if (config.optInt("keySize", 2048) != 2048) {
            throw new UnsupportedOperationException("Поддерживается только RSA2048 SCEP");
        }
        Set<String> packages = packages(config.optJSONArray("keyPackages"));
        JSONObject store = object(state, "scep");
        // When the active certificate's fingerprint is listed under scepRevoked, the whole entry
        // is deleted, keys included, and a fresh enrollment starts under the same profile id.
        JSONObject scep = store.optJSONObject(id);
        if (scep != null && scep.optJSONObject("active") != null
                && object(state, "scepRevoked").has(scep.getJSONObject("active").optString("fingerprint"))) {
            scep.put("authorized", false);
            journal.save();
            remove(context, state, id, journal);
            scep = null;
        }
        if (scep == null) {
            scep = new JSONObject().put("authorized", true);
            store.put(id, scep);
        }
        // Applying the profile again re-enables an entry even if an earlier remove had marked it
        // unauthorized.
        scep.put("authorized", true);
        // narrow runs before active and pending are read, because below API 30 it can delete the
        // active entry.
        narrow(context, scep, packages, journal);
        JSONObject active = scep.optJSONObject("active");
        JSONObject pending = scep.optJSONObject("pending");
        cleanupRetired(context, scep, journal);

        // Pinned trust: the CA, RA signing and RA encryption certificates from the profile must
        // all be valid now. The encryption certificate must also carry an RSA key of at least 2048
        // bits.
        List<X509Certificate> authorities = authorities(config.getJSONArray("caCertificates"));
        X509Certificate signer = ScepProtocol.certificate(config.getString("raSigningCertificate"));
        X509Certificate encrypter = ScepProtocol.certificate(config.getString("raEncryptionCertificate"));
        signer.checkValidity();
        encrypter.checkValidity();
        if (!(encrypter.getPublicKey() instanceof RSAPublicKey)
                || ((RSAPublicKey) encrypter.getPublicKey()).getModulus().bitLength() < 2048) {
            throw new GeneralSecurityException("Нужен закреплённый RA с RSA2048+");
        }
        int renewBeforeDays = config.optInt("renewBeforeDays", 30);
        if (renewBeforeDays < 1 || renewBeforeDays > 90) {
            throw new IllegalArgumentException("Некорректный срок продления");
        }

        // Fast path with no server call: the config hash is unchanged and renewal is not yet due.
        // The installed leaf is checked against the journal fingerprint, and grants are applied
        // again so that packages installed since the last run receive access.
        boolean bootstrapped = false;
        if (active != null && hash.equals(active.optString("hash"))
                && !renewalDue(active, renewBeforeDays)) {
            X509Certificate[] chain = KeyChain.getCertificateChain(context, active.getString("alias"));
            if (chain == null || chain.length == 0
                    || !ScepProtocol.fingerprint(chain[0]).equals(active.optString("fingerprint"))) {
                throw new GeneralSecurityException("Установленный сертификат изменился");
            }
            grant(context, active, packages);
            journal.save();
            return installed(active);
        }
        // A pending transaction is dropped when the config hash changed, or when it had failed and
        // a new revision arrived. Its key is deleted unless it is the active key being renewed in
        // place, which must survive.
        if (pending != null && (!hash.equals(pending.optString("hash"))
                || ("failed".equals(pending.optString("stage")) && revision != pending.optInt("revision")))) {
            if (active == null || !pending.optString("alias").equals(active.optString("alias"))) {
                removeAlias(context, pending.getString("alias"));
            }
            scep.remove("pending");
            journal.save();
            pending = null;
        }
        // A CA rejection is final until a new revision or a different config hash arrives.
        if (pending != null && "failed".equals(pending.optString("stage"))) {
            return new Outcome("failed", "Центр сертификации отклонил запрос. Измените или повторно "
                    + "опубликуйте профиль после проверки CA.");
        }
        if (pending != null && pending.optLong("nextAttempt") > System.currentTimeMillis()) {
            return new Outcome("pending", "Ожидается ответ центра сертификации; следующая попытка "
                    + "выполняется при синхронизации.");
        }
        // The budget check comes after every offline return above, so only profiles that need the
        // server use it up.
        if (networkBudget <= 0) {
            return new Outcome("pending", "SCEP поставлен в очередь; за синхронизацию обрабатывается "
                    + "не более одного профиля.");
        }
        networkBudget--;
        state.put("scepLastAttempt", id);
        journal.save();
        // With an unchanged hash this point is reached only when renewal is due, so the active
        // alias and key are reused (phase "generated", public key copied). Otherwise a fresh
        // random alias in phase "prepared" makes key() generate a new key. The old alias is
        // retired only after the new certificate is installed.
        if (pending == null) {
            String alias = active != null && hash.equals(active.optString("hash"))
                    ? active.getString("alias") : "evtevex-scep-" + UUID.randomUUID().toString().replace("-", "");
            pending = new JSONObject().put("alias", alias).put("hash", hash)
                    .put("revision", revision)
                    .put("keyPhase", active != null && alias.equals(active.optString("alias"))
                            ? "generated" : "prepared")
                    .put("transactionId", ScepProtocol.transaction()).put("stage", "request");
            if (active != null && alias.equals(active.optString("alias"))) {
                pending.put("publicKey", active.getString("publicKey"));
            }
            scep.put("pending", pending);
            journal.save();
        }
        JSONObject bootstrap = null;
        // Until a reply is validated, a bootstrap runs whenever there is no session or it has
        // expired. Its response carries the session id and the challenge, and the challenge is
        // never stored.
        boolean needBootstrap = !pending.has("validatedReply") && (pending.optString("sessionId").isEmpty()
                || pending.optLong("sessionExpiresAt") <= System.currentTimeMillis());
        if (needBootstrap) {
            bootstrap = call(context, "/api/agent/scep/bootstrap", new JSONObject()
                    .put("profileId", id).put("revision", revision).put("configHash", hash));
            // The session must end in the future and no more than one hour from now.
            long expiry = Instant.parse(bootstrap.getString("expiresAt")).toEpochMilli();
            if (expiry <= System.currentTimeMillis() || expiry > System.currentTimeMillis() + 3_600_000L) {
                throw new GeneralSecurityException("Некорректный срок сессии SCEP");
            }
            // The server must present exactly the pinned RA certificates and the same CA set,
            // compared by fingerprint with order ignored. authorities also re-applies the 1 to 8
            // CA rule to the server's list.
            if (!ScepProtocol.fingerprint(signer).equals(ScepProtocol.fingerprint(ScepProtocol.certificate(bootstrap.getString("raSigningCertificate"))))
                    || !ScepProtocol.fingerprint(encrypter).equals(ScepProtocol.fingerprint(ScepProtocol.certificate(bootstrap.getString("raEncryptionCertificate"))))
                    || !fingerprints(authorities).equals(fingerprints(authorities(bootstrap.getJSONArray("caCertificates"))))) {
                throw new GeneralSecurityException("Bootstrap не совпадает с закреплённым CA/RA профиля");
            }
            HashSet<String> connector = new HashSet<>();
            // connectorRequirements takes precedence; capabilities is read only when it is absent,
            // and one of the two must exist.
            JSONArray capabilities = bootstrap.optJSONArray("connectorRequirements");
            if (capabilities == null) {
                capabilities = bootstrap.getJSONArray("capabilities");
            }
            for (int i = 0; i < capabilities.length(); i++) {
                connector.add(capabilities.getString(i));
            }
            if (!connector.contains("POSTPKIOperation") || !connector.contains("SHA-256")
                    || !connector.contains("AES")) {
                throw new UnsupportedOperationException("Коннектор SCEP требует настройки POST/SHA256/AES");
            }
            // The subject comes from the server, but its CN is tied to the locally stored device
            // id. Once a transaction has a subject, a later bootstrap may not change it, because
            // the key, request signer and request were built for that subject.
            X500Name bootstrapSubject = subject(bootstrap.getJSONObject("subject"),
                    Client.prefs(context).getString("id", ""));
            if (pending.has("subject") && !Arrays.equals(decode(pending.getString("subject"), 8192),
                    bootstrapSubject.getEncoded())) {
                throw new GeneralSecurityException("Subject изменился внутри транзакции SCEP");
            }
            pending.put("subject", encode(bootstrapSubject.getEncoded()))
                    .put("sessionId", bootstrap.getString("sessionId"))
                    .put("sessionExpiresAt", expiry);
            journal.save();
            bootstrapped = true;
        }

        X500Name subject = X500Name.getInstance(decode(pending.getString("subject"), 8192));
        KeyPair keyPair = key(context, pending, subject, journal);
        X509Certificate requestSigner;
        // The temporary request signer is created once per transaction and persisted, so retries
        // sign with the same certificate that response later checks against.
        if (pending.has("requestSigner")) {
            requestSigner = certificate(pending.getString("requestSigner"));
        } else {
            requestSigner = ScepProtocol.temporary(keyPair, subject);
            pending.put("requestSigner", encode(requestSigner.getEncoded()));
            journal.save();
        }
        // A request is rebuilt when none is stored or a new session was just opened, and never
        // after a reply has been validated.
        if (!pending.has("validatedReply") && (!pending.has("request") || bootstrapped)) {
            byte[] payload;
            String type;
            // In stage "poll" the message is a CertPoll (SCEP type 20). It names the CA whose
            // subject matches the RA signer's issuer, falling back to the first pinned CA.
            // Otherwise it is a PKCSReq (type 19) carrying a CSR with the session challenge.
            if ("poll".equals(pending.optString("stage"))) {
                X509Certificate ca = authorities.get(0);
                for (X509Certificate certificate : authorities) {
                    if (certificate.getSubjectX500Principal()
                            .equals(signer.getIssuerX500Principal())) {
                        ca = certificate;
                    }
                }
                payload = ScepProtocol.poll(ca, subject);
                type = "20";
            } else {
                // The challenge exists only in this call's bootstrap response, so a PKCSReq cannot
                // be built from a stored session alone.
                if (bootstrap == null) {
                    throw new GeneralSecurityException("Не получен challenge SCEP");
                }
                payload = ScepProtocol.csr(keyPair, subject, bootstrap.getString("challenge"));
                type = "19";
            }
            // A fresh nonce is stored with each request, and the reply check reads it back from
            // the journal. A resent stored request is therefore checked against the nonce it was
            // built with.
            byte[] nonce = ScepProtocol.nonce();
            pending.put("nonce", encode(nonce)).put("request", encode(ScepProtocol.request(payload,
                    keyPair.getPrivate(), requestSigner, encrypter, pending.getString("transactionId"),
                    nonce, type)));
            journal.save();
        }
        // Уже проверенный ответ переживает временную ошибку записи в KeyChain.
        byte[] replyBody = decode(pending.has("validatedReply") ? pending.getString("validatedReply")
                : call(context, "/api/agent/scep/pki",
                        new JSONObject().put("sessionId", pending.getString("sessionId"))
                                .put("transactionId", pending.getString("transactionId"))
                                .put("cms", pending.getString("request"))).getString("cms"), 1024 * 1024);
        // The reply is checked with the device key pair, request signer, pinned RA signer and CAs,
        // subject, transaction id and stored nonce. A stored reply is checked again on each
        // resume.
        ScepProtocol.Reply validated = ScepProtocol.response(replyBody, keyPair.getPrivate(), keyPair.getPublic(),
                requestSigner, signer, authorities, subject, pending.getString("transactionId"),
                decode(pending.getString("nonce"), 16));
        // The CA is waiting: the next try comes after at least 60 seconds. Dropping the request
        // makes that run build a CertPoll within the same session.
        if ("pending".equals(validated.status)) {
            pending.put("stage", "poll").put("nextAttempt", System.currentTimeMillis() + 60_000L)
                    .remove("request");
            journal.save();
            return new Outcome("pending", "Центр сертификации принял запрос и ожидает подтверждения. "
                    + "Сертификат ещё не установлен.");
        }
        // A signed rejection is recorded as stage "failed", which the early return above keeps
        // final for this revision.
        if ("failed".equals(validated.status)) {
            pending.put("stage", "failed").remove("request");
            journal.save();
            return new Outcome("failed", "Центр сертификации вернул подписанный отказ CertRep.");
        }
        // Once validatedReply is saved, later runs skip the bootstrap and the request rebuild, and
        // go straight to installing.
        pending.put("validatedReply", encode(replyBody)).put("stage", "certificate");
        journal.save();
        // The final false marks the pair as not user-selectable. Afterwards the stored leaf is
        // read back and compared by fingerprint, so the platform's answer alone is not trusted.
        if (!KioskPolicy.dpm(context).setKeyPairCertificate(KioskPolicy.admin(context),
                pending.getString("alias"), validated.chain, false)) {
            throw new GeneralSecurityException("Android не связал сертификат с закрытым ключом");
        }
        X509Certificate certificate = (X509Certificate) validated.chain.get(0);
        X509Certificate[] stored = KeyChain.getCertificateChain(context, pending.getString("alias"));
        if (stored == null || stored.length == 0
                || !ScepProtocol.fingerprint(certificate).equals(ScepProtocol.fingerprint(stored[0]))) {
            throw new GeneralSecurityException("Android не подтвердил установку сертификата");
        }
        // The new record keeps the alias and public key, so a later renewal with the same hash can
        // reuse this key.
        JSONObject issued = new JSONObject().put("alias", pending.getString("alias"))
                .put("hash", hash).put("revision", revision)
                .put("publicKey", pending.getString("publicKey"))
                .put("fingerprint", ScepProtocol.fingerprint(certificate))
                .put("notAfter", certificate.getNotAfter().getTime())
                .put("notBefore", certificate.getNotBefore().getTime())
                .put("keyPackages", new JSONArray(packages));
        grant(context, issued, packages);
        // The previous alias is queued for deletion in the same save that swaps active. If the
        // cleanup below fails, the next apply still removes it through cleanupRetired.
        if (active != null && !active.optString("alias").equals(issued.getString("alias"))) {
            scep.put("retiredAliases", new JSONArray().put(active.getString("alias")));
        }
        scep.put("active", issued).remove("pending");
        journal.save();
        cleanupRetired(context, scep, journal);
        return installed(issued);
    }

    /**
     * Deletes a profile's keys and journal entry; an unknown id returns before the platform check.
     * authorized is saved as false first, so choose, wifiAlias and resolve stop offering the alias
     * even if a deletion throws. The entry is dropped only after every alias is gone. Aliases are
     * collected into a set because a renewal can share one alias between active and pending.
     */
    static void remove(Context context, JSONObject state, String id, Journal journal) throws Exception {
        JSONObject scep = state.optJSONObject("scep");
        JSONObject entry = scep == null ? null : scep.optJSONObject(id);
        if (entry == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 28 || !WorkProfileProvisioning.managed(context)) {
            throw new UnsupportedOperationException("Управление ключами Android недоступно");
        }
        entry.put("authorized", false);
        journal.save();
        Set<String> aliases = new HashSet<>();
        for (String name : new String[]{"active", "pending"}) {
            JSONObject value = entry.optJSONObject(name);
            if (value != null) {
                aliases.add(value.getString("alias"));
            }
        }
        JSONArray retired = entry.optJSONArray("retiredAliases");
        if (retired != null) {
            for (int i = 0; i < retired.length(); i++) {
                aliases.add(retired.getString(i));
            }
        }
        for (String alias : aliases) {
            removeAlias(context, alias);
        }
        scep.remove(id);
        journal.save();
    }

    /**
     * Picks the alias for a key request from uid, or returns null. The uid must be in this user,
     * and every package sharing it must be in the keyPackages of an authorized, unexpired entry. A
     * non-empty requestedAlias limits matches to that alias. Two matching entries with different
     * aliases give null rather than an arbitrary pick, and any exception also gives null.
     */
    static String choose(Context context, JSONObject state, int uid, String requestedAlias) {
        try {
            if (!WorkProfileProvisioning.managed(context)
                    || !UserHandle.getUserHandleForUid(uid).equals(android.os.Process.myUserHandle())) {
                return null;
            }
            String[] owners = context.getPackageManager().getPackagesForUid(uid);
            if (owners == null || owners.length == 0) {
                return null;
            }
            JSONObject store = state.optJSONObject("scep");
            if (store == null) {
                return null;
            }
            String result = null;
            for (Iterator<String> keys = store.keys(); keys.hasNext(); ) {
                JSONObject scep = store.getJSONObject(keys.next());
                JSONObject active = scep.optJSONObject("active");
                if (scep.optBoolean("authorized") && active != null
                        && active.optLong("notAfter") > System.currentTimeMillis()
                        && packages(active.optJSONArray("keyPackages")).containsAll(Arrays.asList(owners))) {
                    String alias = active.getString("alias");
                    if (requestedAlias != null && !requestedAlias.isEmpty()
                            && !requestedAlias.equals(alias)) {
                        continue;
                    }
                    if (result != null && !result.equals(alias)) {
                        return null;
                    }
                    result = alias;
                }
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the active alias for a Wi-Fi profile. It throws Pending while the profile is not in
     * ready, is unauthorized, has a pending transaction (renewal included) or has no unexpired
     * certificate. It also checks that KeyChain still holds the journal's certificate and that the
     * leaf is valid now.
     */
    static String wifiAlias(Context context, JSONObject state, String profileId, Set<String> ready) throws Exception {
        if (!ready.contains(profileId)) {
            throw new Pending();
        }
        JSONObject scep = state.optJSONObject("scep");
        JSONObject entry = scep == null ? null : scep.optJSONObject(profileId);
        JSONObject active = entry == null ? null : entry.optJSONObject("active");
        if (entry == null || !entry.optBoolean("authorized") || entry.has("pending") || active == null
                || active.optLong("notAfter") <= System.currentTimeMillis()) {
            throw new Pending();
        }
        String alias = active.getString("alias");
        X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
        if (chain == null || chain.length == 0
                || !ScepProtocol.fingerprint(chain[0]).equals(active.optString("fingerprint"))) {
            throw new GeneralSecurityException("Installed SCEP certificate differs from the managed key journal");
        }
        chain[0].checkValidity();
        return alias;
    }

    /**
     * Returns a copy of value in which each SCEP alias placeholder is replaced by the alias the
     * target package may use. value must be a JSON object.
     */
    static JSONObject resolve(JSONObject state, JSONObject value, Set<String> ready, String packageName)
            throws Exception {
        return (JSONObject) resolveValue(state, value, ready, packageName, 0);
    }

    /**
     * Recursive copy: the root is depth 0, and any value at depth 7 or deeper is rejected.
     */
    private static Object resolveValue(JSONObject state, Object value, Set<String> ready,
            String packageName, int depth) throws Exception {
        if (depth > 6) {
            throw new IllegalArgumentException("Слишком глубокая managed configuration");
        }
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, resolveValue(state, source.get(key), ready, packageName, depth + 1));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                result.put(resolveValue(state, source.get(i), ready, packageName, depth + 1));
            }
            return result;
        }
        // A placeholder must be the whole string: "{{scep_alias:", a 24-digit lowercase hex
        // profile id, then "}}". substring(13, length - 2) strips the 13-character prefix and the
        // closing braces. The readiness rules match wifiAlias without the KeyChain check, and
        // packageName must be listed in keyPackages.
        if (value instanceof String && ((String) value).contains("{{scep_alias:")) {
            String text = (String) value;
            if (!text.matches("\\{\\{scep_alias:[a-f0-9]{24}\\}\\}")) {
                throw new IllegalArgumentException("SCEP alias должен быть отдельной строкой с ID профиля");
            }
            String profileId = text.substring(13, text.length() - 2);
            if (!ready.contains(profileId)) {
                throw new Pending();
            }
            JSONObject scep = state.optJSONObject("scep");
            JSONObject entry = scep == null ? null : scep.optJSONObject(profileId);
            JSONObject active = entry == null ? null : entry.optJSONObject("active");
            if (entry == null || !entry.optBoolean("authorized") || entry.has("pending") || active == null
                    || active.optLong("notAfter") <= System.currentTimeMillis()) {
                throw new Pending();
            }
            if (!packages(active.optJSONArray("keyPackages")).contains(packageName)) {
                throw new SecurityException("Целевому приложению не разрешён ключ SCEP");
            }
            return active.getString("alias");
        }
        // Any other value passes through unchanged.
        return value;
    }

    /**
     * Persists the whole state. Each call marks a point that enrollment can resume from.
     */
    interface Journal {
        void save() throws Exception;
    }

    /**
     * status is "applied", "pending" or "failed" here; result is the message shown to the user.
     */
    static final class Outcome {
        final String status;
        final String result;

        Outcome(String status, String result) {
            this.status = status;
            this.result = result;
        }
    }

    /**
     * Signals that an alias is not ready yet, as distinct from a hard failure.
     */
    static final class Pending extends Exception {
        Pending() {
            super("Ожидается сертификат SCEP и разрешение целевому приложению");
        }
    }

    private ScepProfiles() {
    }
}
