/*
 * Keeps the documents that the server assigns to the device. reconcile() replaces the sealed
 * assignment list on each sync and deletes copies that no longer match it. download() checks that
 * a document is still assigned, fetches it with the agent token, verifies it, and stores it sealed
 * under a purpose that names its id, revision and hash. open() reverses that for viewing. The list
 * methods are synchronized on the class; download() takes that lock only for its final recheck and
 * write, so the network transfer does not block a sync. After every change the single registered
 * listener is called on the main thread.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organisation's assigned documents. The assignment list and each downloaded copy are sealed
 * with EnterpriseCrypto, and a copy is dropped once its document is unassigned or changed.
 */
final class DocumentStore {
    /**
     * Called on the main looper after assignments or copies change.
     */
    interface Listener { void changed(); }

    /**
     * A single keystore alias is used for the assignment list and for every copy; the purpose
     * strings keep them apart.
     */
    private static final String KEY = "evtevex-enterprise-documents-v1";
    /**
     * 100 × 1024 × 1024 = 104857600 bytes, the largest size valid() accepts.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * There is only one listener; listen() replaces the previous one, and null stops
     * notifications.
     */
    private static volatile Listener listener;

    private DocumentStore() {}

    static void listen(Listener value) { listener = value; }

    /**
     * Posting lets a change made on a sync thread reach the UI on the main thread. The listener is
     * read when the post runs, so one cleared in between is not called.
     */
    private static void changed() {
        MAIN.post(() -> {
            Listener current = listener;
            if (current != null) current.changed();
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("uem-documents", Context.MODE_PRIVATE);
    }

    private static File folder(Context context) {
        // Files in the no-backup directory are left out of Android backups. mkdirs() runs on every
        // call, and its result is not checked.
        File folder = new File(context.getNoBackupFilesDir(), "documents");
        folder.mkdirs();
        return folder;
    }

    /** The copy's name carries the revision and digest it was checked against. */
    private static File copy(Context context, JSONObject document) {
        // For a 24-hex id, revision 3 and a hash H, the name is "<id>.3.H". A new revision or hash
        // gives a new name, so the old copy falls outside reconcile's kept set.
        return new File(folder(context), document.optString("id") + "." + document.optInt("revision")
                + "." + document.optString("sha256"));
    }

    /**
     * This string becomes the GCM associated data, so a copy sealed for revision 2 fails to open
     * as revision 3.
     */
    private static String purpose(JSONObject document) {
        return "document:" + document.optString("id") + ":" + document.optInt("revision") + ":" + document.optString("sha256");
    }

    /** The bytes must have the assigned length and SHA-256. */
    private static void verify(JSONObject document, byte[] data) throws Exception {
        // The length is compared first, so a wrong-sized body is refused without hashing. A
        // missing size or sha256 throws JSONException.
        if (data.length != document.getLong("size")
                || !EnterpriseCrypto.hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(document.getString("sha256")))
            throw new SecurityException("Документ не прошёл проверку целостности");
    }

    private static boolean valid(JSONObject document) {
        String mime = document.optString("mime");
        // A missing size reads as -1 and is refused. Only lowercase hex passes for id and sha256,
        // and the filename may not contain a slash or a backslash.
        return document.optString("id").matches("[a-f0-9]{24}")
                && !document.optString("name").isEmpty()
                && document.optString("filename").matches("[^/\\\\]{1,255}")
                && (mime.equals("text/plain") || mime.equals("application/pdf") || mime.equals("image/png") || mime.equals("image/jpeg"))
                && document.optLong("size", -1) >= 0 && document.optLong("size") <= MAX_BYTES
                && document.optInt("revision") >= 1
                && document.optString("sha256").matches("[a-f0-9]{64}");
    }

    static synchronized JSONArray documents(Context context) throws Exception {
        String sealed = prefs(context).getString("assigned", "");
        // An empty preference gives an empty list. A value that fails to open throws to the
        // caller.
        return sealed.isEmpty() ? new JSONArray() : new JSONArray(EnterpriseCrypto.open(context, KEY, "document-assignments", sealed));
    }

    static synchronized JSONObject assigned(Context context, String id) throws Exception {
        // The first entry with the id wins. reconcile removes duplicates by copy name only, so two
        // revisions of one id can both be kept.
        JSONArray documents = documents(context);
        for (int index = 0; index < documents.length(); index++)
            if (documents.getJSONObject(index).getString("id").equals(id)) return documents.getJSONObject(index);
        return null;
    }

    static long syncedAt(Context context) { return prefs(context).getLong("syncedAt", 0L); }

    static boolean cached(Context context, JSONObject document) { return copy(context, document).isFile(); }

    /** The envelope's list is the whole assignment set; copies outside it are deleted. */
    static synchronized void reconcile(Context context, JSONObject enterprise) throws Exception {
        JSONArray incoming = enterprise.optJSONArray("documents");
        JSONArray documents = new JSONArray();
        Set<String> kept = new HashSet<>();
        for (int index = 0; incoming != null && index < incoming.length(); index++) {
            JSONObject document = incoming.optJSONObject(index);
            // Invalid entries are skipped without notice. Exact repeats of id, revision and hash
            // are skipped because kept.add returns false.
            if (document == null || !valid(document) || !kept.add(copy(context, document).getName())) continue;
            // The entry is copied field by field, so any other server fields are not stored.
            documents.put(new JSONObject().put("id", document.getString("id")).put("name", document.getString("name"))
                    .put("filename", document.getString("filename")).put("mime", document.getString("mime"))
                    .put("size", document.getLong("size")).put("revision", document.getInt("revision"))
                    .put("sha256", document.getString("sha256")));
        }
        // A missing "documents" array seals an empty list, and every copy is then deleted below.
        // The list is committed before files are removed.
        prefs(context).edit().putString("assigned", EnterpriseCrypto.seal(context, KEY, "document-assignments", documents.toString()))
                .putLong("syncedAt", System.currentTimeMillis()).commit();
        File[] copies = folder(context).listFiles();
        // Leftover ".part" files are deleted here too, because their names are never in kept.
        if (copies != null) for (File file : copies) if (!kept.contains(file.getName())) file.delete();
        changed();
    }

    /** Downloads the assigned revision, checks its length and SHA-256, and keeps it sealed. */
    static void download(Context context, JSONObject document) throws Exception {
        JSONObject current = assigned(context, document.getString("id"));
        // The caller's entry has to match the current assignment in id, revision and hash, not
        // only in id.
        if (current == null || !purpose(current).equals(purpose(document)))
            throw new IOException("Документ больше не назначен. Обновите список.");
        String url = Client.prefs(context).getString("url", "");
        String token = Client.prefs(context).getString("token", "");
        if (!url.startsWith("https://") || token.isEmpty()) throw new IOException("Документы доступны только с сервера HTTPS");
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/agent/documents/" + current.getString("id")).openConnection();
        // A redirect comes back as its 3xx code and fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        byte[] data;
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode() + ": документ недоступен");
            long size = current.getLong("size");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[8192];
                for (int read; (read = input.read(block)) != -1; ) {
                    buffer.write(block, 0, read);
                    // Reading stops once more than size bytes are buffered. With size 10 and an
                    // 8192-byte read, the loop ends at 8192 and verify rejects the length.
                    if (buffer.size() > size) break;
                }
            }
            data = buffer.toByteArray();
            verify(current, data);
        } finally {
            connection.disconnect();
        }
        // Sealing happens outside the class lock; only the recheck and the file write below hold
        // it.
        byte[] sealed = EnterpriseCrypto.seal(context, KEY, purpose(current), data);
        synchronized (DocumentStore.class) {
            // A sync during the download may have changed or revoked the assignment.
            JSONObject still = assigned(context, current.getString("id"));
            if (still == null || !purpose(still).equals(purpose(current))) throw new IOException("Назначение документа изменилось во время загрузки");
            // Writing to ".part" and then renaming means the name that cached() tests only appears
            // for a complete file.
            File target = copy(context, current), partial = new File(target.getPath() + ".part");
            try (FileOutputStream output = new FileOutputStream(partial)) { output.write(sealed); }
            if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить документ");
        }
        changed();
    }

    /**
     * Opens the checked plain text as a seekable read-only descriptor. The plain file is unlinked
     * as soon as it is open, so only the descriptor reaches it.
     */
    static ParcelFileDescriptor open(Context context, JSONObject document) throws Exception {
        // The purpose comes from the caller's entry. A copy sealed for another revision or hash
        // fails to open, and a missing copy throws from readAllBytes.
        byte[] data = EnterpriseCrypto.open(context, KEY, purpose(document), Files.readAllBytes(copy(context, document).toPath()));
        verify(document, data);
        // The temporary file is deleted in the finally block even when opening fails. An open
        // descriptor keeps reading after the unlink.
        File plain = File.createTempFile("view", null, context.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(plain)) { output.write(data); }
            return ParcelFileDescriptor.open(plain, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            plain.delete();
        }
    }

    static synchronized void clearLocal(Context context, JSONObject document) {
        // Only the local copy is removed; the assignment stays, so cached() becomes false and
        // download() can run again.
        copy(context, document).delete();
        changed();
    }

    /** Forgets every assignment and copy, as when the server revokes the device or wipes. */
    static synchronized void purge(Context context) {
        File[] copies = folder(context).listFiles();
        if (copies != null) for (File file : copies) file.delete();
        // Clearing the preferences drops the assignment list and resets syncedAt to 0.
        prefs(context).edit().clear().commit();
        changed();
    }
}
