/*
 * Runs remote management commands (message, ring, lock, reboot) and records each one in a journal
 * kept in private preferences, so that a repeated command id is reconciled and reported again
 * rather than run a second time while its entry remains. execute checks a command, saves a journal
 * entry before acting, marks it terminal, and calls ack to post the result. report and reconcile
 * later settle entries that never reached a terminal phase; a reboot, for example, is confirmed by
 * a rise in the boot count. Messages go to a separate inbox array whose read marks are sent to the
 * server through readIds and readAcknowledged. Ringing pairs a ToneGenerator with an ongoing
 * notification, and the class-level static state is guarded by the class monitor.
 */
package ru.evtevex.uem;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static members only. The ring fields are read and written inside synchronized static
 * methods, or inside the timer's block that locks the class.
 */
final class DeviceCommands {
    static final String CHANNEL = "evtevex-device-actions";
    static final String MESSAGES_CHANNEL = "evtevex-messages";
    /**
     * Both notices use fixed ids, so each later notify replaces the earlier notice and each cancel
     * removes it.
     */
    static final int RING_NOTICE = 2810;
    static final int MESSAGE_NOTICE = 2811;
    private static final String JOURNAL = "journal";
    private static final String INBOX = "inbox";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the active tone generator, or null when no ring is playing.
     */
    private static ToneGenerator tone;
    /**
     * Holds the elapsedRealtime deadline of the current ring, or 0 when no ring is playing.
     */
    private static long ringUntil;
    /**
     * Incremented by every stopRing and startRing call, so a delayed timer can tell whether the
     * ring it was scheduled for is still the current one.
     */
    private static int ringGeneration;
    /**
     * Holds an elapsedRealtime instant; ack posts nothing before it. After one failed post, ack
     * skips every entry for 30 seconds.
     */
    private static long ackRetryAfter;

    private DeviceCommands() {}

