/*
 * Makes the app's HomeActivity the persistent home screen for MAIN/HOME/DEFAULT intents, but only
 * when the app is device owner, ExitPolicy is not paused, and a token is stored.
 */
package ru.evtevex.uem;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class ManagedHome {
    static boolean owner(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(c.getPackageName());
    }

    static void apply(Context c) {
        if (!owner(c) || ExitPolicy.isPaused(c) || Client.prefs(c).getString("token", "").isEmpty()) return;
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName admin = new ComponentName(c, AdminReceiver.class);
        ComponentName home = new ComponentName(c, "ru.evtevex.uem.HomeActivity");
        // The preference is registered under the AdminReceiver component.
        dpm.addPersistentPreferredActivity(admin, filter, home);
        // commit writes synchronously, and the flag is set only after the preferred activity call
        // returns without throwing.
        Client.prefs(c).edit().putBoolean("managedHomeApplied", true).commit();
    }

    private ManagedHome() {}
}
