/*
 * Runs a loopback HTTPS server on a free port whose single handler holds the object's lock for
 * every request. POST /api/enroll trades a single-use enrollment token for a device token. Every
 * other path needs that token as a Bearer header before route dispatches it to the check-in,
 * result, HUB, SCEP, APK or document handlers. Errors carry only a status and an empty JSON body.
 * Tests set state through the public methods and inspect the Device and App records directly.
 */
package ru.evtevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the organisation's UEM server, which is not rebuilt: serves the API in
 * shared/uem-api.md over HTTPS on 127.0.0.1 from in-memory state (single-use enrollment tokens,
 * devices and their tokens, command queues, results, receipts, HUB apps, documents, security
 * policies). Its certificate is self-signed and made at start; {@link #trustOnDevice()} is the
 * device's trust in it. Used by the tests and the start only.
 */
public final class UemServer implements AutoCloseable {
    public static final class Device {
        public final String id, token;
        public String name, owner, department;
        public JSONObject launcher, inventory, lastCheckin;
        public boolean revoked;
        public final Map<String, JSONObject> commands = new LinkedHashMap<>();
        public final Map<String, JSONObject> results = new LinkedHashMap<>();
        public final List<String> readIds = new ArrayList<>();
        public final List<JSONObject> securityReceipts = new ArrayList<>();
        public final List<JSONObject> enterpriseReceipts = new ArrayList<>();
        public final List<String> installedViaHub = new ArrayList<>();
        public final Map<String, JSONObject> documents = new LinkedHashMap<>();
        public final List<JSONObject> profiles = new ArrayList<>();
        public final List<JSONObject> scepRevocations = new ArrayList<>();
        public final List<JSONObject> scepRevocationResults = new ArrayList<>();
        public JSONArray scepCertificates = new JSONArray();
        public JSONObject security;

        Device(String id, String token) { this.id = id; this.token = token; }
    }

    public static final class App {
        public final String id, packageName, name, version;
        public final long versionCode;
        public final byte[] apk;

        App(String id, String packageName, String name, String version, long versionCode, byte[] apk) {
            this.id = id; this.packageName = packageName; this.name = name; this.version = version;
            this.versionCode = versionCode; this.apk = apk;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final SSLContext tls;
    public final String url;
    final Map<String, JSONObject> enrollments = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, App> apps = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    public boolean unattendedInstall = true, userInstall = true;
    private ScepAuthority scep;
    final Map<String, JSONObject> scepSessions = new LinkedHashMap<>();

    public UemServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(random.nextInt(Integer.MAX_VALUE)),
                new Date(System.currentTimeMillis() - 3_600_000L), new Date(System.currentTimeMillis() + 86_400_000L), subject, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null);
        keys.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), random);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The device's trust store gains the server's certificate (the host's part, never app code). */
    public void trustOnDevice() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Override public void close() { server.stop(0); }

    public String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    // ---- set-up and reading of state, for tests and the start ----

    /** A single-use enrollment token; the device gets this launcher config and identity. */
    public synchronized String addEnrollment(JSONObject launcher, String name, String owner) throws Exception {
        String token = "enr-" + hex(16);
        enrollments.put(token, new JSONObject().put("launcher", launcher).put("name", name).put("owner", owner).put("department", "ИТ"));
        return token;
    }

    public String code(String token) throws Exception {
        return new JSONObject().put("server", url).put("token", token).toString();
    }

    public String link(String token) throws Exception {
        return "asdmaxuem://enroll#" + Base64.getUrlEncoder().withoutPadding().encodeToString(code(token).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Device device() { return devices.isEmpty() ? null : devices.values().iterator().next(); }

    /** Queues a command for the device's next check-in; it is sent until its result arrives. */
    public synchronized String queue(Device device, String kind, JSONObject payload) throws Exception {
        String id = kind.equals("app_install") ? hex(12) : hex(16);
        device.commands.put(id, new JSONObject().put("id", id).put("kind", kind).put("payload", payload));
        return id;
    }

    public synchronized App addApp(String packageName, String name, long versionCode, byte[] apk) {
        App app = new App(hex(12), packageName, name, "1." + versionCode, versionCode, apk);
        apps.put(app.id, app);
        return app;
    }

    /** Assigns a document revision; the envelope lists it until it is unassigned. */
    public synchronized JSONObject assignDocument(Device device, String id, String name, String filename, String mime, int revision, byte[] data) throws Exception {
        JSONObject document = new JSONObject().put("id", id).put("name", name).put("filename", filename).put("mime", mime)
                .put("size", data.length).put("revision", revision).put("sha256", sha256(data));
        device.documents.put(id, document);
        files.put(id + "." + revision, data);
        return document;
    }

    /** Serves other bytes for an assigned revision, as a tampered file store would. */
    public synchronized void replaceFile(String id, int revision, byte[] data) { files.put(id + "." + revision, data); }

    /** Assigns an enterprise profile (revision 1); its configHash is the SHA-256 of its config. */
    public synchronized JSONObject addProfile(Device device, String kind, JSONObject config) throws Exception {
        JSONObject profile = new JSONObject().put("id", hex(12)).put("revision", 1).put("kind", kind).put("config", config)
                .put("configHash", sha256(config.toString().getBytes(StandardCharsets.UTF_8)));
        device.profiles.add(profile);
        return profile;
    }

    synchronized ScepAuthority scep() throws Exception {
        if (scep == null) scep = new ScepAuthority();
        return scep;
    }

    /** Sets how long the client certificates that the SCEP CA issues from now on stay valid. */
    public void setScepLifetime(long millis) throws Exception { scep().lifetimeMillis = millis; }

    /** The organisation's CA certificate, PEM. */
    public String caPem() throws Exception { return ScepAuthority.pem(scep().ca); }

    /** A scep profile's config pinning this server's CA and RA. */
    public JSONObject scepConfig(String... keyPackages) throws Exception {
        String ra = ScepAuthority.pem(scep().ra);
        return new JSONObject().put("caCertificates", new JSONArray().put(caPem())).put("raSigningCertificate", ra)
                .put("raEncryptionCertificate", ra).put("keySize", 2048).put("keyPackages", new JSONArray(keyPackages))
                .put("renewBeforeDays", 30);
    }

    /** Sets the security policy; the digest is the server's SHA-256 over the policy's content. */
    public synchronized void setSecurity(Device device, int revision, boolean lostMode, String message, String contact, JSONObject wipe) throws Exception {
        JSONObject lost = new JSONObject().put("enabled", lostMode).put("message", message).put("contact", contact);
        JSONObject policy = new JSONObject().put("revision", revision).put("lostMode", lost);
        if (wipe != null) policy.put("wipe", wipe);
        policy.put("digest", sha256((revision + ":" + lost + ":" + wipe).getBytes(StandardCharsets.UTF_8)));
        device.security = policy;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange.getRequestBody());
            Object result;
            synchronized (this) {
                if (path.equals("/api/enroll") && exchange.getRequestMethod().equals("POST")) {
                    result = enroll(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else {
                    Device device = authorize(exchange);
                    JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                    result = route(device, exchange.getRequestMethod(), path, request);
                }
            }
            if (result instanceof byte[]) { reply = (byte[]) result; type = "application/octet-stream"; }
            else reply = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject().toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 400;
            reply = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    static final class Failure extends Exception {
        final int status;
        Failure(int status) { this.status = status; }
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        input.transferTo(buffer);
        return buffer.toByteArray();
    }

    private Device authorize(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = header == null || !header.startsWith("Bearer ") ? null : devices.get(header.substring(7));
        if (device == null || device.revoked) throw new Failure(401);
        return device;
    }

    private JSONObject enroll(JSONObject request) throws Exception {
        JSONObject enrollment = enrollments.remove(request.optString("token"));
        if (enrollment == null) throw new Failure(403);
        Device device = new Device(hex(12), "dev-" + hex(24));
        device.launcher = enrollment.getJSONObject("launcher");
        device.name = enrollment.optString("name");
        device.owner = enrollment.optString("owner");
        device.department = enrollment.optString("department");
        device.inventory = request.optJSONObject("inventory");
        devices.put(device.token, device);
        return new JSONObject().put("token", device.token).put("id", device.id).put("name", device.name)
                .put("owner", device.owner).put("department", device.department).put("launcher", device.launcher);
    }

    private Object route(Device device, String method, String path, JSONObject request) throws Exception {
        if (path.equals("/api/agent/checkin")) return checkin(device, request);
        if (path.equals("/api/agent/result")) {
            device.results.put(request.getString("id"), request);
            JSONObject command = device.commands.remove(request.getString("id"));
            // A completed HUB install counts as installed through the HUB.
            if (command != null && command.getString("kind").equals("app_install") && request.optString("status").equals("completed")
                    && !device.installedViaHub.contains(command.getJSONObject("payload").getString("packageName")))
                device.installedViaHub.add(command.getJSONObject("payload").getString("packageName"));
            return new JSONObject().put("ok", true);
        }
        if (path.equals("/api/agent/hub")) return hub(device);
        if (path.equals("/api/agent/scep/bootstrap")) return scepBootstrap(device, request);
        if (path.equals("/api/agent/scep/pki")) {
            JSONObject session = scepSessions.get(request.getString("sessionId"));
            if (session == null || session.get("device") != device || session.getLong("expiresAt") < System.currentTimeMillis()) throw new Failure(403);
            byte[] reply = scep().pkiOperation(Base64.getDecoder().decode(request.getString("cms")), session.getString("challenge"), "EVTEVEX-" + device.id);
            return new JSONObject().put("cms", Base64.getEncoder().encodeToString(reply));
        }
        String[] parts = path.split("/");
        if (parts.length >= 6 && path.startsWith("/api/agent/apps/") && apps.containsKey(parts[4])) {
            App app = apps.get(parts[4]);
            if (parts[5].equals("request")) {
                queue(device, "app_install", install(app).put("installSource", "hub"));
                return new JSONObject().put("ok", true);
            }
            if (parts[5].equals("apk") && (parts.length == 6 || parts[6].equals(sha256(app.apk)))) return app.apk;
        }
        if (parts.length == 5 && path.startsWith("/api/agent/documents/") && device.documents.containsKey(parts[4])) {
            return files.get(parts[4] + "." + device.documents.get(parts[4]).getInt("revision"));
        }
        throw new Failure(404);
    }

    private JSONObject scepBootstrap(Device device, JSONObject request) throws Exception {
        for (JSONObject profile : device.profiles) {
            if (!profile.getString("kind").equals("scep") || !profile.getString("id").equals(request.optString("profileId"))
                    || profile.getInt("revision") != request.optInt("revision") || !profile.getString("configHash").equals(request.optString("configHash"))) continue;
            String session = hex(16);
            long expiresAt = System.currentTimeMillis() + 600_000L;
            scepSessions.put(session, new JSONObject().put("device", device).put("challenge", hex(16)).put("expiresAt", expiresAt));
            String ra = ScepAuthority.pem(scep().ra);
            return new JSONObject().put("sessionId", session).put("expiresAt", java.time.Instant.ofEpochMilli(expiresAt).toString())
                    .put("challenge", scepSessions.get(session).getString("challenge")).put("raSigningCertificate", ra)
                    .put("raEncryptionCertificate", ra).put("caCertificates", new JSONArray().put(caPem()))
                    .put("capabilities", new JSONArray().put("POSTPKIOperation").put("SHA-256").put("AES"))
                    .put("subject", new JSONObject().put("commonName", "EVTEVEX-" + device.id).put("organization", "EVTEVEX"));
        }
        throw new Failure(404);
    }

    /** The app_install payload for an app of the catalog. */
    public JSONObject install(App app) throws Exception {
        return new JSONObject().put("packageName", app.packageName).put("versionCode", Long.toString(app.versionCode))
                .put("version", app.version).put("sha256", sha256(app.apk))
                .put("downloadPath", "/api/agent/apps/" + app.id + "/apk/" + sha256(app.apk))
                .put("expiresAt", System.currentTimeMillis() + 3_600_000L);
    }

    private JSONObject hub(Device device) throws Exception {
        JSONArray catalog = new JSONArray();
        for (App app : apps.values()) catalog.put(new JSONObject().put("id", app.id).put("packageName", app.packageName)
                .put("name", app.name).put("version", app.version).put("versionCode", Long.toString(app.versionCode))
                .put("sha256", sha256(app.apk)).put("downloadPath", "/api/agent/apps/" + app.id + "/apk/" + sha256(app.apk)));
        return new JSONObject().put("apps", catalog).put("installedViaHub", new JSONArray(device.installedViaHub))
                .put("unattendedInstallEnabled", unattendedInstall).put("userInstallEnabled", userInstall);
    }

    private JSONObject checkin(Device device, JSONObject request) throws Exception {
        device.lastCheckin = request;
        device.inventory = request.optJSONObject("inventory");
        JSONArray read = request.optJSONArray("messageReadIds");
        for (int i = 0; read != null && i < read.length(); i++) if (!device.readIds.contains(read.getString(i))) device.readIds.add(read.getString(i));
        JSONArray security = request.optJSONArray("securityResults");
        for (int i = 0; security != null && i < security.length(); i++) device.securityReceipts.add(security.getJSONObject(i));
        JSONArray enterprise = request.optJSONArray("enterpriseResults");
        for (int i = 0; enterprise != null && i < enterprise.length(); i++) device.enterpriseReceipts.add(enterprise.getJSONObject(i));
        JSONArray scepResults = request.optJSONArray("scepRevocationResults");
        JSONArray revocationsAccepted = new JSONArray();
        for (int i = 0; scepResults != null && i < scepResults.length(); i++) {
            JSONObject result = scepResults.getJSONObject(i);
            device.scepRevocationResults.add(result);
            revocationsAccepted.put(result.getString("fingerprint"));
            device.scepRevocations.removeIf(revocation -> revocation.optString("fingerprint").equals(result.optString("fingerprint")));
        }
        if (request.has("scepCertificates")) device.scepCertificates = request.getJSONArray("scepCertificates");
        JSONArray installed = request.optJSONObject("inventory") == null ? null : request.getJSONObject("inventory").optJSONArray("installedApps");
        JSONArray hubPackages = new JSONArray();
        for (App app : apps.values()) {
            for (int i = 0; installed != null && i < installed.length(); i++)
                if (installed.getJSONObject(i).optString("packageName").equals(app.packageName) && device.installedViaHub.contains(app.packageName))
                    hubPackages.put(app.packageName);
        }
        JSONArray documents = new JSONArray();
        for (JSONObject document : device.documents.values()) documents.put(document);
        JSONArray profiles = new JSONArray();
        for (JSONObject profile : device.profiles) profiles.put(profile);
        JSONObject reply = new JSONObject().put("launcher", device.launcher).put("name", device.name).put("owner", device.owner)
                .put("department", device.department).put("hubPackages", hubPackages)
                .put("hubInstalledPackages", new JSONArray(device.installedViaHub))
                .put("messageReadIds", read == null ? new JSONArray() : read)
                .put("enterpriseResultsAccepted", enterprise == null ? new JSONArray() : enterprise)
                .put("securityResultsAccepted", security == null ? new JSONArray() : security)
                .put("scepRevocationsAccepted", revocationsAccepted).put("scepRevocations", new JSONArray(device.scepRevocations))
                .put("enterprise", new JSONObject().put("version", 1).put("profiles", profiles).put("documents", documents))
                .put("commands", new JSONArray(device.commands.values()));
        if (device.security != null) reply.put("security", device.security);
        return reply;
    }
}
