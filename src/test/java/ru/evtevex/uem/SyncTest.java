/*
 * Tests the three ways a check-in happens or fails: the launcher's sync button, the scheduled job
 * service, and a sync after the server revokes the token. Results are read from the server's
 * lastCheckin record, Client.prefs and the rendered launcher text.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ru.evtevex.stubs.UemServer;

public class SyncTest extends UemTestBase {
    @Test @Config(qualifiers = "w411dp-h891dp") public void syncButtonChecksInAndShowsTheTime() throws Exception {
        // Registers the data partition with 1 << 20 blocks, 1 << 19 free and available; at 4096
        // bytes per block that is 4 GiB, the 4.0 total asserted below.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        UemServer.Device device = enroll(new JSONObject());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits out the check-in that opening the launcher causes, then clears lastCheckin so only
        // the button's sync can set it again.
        waitFor(() -> device.lastCheckin != null && !activity.busy);
        device.lastCheckin = null;
        // Queues a message that expires in ten minutes to go out with the button's sync.
        server.queue(device, "device_message", expiring().put("title", "Собрание").put("message", "В 15:00"));
        click(activity.getWindow().getDecorView(), "↻ Синхронизировать");
        waitFor(() -> device.lastCheckin != null && !activity.busy && text(activity.getWindow().getDecorView()).contains("● Обновлено"));
        assertTrue(text(activity.getWindow().getDecorView()).contains("↻ Синхронизировать"));
        assertFalse(text(activity.getWindow().getDecorView()).contains("Обновление…"));
        JSONObject inventory = device.lastCheckin.getJSONObject("inventory");
        assertEquals(4.0, inventory.getJSONObject("storage").getDouble("totalGB"), 0.01);
        assertEquals(1, inventory.getJSONObject("commands").getInt("version"));
        assertEquals(false, inventory.getJSONObject("remoteSupport").getBoolean("supported"));
        assertNotNull(device.lastCheckin.getJSONObject("location").getString("status"));
    }

    @Test public void scheduledSyncServiceChecksIn() throws Exception {
        UemServer.Device device = enroll(new JSONObject());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Enrollment must already have scheduled job 2002.
        assertNotNull(scheduler.getPendingJob(2002));
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Starts the job by hand with reflectively built parameters, then waits until the check-in
        // arrived and the service reports it is no longer running.
        service.onStartJob(job(2002, new android.os.PersistableBundle()));
        waitFor(() -> device.lastCheckin != null && !SyncService.running());
        assertTrue(Client.prefs(app).getLong("lastSync", 0) > 0);
    }

    @Test @Config(qualifiers = "w411dp-h891dp") public void revokedTokenLosesConnectionAndPurgesDocuments() throws Exception {
        UemServer.Device device = enroll(new JSONObject());
        server.assignDocument(device, server.hex(12), "Регламент", "rules.txt", "text/plain", 1, "текст".getBytes("UTF-8"));
        Client.sync(app);
        assertEquals(1, DocumentStore.documents(app).length());
        device.revoked = true;
        // A revoked token answers 401; the failure is saved through Client.saveError, and the
        // document list must already be empty.
        try { Client.sync(app); } catch (Client.HttpFailure failure) { Client.saveError(app, failure); assertEquals(401, failure.status); }
        assertEquals(0, DocumentStore.documents(app).length());
        // The launcher is only created and started, then rendered by hand, and must show the
        // no-connection state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        activity.render();
        assertTrue(text(activity.getWindow().getDecorView()).contains("● Нет связи"));
    }
}
