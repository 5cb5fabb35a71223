/*
 * Downloads, verifies and silently installs APKs on command, tracking each command as a JSON
 * record in Client.prefs under "install." plus its id. queue checks the command, stores a queued
 * record and schedules a persisted InstallJob carrying the id. run, given that id, downloads the
 * file, checks it against the record, writes it into a PackageInstaller session, and commits the
 * session after saving the committed state. Outcomes go through result, which marks the record
 * done and stores a separate result entry; report later posts each such entry to the server and
 * removes it.
 */
package ru.evtevex.uem;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppInstaller {
    /**
     * 500 MiB, or 524,288,000 bytes, enforced both on the declared Content-Length and on the bytes
     * actually read.
     */
    static final long MAX_APK_BYTES = 500L * 1024L * 1024L;
    /**
     * One hour, measured with elapsedRealtime from the start of download, so wall-clock changes do
     * not shorten or extend it.
     */
    static final long DOWNLOAD_TIMEOUT_MS = 3600000L;
    /**
     * Extra 64 MiB required beyond the requested size; for example, a 100 MiB APK needs 164 MiB
     * usable in the cache directory.
     */
    static final long SPACE_MARGIN_BYTES = 64L * 1024L * 1024L;
    /**
     * The result entries use the prefix "install-result.", which does not start with "install.",
     * so pending never mistakes them for install records.
     */
    static String key(String id) { return "install." + id; }
    /**
     * API 28 and later expose the long version code; older releases only have the int field.
     */
    static long version(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode; }

    /**
     * Synchronized so two deliveries of the same command cannot both pass the duplicate check and
     * schedule two jobs.
     */
    static synchronized void queue(Context c, JSONObject command) throws Exception {
        String id = command.getString("id");
        // The id must be exactly 24 lowercase hex characters, since it becomes part of preference
        // keys, file names and the broadcast action.
        if (!id.matches("[a-f0-9]{24}")) throw new Exception("Неверный номер команды");
        // Any existing record, queued, committed or done, makes a repeated command a no-op.
        if (Client.prefs(c).contains(key(id))) return;
        // An expired command throws before anything is stored, so no record or result is written
        // for it.
        checkDeadline(command.getJSONObject("payload"));
        if (!WorkProfileProvisioning.managed(c)) { result(c, id, false, "Тихая установка требует Device Owner или владельца рабочего профиля"); return; }
        JSONObject state = new JSONObject().put("payload", command.getJSONObject("payload")).put("state", "queued");
        // commit is synchronous, so the record exists before the job that reads it can run.
        Client.prefs(c).edit().putString(key(id), state.toString()).commit();
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Masking keeps the hash non-negative, giving ids from 10000 to 268,445,455; for example,
        // hashCode -1 maps to 268,445,455, and the loop steps upward past ids already pending.
        int jobId = 10000 + (id.hashCode() & 0x0FFFFFFF);
        while (js.getPendingJob(jobId) != null) jobId++;
        PersistableBundle b = new PersistableBundle(); b.putString("command", id);
        int r = js.schedule(new JobInfo.Builder(jobId, new ComponentName(c, InstallJob.class)).setExtras(b).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).setPersisted(true).build());
        // On failure the record is marked done through result, so the command is not left looking
        // pending.
        if (r != JobScheduler.RESULT_SUCCESS) result(c, id, false, "Android не поставил установку в очередь");
    }
    /**
     * Reports whether any record not yet done targets the given package; entries that fail to
     * parse are skipped.
     */
    static boolean pending(Context c, String pkg) {
        for (Map.Entry<String, ?> e : Client.prefs(c).getAll().entrySet()) {
            if (!e.getKey().startsWith("install.")) continue;
            try { JSONObject s = new JSONObject(String.valueOf(e.getValue())); if (!s.optString("state").equals("done") && pkg.equals(s.getJSONObject("payload").optString("packageName"))) return true; }
            catch (Exception x) { /* повреждённая запись пропускается */ }
        }
        return false;
    }
    static void result(Context c, String id, boolean ok, String text) {
        try {
            // Text longer than 1800 characters is cut to its first 1800.
            JSONObject r = new JSONObject().put("id", id).put("status", ok ? "completed" : "failed").put("result", text.length() > 1800 ? text.substring(0, 1800) : text);
            // A missing record becomes a new object holding only state done.
            String key = key(id); JSONObject s = new JSONObject(Client.prefs(c).getString(key, "{}")); s.put("state", "done");
            Client.prefs(c).edit().putString(key, s.toString()).putString("install-result." + id, r.toString()).commit();
            // Any exception here is swallowed, so a failed write leaves no result entry.
            SyncService.runSoon(c);
        } catch (Exception ignored) { }
    }
    static void report(Context c) {
        // An entry is removed only after post returns normally; a failed post keeps it for the
        // next call.
        for (Map.Entry<String, ?> e : Client.prefs(c).getAll().entrySet()) if (e.getKey().startsWith("install-result.")) try { Client.post(Client.server(Client.prefs(c).getString("url", ""), false), "/api/agent/result", new JSONObject(String.valueOf(e.getValue())), Client.prefs(c).getString("token", "")); Client.prefs(c).edit().remove(e.getKey()).commit(); } catch (Exception ignored) {}
    }
    /**
     * State moves from queued to committed to done; run returns early once done and must reconcile
     * a committed record instead of reinstalling.
     */
    static void run(Context c, String id, BooleanSupplier isStopped) throws Exception {
        if (!WorkProfileProvisioning.managed(c)) throw new Exception("Не назначен Device Owner или Profile Owner");
        JSONObject state = new JSONObject(Client.prefs(c).getString(key(id), "{}"));
        if (state.optString("state").equals("done")) return;
        JSONObject p = state.getJSONObject("payload"); String pkg = p.getString("packageName"); long wanted = Long.parseLong(p.getString("versionCode"));
        if (state.optString("state").equals("committed")) {
            // A session that still exists means the earlier commit has not finished, so nothing is
            // decided yet.
            if (c.getPackageManager().getPackageInstaller().getSessionInfo(state.optInt("session", -1)) != null) return;
            try {
                PackageInfo installed = c.getPackageManager().getPackageInfo(pkg, 0);
                // A version at or above the wanted one counts as success; for installSource "hub"
                // the package must also be listed by HubApps.
                if (version(installed) >= wanted) {
                    if ("hub".equals(p.optString("installSource")) && !HubApps.contains(c, pkg)) throw new Exception("Не получено подтверждение установки через HUB. Повторите переустановку из HUB.");
                    result(c, id, true, "Установлена версия " + installed.versionName); return;
                }
            } catch (PackageManager.NameNotFoundException ignored) { }
            // Reached when the package is missing or older than wanted; the failure goes to the
            // caller instead of a retry.
            throw new Exception("Статус прошлой установки недоступен; отправьте новую команду после проверки устройства");
        }
        checkDeadline(p);
        // The temporary file is named per command, and the finally block deletes it on every path.
        File apk = new File(c.getCacheDir(), "uem-install-" + id + ".apk");
        int sessionId = -1; boolean committed = false;
        try {
            download(c, p, apk, isStopped);
            checkDeadline(p); checkCancel(isStopped); PackageInfo archive = c.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            // The archive must carry exactly the requested package name and version code.
            if (archive == null || !pkg.equals(archive.packageName) || version(archive) != wanted) throw new Exception("Package / versionCode APK не совпадают с каталогом");
            // Only a strictly higher installed version blocks the install, so reinstalling the
            // same version is allowed; a package that is not installed is ignored.
            try { if (version(c.getPackageManager().getPackageInfo(pkg, 0)) > wanted) throw new Exception("Понижение версии запрещено"); } catch (PackageManager.NameNotFoundException ignored) { }
            checkInstallSpace(c, apk.length());
            PackageInstaller pi = c.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(pkg); sp.setSize(apk.length()); sp.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
            // On API 31 and later the session asks to proceed without user confirmation.
            if (Build.VERSION.SDK_INT >= 31) sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            sessionId = pi.createSession(sp);
            try (PackageInstaller.Session s = pi.openSession(sessionId)) {
                // Copies in 64 KiB chunks, checking cancellation each chunk, and fsyncs before
                // commit.
                try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("base.apk", 0, apk.length())) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) { checkCancel(isStopped); out.write(b, 0, n); } s.fsync(out); }
                checkCancel(isStopped); checkDeadline(p);
                // Management is checked again because it may have been lost during download and
                // copy.
                if (!WorkProfileProvisioning.managed(c)) throw new Exception("Устройство больше не управляется организацией");
                // The committed state and session id are saved before commit, so a rerun after the
                // process dies takes the reconciliation branch.
                state.put("state", "committed").put("session", sessionId); Client.prefs(c).edit().putString(key(id), state.toString()).commit();
                Intent res = new Intent(c, InstallResultReceiver.class).setAction("ru.evtevex.uem.INSTALL_" + id).putExtra("command", id);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // The action and request code both include the id, giving each command its own
                // PendingIntent; on API 31 and later it is mutable so the installer can add its
                // status extras.
                s.commit(PendingIntent.getBroadcast(c, id.hashCode(), res, flags).getIntentSender());
                committed = true;
            }
        } finally { apk.delete(); if (!committed && sessionId >= 0) try { c.getPackageManager().getPackageInstaller().abandonSession(sessionId); } catch (Exception ignored) { } }
    }
    /**
     * expiresAt is in epoch milliseconds; zero or absent means no deadline.
     */
    static void checkDeadline(JSONObject p) throws IOException { long exp = p.optLong("expiresAt", 0); if (exp > 0 && System.currentTimeMillis() >= exp) throw new IOException("Срок установки истёк. Администратор должен создать новое задание."); }
    static void checkCancel(BooleanSupplier stopped) throws IOException { if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Установка приостановлена Android"); }
    /**
     * When getUsableSpace reports 0 the check is skipped.
     */
    static void checkInstallSpace(Context c, long apkSize) throws IOException { long free = c.getCacheDir().getUsableSpace(); if (free > 0 && free < apkSize + SPACE_MARGIN_BYTES) throw new IOException("Недостаточно свободного места для установки APK. Освободите память устройства."); }
    static void download(Context c, JSONObject p, File out, BooleanSupplier isStopped) throws Exception {
        String server = Client.server(Client.prefs(c).getString("url", ""), false), path = p.optString("downloadPath"); String url = path.isEmpty() ? p.getString("url") : server + path;
        // A server path must name a 24-hex app id, optionally followed by a 64-hex segment.
        if (!path.isEmpty() && !path.matches("/api/agent/apps/[a-f0-9]{24}/apk(?:/[a-f0-9]{64})?")) throw new Exception("Недопустимый путь APK");
        URL u = new URL(url); long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_TIMEOUT_MS; HttpURLConnection con = null; int redirects = 0; boolean done = false;
        try {
            for (;;) {
                // Every hop, including redirect targets, must be HTTPS without user info;
                // redirects are handled manually for that reason.
                if (!u.getProtocol().equals("https") || u.getUserInfo() != null) throw new Exception("APK должен скачиваться по HTTPS без логина в URL"); con = (HttpURLConnection) u.openConnection(); con.setInstanceFollowRedirects(false); con.setConnectTimeout(10000); con.setReadTimeout(30000);
                if (!path.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + Client.prefs(c).getString("token", ""));
                // Redirects are refused for server paths, which carry the bearer token, and
                // allowed only for plain URLs, at most three, with Location resolved relative to
                // the current URL.
                int code = con.getResponseCode(); if (code >= 300 && code < 400) { String loc = con.getHeaderField("Location"); con.disconnect(); if (!path.isEmpty() || redirects++ >= 3 || loc == null) throw new Exception("Недопустимое перенаправление APK"); u = new URL(u, loc); continue; } if (code != 200) throw new Exception("Загрузка APK: HTTP " + code); break;
            }
            // An unknown length is -1 and skips both checks; otherwise twice the length is
            // reserved, for example 100 MiB needs 264 MiB free.
            long length = con.getContentLengthLong(); if (length > MAX_APK_BYTES) throw new Exception("APK больше 500 МиБ"); if (length >= 0) checkInstallSpace(c, length * 2);
            MessageDigest sha = MessageDigest.getInstance("SHA-256"); long read = 0; try (InputStream in = con.getInputStream(); OutputStream os = new FileOutputStream(out)) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) { checkCancel(isStopped); checkDeadline(p); read += n; if (read > MAX_APK_BYTES) throw new Exception("APK больше 500 МиБ"); if (SystemClock.elapsedRealtime() > deadline) throw new Exception("APK слишком долго загружается. Повторите загрузку в более быстрой сети."); sha.update(b, 0, n); os.write(b, 0, n); } }
            // Catches a body shorter than the declared Content-Length.
            if (length >= 0 && read != length) throw new IOException("Загрузка APK прервана: получены не все данные. Повторите установку.");
            // Compares the digest, as rendered by KioskPolicy.hex, with the expected value
            // lowercased, using MessageDigest.isEqual.
            if (!MessageDigest.isEqual(KioskPolicy.hex(sha.digest()).getBytes("UTF-8"), p.getString("sha256").toLowerCase(Locale.ROOT).getBytes("UTF-8"))) throw new Exception("SHA-256 APK не совпадает — установка отменена");
            done = true;
        } finally { if (con != null) con.disconnect(); if (!done) out.delete(); }
    }
    /**
     * Private constructor because every member is static.
     */
    private AppInstaller() { }
}
