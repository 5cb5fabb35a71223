/*
 * Covers server commands end to end. The @Before method grants notification permission and enrolls
 * a device on the server. Each test queues commands on the server, runs Client.sync, and checks
 * the device's side through DeviceCommands and the screens, and the server's side through
 * device.results, which is keyed by the id that queue returns. app, server, enroll, expiring,
 * idle, click and text come from UemTestBase.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.evtevex.stubs.UemServer;

public class CommandsTest extends UemTestBase {
    UemServer.Device device;

    @Before public void enrolled() throws Exception {
        // The grant comes before enrollment, so the message and ring notifications can be posted
        // and looked up by id later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        device = enroll(new JSONObject());
    }

    NotificationManager notifications() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /**
     * Three commands go out in one sync. An unknown kind must be reported as failed rather than
     * left pending.
     */
    @Test public void messageInventoryAndUnknownKindsAreRunAndReported() throws Exception {
        String message = server.queue(device, "device_message", expiring().put("title", "Собрание").put("message", "В 15:00 в зале"));
        String inventory = server.queue(device, "inventory_sync", new JSONObject());
        String unknown = server.queue(device, "format_disk", new JSONObject());
        Client.sync(app);
        assertEquals("Собрание", DeviceCommands.messages(app).getJSONObject(0).getString("title"));
        assertTrue(shadowOf(notifications()).getNotification(DeviceCommands.MESSAGE_NOTICE) != null);
        assertEquals("completed", device.results.get(message).getString("status"));
        assertEquals("completed", device.results.get(inventory).getString("status"));
        assertEquals("failed", device.results.get(unknown).getString("status"));
        // An empty queue shows that every command was consumed, the failed one included.
        assertTrue(device.commands.isEmpty());
    }

    @Test public void ringIsStoppedFromTheNotificationAndFromMessages() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        String ring1 = server.queue(device, "device_ring", expiring().put("durationSeconds", 20));
        Client.sync(app);
        // The ring's result is the assertion message, so a failure shows what the device reported.
        assertTrue(device.results.get(ring1).toString(), DeviceCommands.ringing());
        Notification ring = shadowOf(notifications()).getNotification(DeviceCommands.RING_NOTICE);
        // The first notification action is the stop action. Sending it has to stop the ring and
        // also cancel RING_NOTICE.
        ring.actions[0].actionIntent.send();
        idle();
        assertFalse(DeviceCommands.ringing());
        assertNull(shadowOf(notifications()).getNotification(DeviceCommands.RING_NOTICE));

        // The second and third rings cover the other two stop paths: the MessagesActivity button
        // and the launcher's button.
        server.queue(device, "device_ring", expiring().put("durationSeconds", 5));
        Client.sync(app);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        click(messages.getWindow().getDecorView(), "Остановить сигнал");
        assertFalse(DeviceCommands.ringing());

        server.queue(device, "device_ring", expiring().put("durationSeconds", 5));
        Client.sync(app);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(launcher.getWindow().getDecorView(), "Остановить сигнал поиска");
        assertFalse(DeviceCommands.ringing());
    }

    @Test public void lockAndRebootAsDeviceOwner() throws Exception {
        // Lock and reboot are run with the app as device owner.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        // With BOOT_COUNT at 3, reboot stays unreported through two syncs and is completed only
        // after the count becomes 4. Completion therefore depends on a changed boot count.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        String lock = server.queue(device, "device_lock", expiring());
        String reboot = server.queue(device, "device_reboot", expiring());
        Client.sync(app);
        assertEquals("completed", device.results.get(lock).getString("status"));
        assertFalse(device.results.containsKey(reboot));
        Client.sync(app);
        assertFalse(device.results.containsKey(reboot));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        Client.sync(app);
        assertEquals("completed", device.results.get(reboot).getString("status"));
    }

    @Test public void messagesScreenMarksReadUntilTheServerAcknowledges() throws Exception {
        String id = server.queue(device, "device_message", expiring().put("title", "Инструктаж").put("message", "Пройдите до пятницы"));
        Client.sync(app);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        assertTrue(text(messages.getWindow().getDecorView()).contains("Пройдите до пятницы"));
        click(messages.getWindow().getDecorView(), "Прочитано");
        // Read ids stay queued on the device until the server acknowledges them.
        assertEquals(id, DeviceCommands.readIds(app).getString(0));
        assertTrue(text(messages.getWindow().getDecorView()).contains("Прочитано: "));
        click(messages.getWindow().getDecorView(), "Синхронизировать сообщения");
        Client.sync(app);
        // After the sync the server holds the id and the local list is empty.
        assertTrue(device.readIds.contains(id));
        assertEquals(0, DeviceCommands.readIds(app).length());
    }
}
