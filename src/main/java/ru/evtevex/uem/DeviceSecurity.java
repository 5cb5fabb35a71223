/*
 * Applies the security section of a check-in and keeps the state in the "uem-security"
 * preferences. Lost mode is stored as a revision, a digest, a flag, a message and a contact. Wipe
 * commands go to DocumentStore.purge. Every outcome becomes a receipt in a JSON array held as a
 * string under "results". results() hands that array to the check-in, and acknowledge() removes
 * what the server echoed. apply, results and acknowledge are synchronized on the class, so the
 * read-modify-write of the receipt list never interleaves; receipt() is only reached from apply,
 * which already holds the lock.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lost mode and wipe from the server's security policy. Each accepted or refused change leaves a
 * receipt that is sent with the next check-in until the server acknowledges it.
 */
final class DeviceSecurity {
    private DeviceSecurity() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("uem-security", Context.MODE_PRIVATE);
    }

    /**
     * apply writes these three values together. Message and contact are empty whenever lost mode
     * is off.
     */
    static boolean active(Context context) { return prefs(context).getBoolean("lostMode", false); }
    static String message(Context context) { return prefs(context).getString("message", ""); }
    static String contact(Context context) { return prefs(context).getString("contact", ""); }

    /**
     * The revision is -1 until some security policy has been accepted, so the server can see what
     * the device holds.
     */
    static JSONObject capability(Context context) throws JSONException {
        return new JSONObject().put("version", 1).put("lostMode", true).put("wipe", true)
                .put("revision", prefs(context).getLong("revision", -1L));
    }

    static synchronized void apply(Context context, JSONObject security) throws Exception {
        if (security == null) return;
        SharedPreferences p = prefs(context);
        // A missing revision reads as -1 and a missing digest as "". On a fresh device (-1, "")
        // such an object counts as unchanged and leaves no receipt.
        long revision = security.optLong("revision", -1L);
        String digest = security.optString("digest");
        long current = p.getLong("revision", -1L);
        String currentDigest = p.getString("digest", "");
        // Either value differing counts as a change. For example, revision 5 with a new digest
        // still goes to acceptRevision, which decides whether it is taken.
        boolean changed = revision != current || !digest.equals(currentDigest);
        if (changed) {
            JSONObject receipt = new JSONObject().put("resourceType", "security")
                    .put("revision", revision).put("digest", digest);
            // After a refusal the stored revision and digest stay as they were. The same policy on
            // the next check-in is therefore a change again, and receipt() keeps it from being
            // queued twice while the first failed receipt is pending.
            if (SecurityProtocol.acceptRevision(revision, digest, current, currentDigest)) {
                JSONObject lost = security.optJSONObject("lostMode");
                // A missing lostMode object, or one without enabled true, turns lost mode off and
                // clears the message and contact.
                boolean enabled = lost != null && lost.optBoolean("enabled");
                // commit() writes synchronously, so the new state is on disk before the refresh
                // calls below run.
                p.edit().putLong("revision", revision).putString("digest", digest)
                        .putBoolean("lostMode", enabled)
                        .putString("message", enabled ? lost.optString("message") : "")
                        .putString("contact", enabled ? lost.optString("contact") : "")
                        .commit();
                receipt(context, receipt.put("status", "applied")
                        .put("result", enabled ? "Режим утраты включён" : "Режим утраты выключен"));
                KioskPolicy.refresh(context);
                MainActivity.managementChanged();
            } else {
                receipt(context, receipt.put("status", "failed").put("result", "Устаревшая или изменённая политика отклонена"));
            }
        }
        JSONObject wipe = security.optJSONObject("wipe");
        String command = wipe == null ? "" : wipe.optString("command");
        // A wipe command is handled once; the policy may carry it again on later check-ins.
        if (wipe != null && !command.equals(p.getString("wipeCommand", ""))) {
            p.edit().putString("wipeCommand", command).commit();
            String contentId = wipe.optString("contentId");
            JSONObject receipt = new JSONObject().put("resourceType", "wipe").put("id", command).put("contentId", contentId);
            // A missing sentAt is passed as -1. The judgement of freshness belongs to
            // SecurityProtocol.freshWipe.
            if (SecurityProtocol.freshWipe(command, contentId, System.currentTimeMillis(), wipe.optLong("sentAt", -1L))) {
                DocumentStore.purge(context);
                receipt(context, receipt.put("status", "completed").put("result", "Документы организации удалены"));
            } else {
                receipt(context, receipt.put("status", "failed").put("result", "Команда очистки устарела или неверна"));
            }
        }
    }

    /**
     * Unparseable stored JSON gives an empty list, so the old receipts are dropped instead of
     * failing the check-in.
     */
    private static JSONArray pending(Context context) {
        try {
            return new JSONArray(prefs(context).getString("results", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Keeps the newest receipts, at most 10; one already pending is not queued again. */
    private static void receipt(Context context, JSONObject receipt) {
        JSONArray stored = pending(context);
        JSONArray next = new JSONArray();
        for (int index = 0; index < stored.length(); index++)
            if (key(receipt).equals(key(stored.optJSONObject(index)))) return;
        // Keeps the last nine stored entries and then appends the new one. With 12 stored, indexes
        // 3–11 survive and the list ends at 10; the oldest three are lost without being sent.
        for (int index = Math.max(0, stored.length() - 9); index < stored.length(); index++) next.put(stored.opt(index));
        prefs(context).edit().putString("results", next.put(receipt).toString()).commit();
    }

    static synchronized JSONArray results(Context context) { return pending(context); }

    /** Drops the pending receipts that the server echoes back. */
    static synchronized void acknowledge(Context context, JSONArray accepted) {
        if (accepted == null) return;
        JSONArray stored = pending(context);
        JSONArray next = new JSONArray();
        for (int index = 0; index < stored.length(); index++) {
            JSONObject receipt = stored.optJSONObject(index);
            boolean echoed = false;
            // An echo matches only when all key fields agree, status included, so the server has
            // to return the receipt's own fields.
            for (int ack = 0; receipt != null && ack < accepted.length(); ack++) {
                JSONObject other = accepted.optJSONObject(ack);
                echoed |= other != null && key(receipt).equals(key(other));
            }
            // Entries that are not objects are dropped here as well.
            if (receipt != null && !echoed) next.put(receipt);
        }
        prefs(context).edit().putString("results", next.toString()).commit();
    }

    /**
     * Missing fields add "" or 0 to the key. Wipe receipts have no revision, and security receipts
     * have no id, so they still differ through resourceType and the other fields.
     */
    private static String key(JSONObject receipt) {
        return receipt.optString("resourceType") + ":" + receipt.optString("id") + ":" + receipt.optString("contentId")
                + ":" + receipt.optLong("revision") + ":" + receipt.optString("digest") + ":" + receipt.optString("status");
    }
}
