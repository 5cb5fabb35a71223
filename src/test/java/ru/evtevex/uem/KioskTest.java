/*
 * Tests MainActivity as a kiosk launcher, and KioskActivity's setup screen, on a tall 411×891dp
 * configuration. Without device ownership, the kiosk screen asks for the home role and issues a
 * pinning intent that only works once; with device ownership, the launcher enters lock task mode
 * by itself. The exit dialog, item 7 of the launcher's ••• menu, checks a PIN against a
 * PBKDF2-SHA256 hash that the tests build with hash() and enroll as the exit policy. Wrong PINs
 * are counted and input is blocked on the fifth failure, while the right PIN pauses the kiosk and
 * opens another home screen until the launcher's icon is tapped. The remaining tests cover the
 * menu's screens, device info and stopping a remote session.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "w411dp-h891dp")
public class KioskTest extends UemTestBase {
    DevicePolicyManager dpm() { return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE); }
    ComponentName admin() { return new ComponentName(app, AdminReceiver.class); }
    /**
     * Lock task state from ActivityManager; the tests expect either LOCK_TASK_MODE_NONE or
     * LOCK_TASK_MODE_LOCKED.
     */
    int lockTaskMode() { return ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState(); }

    /** Another home screen on the device, as the firmware's launcher is. */
    void otherHome() {
        // Registers an exported activity with a MAIN filter and the HOME and DEFAULT categories,
        // so a home-screen query finds a launcher other than this app.
        ComponentName launcher3 = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
        activity.packageName = launcher3.getPackageName();
        activity.name = launcher3.getClassName();
        activity.exported = true;
        activity.applicationInfo = new android.content.pm.ApplicationInfo();
        activity.applicationInfo.packageName = launcher3.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher3, home);
    }

    /**
     * Builds the expected hash as PBKDF2 with HMAC-SHA256 over the PIN, with the salt's UTF-8
     * bytes, 10000 iterations and a 256-bit key, hex-encoded by KioskPolicy.hex. The 10000 must
     * equal the pinIterations enrolled in exitPolicyLauncher.
     */
    static String hash(String pin, String salt) throws Exception {
        return KioskPolicy.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded());
    }

    @Test public void pinRequestIsConsumedOnceAndHomeRoleIsAskedWhenNotOwner() throws Exception {
        otherHome();
        // Makes ROLE_HOME available so that the kiosk screen can request it.
        shadowOf((RoleManager) app.getSystemService(Context.ROLE_SERVICE)).addAvailableRole(RoleManager.ROLE_HOME);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertTrue(text(kiosk.getWindow().getDecorView()).contains("Киоск пока не активен"));
        click(kiosk.getWindow().getDecorView(), "Сделать домашним экраном");
        ShadowActivity.IntentForResult role = shadowOf(kiosk).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        // Started for a result with a non-negative request code; a negative code would make it a
        // plain start.
        assertTrue(role.requestCode >= 0);
        click(kiosk.getWindow().getDecorView(), "Закрепить лаунчер");
        Intent pin = shadowOf(kiosk).getNextStartedActivity();
        // The copy is taken before the launcher consumes the original, so consumePinningRequest
        // must report the copy as already used.
        Intent replay = new Intent(pin);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, pin).setup().get();
        // Either the launcher recorded that pinning was requested or lock task is already active;
        // both count as honouring the request.
        assertTrue(launcher.pinningRequested || lockTaskMode() != ActivityManager.LOCK_TASK_MODE_NONE);
        assertFalse(KioskActivity.consumePinningRequest(replay));
    }

    @Test public void deviceOwnerLauncherEntersLockTask() throws Exception {
        shadowOf(dpm()).setDeviceOwner(admin());
        enroll(new JSONObject());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
        assertTrue(dpm().isLockTaskPermitted(app.getPackageName()));
        assertTrue(text(launcher.getWindow().getDecorView()).contains("Корпоративный киоск активен"));
        // No exit policy was enrolled, so any PIN gets the could-not-check-policy message and lock
        // task stays on.
        assertTrue(tryPin(exitDialog(launcher), "1234").startsWith("Не удалось проверить политику выхода"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
    }

    /**
     * Opens the ••• menu and picks item 7; after idle, the latest alert dialog is the PIN dialog.
     */
    AlertDialog exitDialog(MainActivity launcher) {
        click(launcher.getWindow().getDecorView(), "•••");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the PIN into the dialog's first field and reads the status from the third child of
     * that field's parent. The status is cleared first, so the wait ends only on a fresh message
     * other than the checking one, or when the dialog closes on success.
     */
    String tryPin(AlertDialog dialog, String pin) throws InterruptedException {
        EditText input = EnrollmentTest.fields(dialog)[0];
        input.setText(pin);
        TextView status = (TextView) ((android.view.ViewGroup) input.getParent()).getChildAt(2);
        status.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> status.getText().length() > 0 && !status.getText().toString().startsWith("Проверяем") || !dialog.isShowing());
        return status.getText().toString();
    }

    ActivityController<MainActivity> exitPolicyLauncher() throws Exception {
        shadowOf(dpm()).setDeviceOwner(admin());
        String salt = "0123456789abcdef0123";
        // Exit policy for PIN 2468: the salt, its hash from hash() and the same 10000 iterations.
        enroll(new JSONObject().put("exitPolicy", new JSONObject().put("pinSalt", salt).put("pinHash", hash("2468", salt)).put("pinIterations", 10000)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the launcher is no longer busy before the tests open the exit dialog.
        waitFor(() -> !controller.get().busy);
        return controller;
    }

    @Test public void wrongPinIsRefusedAndTheFifthFailureBlocksInput() throws Exception {
        AlertDialog dialog = exitDialog(exitPolicyLauncher().get());
        // The PIN field masks its input as a password.
        assertTrue(EnrollmentTest.fields(dialog)[0].getTransformationMethod() instanceof PasswordTransformationMethod);
        // Four wrong tries each get the plain wrong-password message; the fifth switches to the
        // too-many-attempts message.
        for (int i = 0; i < 4; i++) assertEquals("Неверный пароль", tryPin(dialog, "1357"));
        assertTrue(tryPin(dialog, "1357").startsWith("Слишком много попыток"));
        // Once input is blocked, even the right PIN is refused and lock task stays on.
        assertTrue(tryPin(dialog, "2468").startsWith("Слишком много попыток"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
    }

    @Test public void rightPinPausesTheKioskAndOpensAnotherHomeUntilTheIconIsTapped() throws Exception {
        otherHome();
        ActivityController<MainActivity> controller = exitPolicyLauncher();
        AlertDialog dialog = exitDialog(controller.get());
        String status = tryPin(dialog, "2468");
        // If the dialog stayed open, the assertion prints the status text it showed.
        assertFalse(status, dialog.isShowing());
        assertTrue(ExitPolicy.isPaused(app));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());
        // Pausing leaves lock task and clears every lock task package.
        assertEquals(0, dpm().getLockTaskPackages(admin()).length);
        // The home screen from otherHome is started in place of the kiosk.
        assertEquals("com.example.launcher", shadowOf(controller.get()).getNextStartedActivity().getComponent().getPackageName());
        // A MAIN/LAUNCHER intent to MainActivity, as from tapping the app's icon, must end the
        // pause and lock the screen again.
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertFalse(ExitPolicy.isPaused(app));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
    }

    @Test public void menuOpensEachScreenAndDeviceInfo() throws Exception {
        enroll(new JSONObject());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu positions 2 to 6 open these activities in order; position 0 shows the device info
        // checked below, and position 1 is not tested here.
        Class<?>[] screens = {null, null, WifiActivity.class, KioskActivity.class, LocationActivity.class, MessagesActivity.class, DocumentsActivity.class};
        for (int item = 2; item < screens.length; item++) {
            click(launcher.getWindow().getDecorView(), "•••");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals(screens[item].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        click(launcher.getWindow().getDecorView(), "•••");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String info = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Device info must show the server URL, the device id from the server and the battery
        // line.
        assertTrue(info, info.contains("Сервер: " + server.url) && info.contains("ID: " + server.device().id) && info.contains("батарея"));
    }

    @Test public void remoteSessionIsStoppedFromTheLauncher() throws Exception {
        enroll(new JSONObject());
        // The static session is set directly, so the launcher shows the stop control as soon as it
        // starts.
        RemoteAccess.session = "session-1";
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(launcher.getWindow().getDecorView(), "Остановить сеанс");
        // Stopping clears the current session and removes the remote-control banner.
        assertEquals("", RemoteAccess.current());
        assertFalse(text(launcher.getWindow().getDecorView()).contains("Идёт удалённое управление"));
    }
}
