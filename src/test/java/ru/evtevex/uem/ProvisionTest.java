/*
 * Covers the provisioning entry points: the provisioning-mode query answered by ProvisionActivity,
 * the policy-compliance step that enrolls as device owner, the launcher's confirmation dialog that
 * starts the system work-profile wizard, and the receiver's profile-provisioning-complete
 * callback. Admin extras built by extras() carry server, token, name and an optional
 * managementMode through each step. Results are read back from the activity result, Client.prefs
 * and the shadow package manager.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evtevex.stubs.DevicePolicyShadow;

public class ProvisionTest extends UemTestBase {
    /**
     * Builds the admin extras bundle with a fixed device name; a null mode leaves managementMode
     * out altogether.
     */
    PersistableBundle extras(String server, String token, String mode) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server", server);
        extras.putString("token", token);
        extras.putString("name", "ТСД-11");
        if (mode != null) extras.putString("managementMode", mode);
        return extras;
    }

    /**
     * Runs only create() on ProvisionActivity with a mode query built from the allowed modes, and
     * returns -1 when the result is not RESULT_OK, -2 when an OK result has no mode extra, and
     * otherwise the chosen mode.
     */
    int modeFor(PersistableBundle extras, Integer... allowed) {
        Intent query = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, new ArrayList<>(Arrays.asList(allowed)));
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class, query).create().get();
        if (shadowOf(activity).getResultCode() != Activity.RESULT_OK) return -1;
        return shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -2);
    }

    @Test public void provisioningModeFollowsTheAdminExtras() {
        int fully = DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, profile = DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE;
        // With both modes allowed, workProfile selects the managed profile and a missing mode
        // selects fully managed; a workProfile request when only fully managed is allowed must be
        // refused, giving -1.
        assertEquals(profile, modeFor(extras("https://uem.example", "t".repeat(24), "workProfile"), fully, profile));
        assertEquals(fully, modeFor(extras("https://uem.example", "t".repeat(24), null), fully, profile));
        assertEquals(-1, modeFor(extras("https://uem.example", "t".repeat(24), "workProfile"), fully));
    }

    @Test public void policyComplianceEnrollsAsDeviceOwnerAndSetsTheManagedHome() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The app is already device owner when the compliance screen starts.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        String token = server.addEnrollment(new JSONObject(), "ТСД-11", "Склад");
        Intent compliance = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras(server.url, token, null));
        ActivityController<ProvisionActivity> controller = Robolectric.buildActivity(ProvisionActivity.class, compliance).setup();
        // The activity finishes itself later, so waitFor pumps the main looper until it is
        // finishing before the result is read.
        waitFor(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(server.device().token, Client.prefs(app).getString("token", ""));
        // The pending token must be cleared once the enrolled token is stored.
        assertEquals("", Client.prefs(app).getString("pendingToken", ""));
        java.util.List<android.content.IntentFilter> filters = new ArrayList<>();
        java.util.List<ComponentName> homes = new ArrayList<>();
        // The persistent preferred activities for the app's package must include a HOME filter
        // that resolves to HomeActivity.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName());
        assertEquals("ru.evtevex.uem.HomeActivity", homes.get(0).getClassName());
        assertEquals(true, filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test @Config(shadows = DevicePolicyShadow.class) public void confirmationStartsTheWorkProfileWizardWithTheCode() throws Exception {
        // Registers a system wizard activity that answers ACTION_PROVISION_MANAGED_PROFILE in the
        // default category, so the launcher's intent has an activity to resolve to.
        ComponentName wizard = new ComponentName("com.android.managedprovisioning", "com.android.managedprovisioning.Provision");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wizard);
        android.content.IntentFilter provision = new android.content.IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        provision.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wizard, provision);
        String token = server.addEnrollment(new JSONObject(), "ТСД-12", "Офис");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Feeds the parsed enrollment code into the confirmation dialog and presses its neutral
        // button, the choice this test expects to lead to the work-profile wizard.
        launcher.confirm(Client.parseCode(server.code(token)));
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The wizard is started for result, and its admin extras must carry the enrollment token
        // and managementMode workProfile.
        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.getAction());
        PersistableBundle extras = started.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(token, extras.getString("token"));
        assertEquals("workProfile", extras.getString("managementMode"));
    }

    @Test public void workProfileCompletionKeepsTheExtrasAndOpensTheLauncher() {
        Intent done = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras("https://uem.example", "w".repeat(24), "workProfile"));
        // Completion must copy server, token and name into the pending keys of Client.prefs and
        // then start MainActivity.
        new AdminReceiver().onProfileProvisioningComplete(app, done);
        assertEquals("https://uem.example", Client.prefs(app).getString("pendingServer", ""));
        assertEquals("w".repeat(24), Client.prefs(app).getString("pendingToken", ""));
        assertEquals("ТСД-11", Client.prefs(app).getString("pendingName", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
