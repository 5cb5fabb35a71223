/*
 * Installs, updates and removes an Android EAP-TLS Wi-Fi network that authenticates with a
 * SCEP-managed key pair, keeping a JSON journal that proves which networks and key grants it
 * created. apply validates the profile, confirms that any journaled network still matches what was
 * last written, grants the key to Wi-Fi, saves the intended state, then adds or updates the
 * network and reads it back. remove deletes a network only after the same ownership check.
 * cleanupGrants revokes grants that no journal entry references. The journal is shared state, and
 * store.save() persists it after each step so an interrupted run can be recognised and resumed.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ManagedWifiPolicy {
    /**
     * Returns the child object, creating and attaching an empty one when it is missing or not an
     * object, so callers can edit it in place inside the journal.
     */
    private static JSONObject object(JSONObject parent, String name) throws Exception {
        JSONObject value = parent.optJSONObject(name);
        if (value == null) {
            value = new JSONObject();
            parent.put(name, value);
        }
        return value;
    }

    /**
     * Throws instead of returning an empty list, so a null result is never read as "no networks",
     * which would let apply skip its duplicate-SSID check and let remove treat a network as
     * already gone.
     */
    private static List<WifiConfiguration> configured(Context context) {
        List<WifiConfiguration> networks = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        if (networks == null) {
            throw new IllegalStateException("Android did not expose configured networks");
        }
        return networks;
    }

    /**
     * Linear search by id, returning null when nothing matches, including for the -1 used while a
     * network id is unconfirmed.
     */
    private static WifiConfiguration network(Context context, int networkId) {
        for (WifiConfiguration value : configured(context)) {
            if (value.networkId == networkId) {
                return value;
            }
        }
        return null;
    }

    /**
     * A journal matches only if it is marked owned, every recorded field equals the live
     * configuration, and exactly one CA is present whose SHA-256 fingerprint equals caSha256. Any
     * exception while reading the configuration counts as no match.
     */
    private static boolean matches(WifiConfiguration network, JSONObject journal) {
        if (network == null || journal == null || network.enterpriseConfig == null
                || !journal.optBoolean("owned")
                || !journal.optString("ssid").equals(network.SSID)) {
            return false;
        }
        try {
            X509Certificate[] values = network.enterpriseConfig.getCaCertificates();
            return network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    && network.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS
                    && network.enterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.NONE
                    && journal.optString("alias").equals(network.enterpriseConfig.getClientKeyPairAlias())
                    && journal.optString("domain").equals(network.enterpriseConfig.getDomainSuffixMatch())
                    && journal.optString("identity").equals(network.enterpriseConfig.getIdentity())
                    && values != null && values.length == 1
                    && journal.optString("caSha256").equals(ScepProtocol.fingerprint(values[0]));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepting the previous snapshot covers an update that was interrupted after the new state
     * was saved but before Android applied it.
     */
    private static boolean owned(WifiConfiguration network, JSONObject journal) {
        return matches(network, journal) || matches(network, journal.optJSONObject("previous"));
    }

    private static void requirePlatform(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !ManagedHome.owner(context)) {
            throw new UnsupportedOperationException(
                    "Wi-Fi EAP-TLS с неэкспортируемым SCEP-ключом требует Android 12+ и Device Owner");
        }
    }

    static void apply(Context context, JSONObject journal, JSONObject profile,
            Set<String> activeScep, ScepProfiles.Journal store) throws Exception {
        requirePlatform(context);
        JSONObject config = profile.getJSONObject("config");
        JSONObject wifi = object(journal, "wifi");
        JSONObject entry = wifi.optJSONObject(profile.getString("id"));
        String scepId = config.getString("scepProfileId");
        // When the SCEP profile is inactive, the network that uses its key is removed before
        // Pending is signalled, so it does not outlive the key.
        if (!activeScep.contains(scepId)) {
            if (entry != null) {
                remove(context, journal, profile.getString("id"), store);
            }
            throw new ScepProfiles.Pending();
        }
        String alias = ScepProfiles.wifiAlias(context, journal, scepId, activeScep);
        String ssid = config.getString("ssid");
        String quotedSsid = WifiActivity.quoted(ssid);
        String identity = config.getString("identity");
        String domain = config.getString("domainSuffixMatch");
        // The SSID limit counts UTF-8 bytes: eleven Cyrillic letters are 22 bytes and pass,
        // seventeen are 34 and fail. The domain needs at least two labels, each without a leading
        // or trailing hyphen, so "radius.example" passes and "localhost" fails.
        if (ssid.getBytes("UTF-8").length < 1 || ssid.getBytes("UTF-8").length > 32
                || !domain.matches(
                "(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
            throw new SecurityException("Invalid EAP-TLS identity constraints");
        }
        X509Certificate ca = ScepProtocol.certificate(config.getString("caPem"));
        ca.checkValidity();
        // getBasicConstraints returns -1 for a certificate that is not a CA.
        if (ca.getBasicConstraints() < 0) {
            throw new SecurityException("RADIUS CA is not an authority");
        }
        WifiConfiguration existing = entry == null
                ? null : network(context, entry.optInt("networkId", -1));
        // A journaled network that is missing, or matches neither snapshot, is never overwritten.
        if (entry != null && !owned(existing, entry)) {
            throw new SecurityException("Owned Wi-Fi configuration is absent, changed or "
                    + "has an uncertain journal; operator review required");
        }
        // A new profile refuses to take over a network someone else created with the same quoted
        // SSID.
        if (entry == null) {
            for (WifiConfiguration other : configured(context)) {
                if (quotedSsid.equals(other.SSID)) {
                    throw new SecurityException("A pre-existing network uses this SSID; "
                            + "it is not owned by this profile");
                }
            }
        }
        JSONObject grants = object(journal, "wifiGrants");
        // The baseline is recorded once, before any grant, so cleanupGrants never revokes a grant
        // that already existed. It is saved first so a crash after granting still leaves that
        // record.
        if (grants.optJSONObject(alias) == null) {
            grants.put(alias, new JSONObject().put("baseline",
                    KioskPolicy.dpm(context).isKeyPairGrantedToWifiAuth(alias)));
            store.save();
        }
        // The grant is re-read after granting, because a true return alone is not taken as proof.
        if (!KioskPolicy.dpm(context).isKeyPairGrantedToWifiAuth(alias)
                && (!KioskPolicy.dpm(context).grantKeyPairToWifiAuth(alias)
                || !KioskPolicy.dpm(context).isKeyPairGrantedToWifiAuth(alias))) {
            throw new SecurityException("Wi-Fi key grant not confirmed");
        }
        WifiConfiguration wanted = new WifiConfiguration();
        wanted.SSID = quotedSsid;
        wanted.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wanted.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wanted.enterpriseConfig = new WifiEnterpriseConfig();
        wanted.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        wanted.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        wanted.enterpriseConfig.setIdentity(identity);
        wanted.enterpriseConfig.setCaCertificate(ca);
        wanted.enterpriseConfig.setDomainSuffixMatch(domain);
        wanted.enterpriseConfig.setClientKeyPairAlias(alias);
        // For a new entry this is a write-ahead record with owned false and networkId -1, so
        // matches cannot yet treat any network as owned by it.
        JSONObject next = new JSONObject().put("ssid", quotedSsid).put("alias", alias)
                .put("domain", domain).put("identity", identity)
                .put("caSha256", ScepProtocol.fingerprint(ca)).put("owned", entry != null)
                .put("networkId", entry == null ? -1 : entry.getInt("networkId"));
        if (entry != null) {
            // Keep the last confirmed state so an interrupted update can still be recognised as owned.
            JSONObject previous = matches(existing, entry) ? entry : entry.getJSONObject("previous");
            JSONObject copy = new JSONObject();
            for (String name : new String[]{"ssid", "alias", "domain", "identity", "caSha256", "owned"}) {
                copy.put(name, previous.get(name));
            }
            next.put("previous", copy);
        }
        // The intended state is saved before Android is called, so a crash in addNetwork or
        // updateNetwork leaves a record to check on the next run.
        wifi.put(profile.getString("id"), next);
        store.save();
        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int networkId;
        if (entry == null) {
            networkId = manager.addNetwork(wanted);
        } else {
            // Updating in place keeps the same network id that the journal already points at.
            wanted.networkId = entry.getInt("networkId");
            networkId = manager.updateNetwork(wanted);
        }
        if (networkId < 0) {
            throw new IllegalStateException("Android rejected EAP-TLS network");
        }
        // owned becomes true only once Android has returned a real id.
        next.put("networkId", networkId).put("owned", true);
        store.save();
        WifiConfiguration readback = network(context, networkId);
        // Besides the fingerprint inside matches, the full encoded CA bytes are compared.
        if (!matches(readback, next) || readback.enterpriseConfig.getCaCertificates() == null
                || readback.enterpriseConfig.getCaCertificates().length != 1
                || !Arrays.equals(readback.enterpriseConfig.getCaCertificates()[0].getEncoded(),
                ca.getEncoded())) {
            throw new IllegalStateException("Android did not confirm pinned EAP-TLS configuration");
        }
        // The snapshot is dropped only after readback confirms the new state.
        next.remove("previous");
        store.save();
        cleanupGrants(context, journal, store);
    }

    static void remove(Context context, JSONObject journal, String id,
            ScepProfiles.Journal store) throws Exception {
        JSONObject wifi = object(journal, "wifi");
        JSONObject entry = wifi.optJSONObject(id);
        // With no journal entry there is nothing to remove, and the platform is not checked.
        if (entry == null) {
            return;
        }
        requirePlatform(context);
        WifiConfiguration network = network(context, entry.optInt("networkId", -1));
        if (network != null) {
            if (!owned(network, entry)) {
                throw new SecurityException("Wi-Fi changed outside EVTEVEX; refusing to remove it");
            }
            // Success needs both a true result and the network being gone on a second lookup.
            if (!((WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).removeNetwork(network.networkId)
                    || network(context, network.networkId) != null) {
                throw new IllegalStateException("Wi-Fi removal not confirmed");
            }
        } else if (entry.optInt("networkId", -1) < 0) {
            throw new SecurityException("Interrupted network creation requires operator review");
        }
        wifi.remove(id);
        store.save();
        cleanupGrants(context, journal, store);
    }

    static void cleanupGrants(Context context, JSONObject journal,
            ScepProfiles.Journal store) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        JSONObject grants = object(journal, "wifiGrants");
        JSONObject wifi = object(journal, "wifi");
        // Aliases in both current and previous snapshots stay granted, since an unfinished update
        // may still use either key.
        Set<String> owned = new HashSet<>();
        for (Iterator<String> names = wifi.keys(); names.hasNext();) {
            JSONObject entry = wifi.getJSONObject(names.next());
            owned.add(entry.optString("alias"));
            JSONObject previous = entry.optJSONObject("previous");
            if (previous != null) {
                owned.add(previous.optString("alias"));
            }
        }
        // Keys are copied first so entries can be removed from grants while looping.
        List<String> aliases = new ArrayList<>();
        for (Iterator<String> names = grants.keys(); names.hasNext();) {
            aliases.add(names.next());
        }
        for (String alias : aliases) {
            if (!owned.contains(alias)) {
                // Revocation is tried only for grants this class added, for keys that still exist
                // and are still granted. If it fails, the record stays so a later run can retry;
                // otherwise the record is dropped.
                if (!grants.getJSONObject(alias).optBoolean("baseline")
                        && KioskPolicy.dpm(context).hasKeyPair(alias)
                        && KioskPolicy.dpm(context).isKeyPairGrantedToWifiAuth(alias)
                        && !KioskPolicy.dpm(context).revokeKeyPairFromWifiAuth(alias)) {
                    throw new IllegalStateException("Wi-Fi key grant removal not confirmed");
                }
                grants.remove(alias);
                store.save();
            }
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private ManagedWifiPolicy() {
    }
}