    /**
     * Journal and inbox live in this one private preferences file, separate from the Client
     * preferences that hold the url and token.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("uem-management", Context.MODE_PRIVATE);
    }

    /**
     * A missing key parses as an empty array. A value that cannot be parsed also yields an empty
     * array instead of an exception, so the next save under that key replaces it.
     */
    private static JSONArray array(Context context, String key) {
        try {
            return new JSONArray(prefs(context).getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * commit writes synchronously. A false result becomes an exception, so callers take their
     * failure path instead of assuming the data was stored.
     */
    private static void save(Context context, String key, JSONArray value) throws Exception {
        if (!prefs(context).edit().putString(key, value.toString()).commit()) {
            throw new Exception("Не удалось сохранить состояние команды на устройстве");
        }
    }

    static boolean secure(Context context) {
        return !Client.prefs(context).getString("token", "").isEmpty()
                && Client.prefs(context).getString("url", "").startsWith("https://");
    }

    /**
     * Returns -1 when the setting is absent or cannot be read. A reboot can only be confirmed by
     * this number rising, so -1 disables reboot in both capability and execute.
     */
    static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * The ring channel has low importance and no sound or vibration, so the audible signal comes
     * only from the ToneGenerator.
     */
    static void channels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Поиск устройства EVTEVEX",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Видимый сигнал поиска с кнопкой остановки");
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        NotificationChannel messages = new NotificationChannel(
                MESSAGES_CHANNEL,
                "Сообщения организации",
                NotificationManager.IMPORTANCE_DEFAULT);
        messages.setDescription("Уведомления о сообщениях администратора");
        messages.setSound(null, null);
        manager.createNotificationChannel(messages);
    }

    /**
     * A channel that has not been created yet counts as usable. Any runtime failure reports
     * notifications as unavailable.
     */
    static boolean notifications(Context context, String channelId) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null || !manager.areNotificationsEnabled()
                    || (Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Allows a ring only when the ringer mode is normal, the notification stream volume is above
     * zero, and Do Not Disturb is off or unknown. Silent mode, vibrate mode or any priority filter
     * gives false.
     */
    static boolean ringAllowed(Context context) {
        try {
            if (!secure(context) || !notifications(context, CHANNEL)) {
                return false;
            }
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int filter = notifications.getCurrentInterruptionFilter();
            return audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
                    && (filter == NotificationManager.INTERRUPTION_FILTER_ALL
                    || filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Builds the command list the server is offered. For example, a secure registration with ring
     * allowed, no device owner and boot count 5 gives inventory_sync, device_message and
     * device_ring. A device owner with the same boot count also gets device_lock and
     * device_reboot.
     */
    static JSONObject capability(Context context) throws JSONException {
        JSONArray commands = new JSONArray().put("inventory_sync");
        if (!secure(context)) {
            return new JSONObject().put("version", 1).put("commands", commands);
        }
        commands.put("device_message");
        if (ringAllowed(context)) {
            commands.put("device_ring");
        }
        if (ManagedHome.owner(context)) {
            commands.put("device_lock");
            if (bootCount(context) >= 0) {
                commands.put("device_reboot");
            }
        }
        return new JSONObject().put("version", 1).put("commands", commands);
    }

    static synchronized boolean ringing() {
        return tone != null && SystemClock.elapsedRealtime() < ringUntil;
    }

    /**
     * The generation is incremented first, which voids any pending timer. Errors from stopping or
     * releasing the tone are ignored so the notice is still cancelled and the screens still
     * refresh.
     */
    static synchronized void stopRing(Context context) {
        ringGeneration++;
        if (tone != null) {
            try {
                tone.stopTone();
            } catch (RuntimeException ignored) {
            }
            try {
                tone.release();
            } catch (RuntimeException ignored) {
            }
            tone = null;
        }
        ringUntil = 0L;
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RING_NOTICE);
        } catch (RuntimeException ignored) {
        }
        changed();
    }

    /**
     * Channels are created before ringAllowed so the channel check finds the ring channel. Any
     * previous ring is stopped before a new generation is taken. The notice with its stop button
     * is posted before the tone starts.
     */
    private static synchronized void startRing(Context context, int seconds) throws Exception {
        channels(context);
        if (!ringAllowed(context)) {
            throw new Exception("Сигнал недоступен: проверьте уведомления, громкость и режим «Не беспокоить» Android");
        }
        stopRing(context);
        Context appContext = context.getApplicationContext();
        // The generation is taken after stopRing has incremented it. For example, if stopRing
        // moved the counter from 4 to 5, this ring gets 6, and its timer acts only if the counter
        // still reads 6.
        int generation = ++ringGeneration;
        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // ring. The message notice uses request code 1, so its intent stays separate.
        PendingIntent stop = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, RingStopReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MessagesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setContentTitle("Поиск рабочего устройства")
                .setContentText("Сигнал EVTEVEX: до " + seconds + " секунд. Его можно остановить.")
                .setOngoing(true);
        // The notice removes itself after the ring duration even if the delayed stop never runs.
        builder.setTimeoutAfter(seconds * 1000L);
        Notification notification = builder.setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(
                        null,
                        "Остановить сигнал",
                        stop).build())
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(RING_NOTICE, notification);
        try {
            // Volume 70 is on the ToneGenerator scale of 0 to 100.
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            // A 20-second ring passes 20000 ms here.
            if (!tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, seconds * 1000)) {
                throw new Exception("Android не запустил звуковой сигнал");
            }
            ringUntil = SystemClock.elapsedRealtime() + seconds * 1000L;
        } catch (Exception error) {
            // stopRing removes the notice and the generator before the error is rethrown, so
            // execute records the command as failed with nothing left playing.
            stopRing(context);
            throw error;
        }
        // The generation check keeps a stale timer from stopping a newer ring.
        MAIN.postDelayed(() -> {
            // The runnable runs on the main looper. Locking the class makes the generation
            // comparison and the stop a single step relative to startRing and stopRing. The
            // runnable uses the application context so it does not keep the caller's context
            // alive.
            synchronized (DeviceCommands.class) {
                if (generation == ringGeneration) {
                    stopRing(appContext);
                }
            }
        }, seconds * 1000L);
        changed();
    }

    /**
     * Asks both screens to refresh after any ring or inbox change.
     */
    private static void changed() {
        MainActivity.managementChanged();
        MessagesActivity.changed();
    }

    static synchronized JSONArray messages(Context context) {
        return array(context, INBOX);
    }

    /**
     * Counts entries whose readAt is 0 or missing.
     */
    static synchronized int unread(Context context) {
        JSONArray messages = array(context, INBOX);
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i) != null && messages.optJSONObject(i).optLong("readAt", 0L) == 0L) count++;
        }
        return count;
    }

    /**
     * Lets callers confirm that a message reached the inbox even when a later step failed.
     */
    private static synchronized boolean storedMessage(Context context, String id) {
        JSONArray messages = array(context, INBOX);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && id.equals(message.optString("id"))) return true;
        }
        return false;
    }

    /**
     * A duplicate id returns without saving or notifying. Otherwise the new message goes first and
     * is followed by at most 49 older non-null entries; with 50 already stored, the oldest one is
     * dropped.
     */
    private static synchronized void storeMessage(
            Context context,
            String id,
            String title,
            String body) throws Exception {
        JSONArray messages = array(context, INBOX);
        JSONArray next = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return;
        }
        next.put(new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("message", body)
                .put("receivedAt", System.currentTimeMillis())
                .put("readAt", 0)
                .put("readPending", false));
        for (int i = 0; i < messages.length() && next.length() < 50; i++) {
            if (messages.optJSONObject(i) != null) next.put(messages.get(i));
        }
        save(context, INBOX, next);
        noticeMessage(context);
        changed();
    }

    /**
     * Only an unread entry with this id is stamped, together with readPending so the read is sent
     * to the server. If nothing changed, nothing is saved. After a change the notice is refreshed
     * (and cancelled at zero unread) and a sync is requested.
     */
    static synchronized void markRead(Context context, String id) throws Exception {
        JSONArray messages = array(context, INBOX);
        boolean changedValue = false;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))
                    && item.optLong("readAt", 0L) == 0L) {
                item.put("readAt", System.currentTimeMillis()).put("readPending", true);
                changedValue = true;
            }
        }
        if (!changedValue) return;
        save(context, INBOX, messages);
        noticeMessage(context);
        changed();
        try {
            SyncService.runSoon(context);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Collects at most 50 ids that are marked read but not yet accepted by the server, in inbox
     * order.
     */
    static synchronized JSONArray readIds(Context context) {
        JSONArray messages = array(context, INBOX);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < messages.length() && ids.length() < 50; i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && item.optLong("readAt", 0L) > 0L
                    && item.optBoolean("readPending")) ids.put(item.optString("id"));
        }
        return ids;
    }

    /**
     * Clears readPending only for ids the server returned. If the save fails, the same ids are
     * sent again on the next sync.
     */
    static synchronized void readAcknowledged(Context context, JSONArray ids) {
        if (ids == null) return;
        Set<String> accepted = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) accepted.add(ids.optString(i));
        JSONArray messages = array(context, INBOX);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && accepted.contains(message.optString("id"))) {
                try {
                    message.put("readPending", false);
                } catch (JSONException ignored) {
                }
            }
        }
        try {
            save(context, INBOX, messages);
        } catch (Exception ignored) {
        }
    }

    /**
     * At zero unread the notice is cancelled even when notifications are blocked. Otherwise it
     * shows the current unread count. Every failure is ignored because the notice is only
     * informational.
     */
    private static void noticeMessage(Context context) {
        try {
            channels(context);
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (unread(context) == 0) {
                manager.cancel(MESSAGE_NOTICE);
                return;
            }
            if (!notifications(context, MESSAGES_CHANNEL)) return;
            PendingIntent open = PendingIntent.getActivity(
                    context,
                    1,
                    new Intent(context, MessagesActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context, MESSAGES_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("Сообщения вашей организации")
                    .setContentText("Непрочитанных: " + unread(context)
                            + ". Откройте EVTEVEX, чтобы прочитать.")
                    .setContentIntent(open)
                    .setAutoCancel(true);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            manager.notify(MESSAGE_NOTICE, builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The entry returned is freshly parsed from preferences, so a change to it lasts only after it
     * is passed to put.
     */
    private static synchronized JSONObject find(Context context, String id) {
        JSONArray journal = array(context, JOURNAL);
        for (int index = 0; index < journal.length(); index++) {
            JSONObject entry = journal.optJSONObject(index);
            if (entry != null && id.equals(entry.optString("id"))) return entry;
        }
        return null;
    }

    // Puts the entry first, trims acknowledged history to 200 entries and refuses
    // to keep more than 50 unacknowledged commands.
    private static synchronized void put(Context context, JSONObject entry) throws Exception {
        JSONArray journal = array(context, JOURNAL);
        JSONArray next = new JSONArray();
        next.put(entry);
        // Both counters begin with the new entry itself. With 50 stored pending entries and a new
        // pending one, the 50th stored entry finds the counter at 50 and the method throws, so
        // nothing is saved.
        int pending = entry.optBoolean("acknowledged") ? 0 : 1;
        int acknowledged = entry.optBoolean("acknowledged") ? 1 : 0;
        for (int index = 0; index < journal.length(); index++) {
            JSONObject other = journal.optJSONObject(index);
            // An older copy with the same id is skipped, so saving an updated entry replaces it
            // and moves it to the front.
            if (other == null || entry.optString("id").equals(other.optString("id"))) continue;
            if (other.optBoolean("acknowledged")) {
                if (acknowledged++ < 200) next.put(other);
            } else {
                if (pending++ >= 50) {
                    throw new Exception("Не подтверждены предыдущие команды; выполните синхронизацию");
                }
                next.put(other);
            }
        }
        save(context, JOURNAL, next);
    }

    /**
     * Changes and returns the same object. It leaves the entry unacknowledged so that ack will
     * post it.
     */
    private static JSONObject terminal(JSONObject entry, String status, String result) throws JSONException {
        return entry.put("phase", "terminal")
                .put("status", status)
                .put("result", result)
                .put("acknowledged", false);
    }

    /**
     * Posts only terminal, unacknowledged entries, and only outside the backoff window. A
     * successful post marks the entry acknowledged and saves it. Any failure, including a failed
     * save after the post, starts a 30-second backoff; a stored copy left unacknowledged is posted
     * again on a later pass.
     */
    private static void ack(Context context, String url, String token, JSONObject entry) {
        if (!"terminal".equals(entry.optString("phase")) || entry.optBoolean("acknowledged")
                || SystemClock.elapsedRealtime() < ackRetryAfter) return;
        try {
            Client.post(url, "/api/agent/result", new JSONObject()
                    .put("id", entry.getString("id"))
                    .put("status", entry.getString("status"))
                    .put("result", entry.getString("result")), token);
            entry.put("acknowledged", true);
            put(context, entry);
            ackRetryAfter = 0L;
        } catch (Exception ignored) {
            ackRetryAfter = SystemClock.elapsedRealtime() + 30_000L;
        }
    }

    /**
     * Settles an entry that never reached a terminal phase. A reboot entry is completed once the
     * boot count rises, for example from 7 when recorded to 8 now. After expiresAt it becomes
     * unconfirmed and is acknowledged without being posted; until then it stays pending_boot. A
     * message entry is completed if its id is in the inbox. Any other entry is failed and never
     * run again.
     */
    private static void reconcile(Context context, JSONObject entry) throws Exception {
        if ("terminal".equals(entry.optString("phase"))
                || "unconfirmed".equals(entry.optString("phase"))) return;
        if ("device_reboot".equals(entry.optString("kind"))) {
            int current = bootCount(context);
            int before = entry.optInt("bootCount", -1);
            if (current >= 0 && before >= 0 && current > before) {
                put(context, terminal(
                        entry,
                        "completed",
                        "После получения команды зарегистрирована новая загрузка Android. Причина загрузки Android не подтверждается."));
            } else if (System.currentTimeMillis() >= entry.optLong("expiresAt", 0L)) {
                entry.put("phase", "unconfirmed").put("acknowledged", true);
                put(context, entry);
            }
        } else if ("device_message".equals(entry.optString("kind"))
                && storedMessage(context, entry.optString("id"))) {
            put(context, terminal(
                    entry,
                    "completed",
                    "Сообщение подтверждено сохранённой записью во входящих лаунчера. Прочтение отмечается отдельно."));
        } else {
            put(context, terminal(
                    entry,
                    "failed",
                    "Выполнение прервалось до сохранения результата. Повторное действие заблокировано; состояние не подтверждено."));
        }
    }

    /**
     * Iterates over one snapshot of the journal. Each entry's exceptions are swallowed so one bad
     * entry does not stop the rest.
     */
    static void report(Context context, String url, String token) {
        JSONArray journal = array(context, JOURNAL);
        for (int index = 0; index < journal.length(); index++) {
            JSONObject entry = journal.optJSONObject(index);
            if (entry == null || entry.optBoolean("acknowledged")) continue;
            try {
                reconcile(context, entry);
                ack(context, url, token, entry);
            } catch (Exception ignored) {
            }
        }
    }

    static boolean managementKind(String kind) {
        return "device_lock".equals(kind) || "device_reboot".equals(kind)
                || "device_ring".equals(kind) || "device_message".equals(kind);
    }

    static void execute(Context context, String url, String token, JSONObject command) {
        String id = command.optString("id");
        String kind = command.optString("kind");
        // The id must be 16 to 64 lowercase hex characters. A bad id or an unknown kind returns
        // with no journal entry and no result posted.
        if (!id.matches("[a-f0-9]{16,64}") || !managementKind(kind)) return;
        JSONObject existing = find(context, id);
        // A known id is never run again. It is only settled and its acknowledgement retried.
        if (existing != null) {
            try {
                reconcile(context, existing);
                ack(context, url, token, existing);
            } catch (Exception ignored) {
            }
            return;
        }
        JSONObject entry = null;
        try {
            JSONObject payload = command.optJSONObject("payload");
            if (payload == null) throw new Exception("Нет параметров команды");
            long expiresAt = payload.optLong("expiresAt", 0L);
            // The entry is built before the checks so that a check failure is recorded as failed
            // under this id. Reboot starts as pending_boot because its outcome can only be seen
            // after a restart.
            entry = new JSONObject()
                    .put("id", id)
                    .put("kind", kind)
                    .put("phase", "device_reboot".equals(kind) ? "pending_boot" : "prepared")
                    .put("expiresAt", expiresAt)
                    .put("acknowledged", false)
                    .put("bootCount", bootCount(context));
            if (!secure(context)) {
                throw new Exception("Команды управления требуют регистрации через HTTPS");
            }
            // expiresAt must lie in the future and at most 25 hours ahead (90,000,000 ms). A
            // missing value reads as 0 and is rejected.
            if (expiresAt <= System.currentTimeMillis()
                    || expiresAt > System.currentTimeMillis() + 25 * 60 * 60 * 1000L) {
                throw new Exception("Срок команды истёк или некорректен");
            }
            if (("device_lock".equals(kind) || "device_reboot".equals(kind))
                    && !ManagedHome.owner(context)) {
                throw new Exception("Для этой команды нужен Android Enterprise Device Owner");
            }
            if ("device_reboot".equals(kind) && bootCount(context) < 0) {
                throw new Exception("Android не предоставляет счётчик загрузок для подтверждения перезагрузки");
            }
            // The entry is saved before any action. A crash during the action therefore leaves a
            // prepared entry, which reconcile fails instead of repeating. If put refuses because
            // 50 commands are unacknowledged, nothing runs.
            put(context, entry);
            if ("device_message".equals(kind)) {
                String title = payload.optString("title", "");
                String body = payload.optString("message", "");
                // Title and body must be non-blank after trimming, with at most 80 and 1000
                // characters respectively.
                if (title.trim().isEmpty() || title.length() > 80
                        || body.trim().isEmpty() || body.length() > 1_000) {
                    throw new Exception("Некорректное сообщение администратора");
                }
                storeMessage(context, id, title, body);
                put(context, terminal(
                        entry,
                        "completed",
                        notifications(context, MESSAGES_CHANNEL)
                                ? "Сообщение сохранено во входящих лаунчера. Прочтение отмечается отдельно."
                                : "Сообщение сохранено во входящих лаунчера; уведомления Android отключены. Прочтение отмечается отдельно."));
            } else if ("device_ring".equals(kind)) {
                // The duration defaults to 20 seconds when absent and must be between 1 and 20.
                int seconds = payload.optInt("durationSeconds", 20);
                if (seconds < 1 || seconds > 20) {
                    throw new Exception("Длительность сигнала: от 1 до 20 секунд");
                }
                startRing(context, seconds);
                put(context, terminal(
                        entry,
                        "completed",
                        "Звуковой сигнал запущен на срок до " + seconds
                                + " секунд с видимой кнопкой остановки. Слышимость зависит от Android и динамика."));
            } else if ("device_lock".equals(kind)) {
                KioskPolicy.dpm(context).lockNow();
                put(context, terminal(
                        entry,
                        "completed",
                        "Android принял запрос блокировки экрана. Состояние экрана отдельно не подтверждено."));
            } else if ("device_reboot".equals(kind)) {
                // No terminal result is written here. The entry stays pending_boot until reconcile
                // sees a higher boot count or the expiry passes.
                KioskPolicy.dpm(context).reboot(KioskPolicy.admin(context));
            }
        } catch (Exception error) {
            try {
                // entry is still null only when the payload was missing, so a minimal entry with
                // the id and kind is recorded.
                if (entry == null) {
                    entry = new JSONObject().put("id", id).put("kind", kind);
                }
                // If the message already reached the inbox, for example when only the final save
                // failed, the command is reported completed instead of failed.
                put(context, "device_message".equals(kind) && storedMessage(context, id)
                        ? terminal(
                        entry,
                        "completed",
                        "Сообщение подтверждено сохранённой записью во входящих лаунчера. Прочтение отмечается отдельно.")
                        : terminal(
                        entry,
                        "failed",
                        error.getMessage() == null ? "Android отклонил команду" : error.getMessage()));
            } catch (Exception ignored) {
            }
        }
        // Posts the result right away for terminal entries. A pending_boot entry is skipped by
        // ack's phase check.
        if (entry != null) ack(context, url, token, entry);
    }
}
