/*
 * Tests the device-security part of the sync: lost mode, wipe commands and sealed local storage.
 * Each setting from server.setSecurity carries a revision; newer ones are applied, while an older
 * one or different content at the same revision is refused, and receipts go back on later syncs.
 * The last test calls EnterpriseCrypto directly to check that sealed text opens only unaltered and
 * under the same purpose.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.evtevex.stubs.UemServer;

public class SecurityTest extends UemTestBase {
    UemServer.Device device;

    @Before public void enrolled() throws Exception { device = enroll(new JSONObject()); }

    /**
     * A wipe command whose only varying part is sentAt, which the tests move across the freshness
     * limit.
     */
    JSONObject wipe(long sentAt) throws Exception {
        return new JSONObject().put("command", server.hex(12)).put("contentId", "A".repeat(43)).put("sentAt", sentAt);
    }

    @Test public void lostModeLocksTheLauncherUntilALaterRevisionLiftsIt() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        // Revision 1 turns lost mode on with a message and a contact line, both of which must
        // appear on the launcher.
        server.setSecurity(device, 1, true, "Устройство утеряно. Верните на склад.", "+7 900 000-00-00", null);
        Client.sync(app);
        assertEquals("applied", DeviceSecurity.results(app).getJSONObject(0).getString("status"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = text(controller.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("РЕЖИМ УТРАТЫ") && shown.contains("Верните на склад") && shown.contains("+7 900 000-00-00"));
        // Back must not close the launcher while lost mode is on, and lock task must be limited to
        // this app's package.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertArrayEquals(new String[]{app.getPackageName()}, dpm.getLockTaskPackages(new ComponentName(app, AdminReceiver.class)));
        // Revision 2 lifts lost mode; after the launcher's own work ends, two syncs run before no
        // local results may remain and the normal screen returns.
        server.setSecurity(device, 2, false, "", "", null);
        waitFor(() -> !controller.get().busy);
        Client.sync(app);
        Client.sync(app);
        assertEquals(0, DeviceSecurity.results(app).length());
        assertFalse(DeviceSecurity.active(app));
        controller.get().render();
        assertTrue(text(controller.get().getWindow().getDecorView()).contains("Иван Петров"));
    }

    @Test public void olderRevisionOrOtherDigestAtTheSameRevisionIsRefused() throws Exception {
        server.setSecurity(device, 5, true, "Утеряно", "", null);
        Client.sync(app);
        // Revision 4 is older than the applied 5, so lost mode must stay on.
        server.setSecurity(device, 4, false, "", "", null);
        Client.sync(app);
        assertTrue(DeviceSecurity.active(app));
        // The same revision 5 with different content is refused as well, and the newest receipt on
        // the server must say failed.
        server.setSecurity(device, 5, false, "", "", null);
        Client.sync(app);
        assertTrue(DeviceSecurity.active(app));
        JSONArray receipts = new JSONArray(device.securityReceipts);
        assertEquals("failed", receipts.getJSONObject(receipts.length() - 1).getString("status"));
    }

    @Test public void freshWipePurgesDocumentsAndAStaleOneIsRefused() throws Exception {
        server.assignDocument(device, "0123456789abcdef01234567", "План", "plan.txt", "text/plain", 1, "план".getBytes(StandardCharsets.UTF_8));
        Client.sync(app);
        DocumentStore.download(app, DocumentStore.documents(app).getJSONObject(0));
        // Sent 600,000 ms (ten minutes) ago, this wipe counts as stale: the document and its
        // cached copy survive, and the wipe's entry, second in the results, is failed.
        server.setSecurity(device, 1, false, "", "", wipe(System.currentTimeMillis() - 600_000L));
        Client.sync(app);
        assertEquals(1, DocumentStore.documents(app).length());
        assertEquals("failed", DeviceSecurity.results(app).getJSONObject(1).getString("status"));
        JSONObject copy = DocumentStore.documents(app).getJSONObject(0);
        assertTrue(DocumentStore.cached(app, copy));
        // Sent one second ago at revision 2, the wipe is fresh: it removes the list and the cached
        // file, and the next sync reports completed.
        server.setSecurity(device, 2, false, "", "", wipe(System.currentTimeMillis() - 1000L));
        Client.sync(app);
        assertEquals(0, DocumentStore.documents(app).length());
        assertFalse(DocumentStore.cached(app, copy));
        Client.sync(app);
        assertEquals("completed", device.securityReceipts.get(device.securityReceipts.size() - 1).getString("status"));
    }

    @Test public void sealedTextOpensOnlyUnchangedAndUnderItsPurpose() throws Exception {
        String sealed = EnterpriseCrypto.seal(app, "evtevex-test", "policy-state", "{\"flags\":{}}");
        assertEquals("{\"flags\":{}}", EnterpriseCrypto.open(app, "evtevex-test", "policy-state", sealed));
        // Opening under a different purpose must throw.
        try { EnterpriseCrypto.open(app, "evtevex-test", "document-assignments", sealed); fail("другое назначение"); } catch (Exception expected) { }
        char[] changed = sealed.toCharArray();
        // Changes the character at index 20 to A, or to B if it already was A, so exactly one
        // character differs.
        changed[20] = changed[20] == 'A' ? 'B' : 'A';
        try { EnterpriseCrypto.open(app, "evtevex-test", "policy-state", new String(changed)); fail("изменённый текст"); } catch (Exception expected) { }
    }
}
