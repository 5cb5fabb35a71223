/*
 * Determines whether this app manages the device or a work profile, and drives work-profile
 * creation. start() checks a scanned identity, packs its server and token into the admin extras of
 * Android's managed-profile provisioning intent and launches it with request code REQUEST.
 * finishSetup() runs once the app is profile owner. It disables HomeActivity in the profile,
 * enrolls from the pendingServer and pendingToken preferences if no token is stored yet, then
 * names and enables the profile and schedules sync.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.os.UserManager;

import org.json.JSONObject;

final class WorkProfileProvisioning {
    static final int REQUEST = 64;

    /**
     * True only when this app is profile owner and the current user is a managed profile.
     */
    static boolean profileOwner(Context ctx) {
        DevicePolicyManager dpm = KioskPolicy.dpm(ctx);
        return dpm.isProfileOwnerApp(ctx.getPackageName())
            && ((UserManager) ctx.getSystemService(Context.USER_SERVICE)).isManagedProfile();
    }

    static boolean managed(Context ctx) {
        return ManagedHome.owner(ctx) || profileOwner(ctx);
    }

    /**
     * Device owner takes precedence over profile owner.
     */
    static String mode(Context ctx) {
        return ManagedHome.owner(ctx) ? "deviceOwner" : profileOwner(ctx) ? "workProfile" : "unmanaged";
    }

    static void start(Activity activity, JSONObject identity) throws Exception {
        if (managed(activity)) {
            throw new Exception("Это приложение уже управляет устройством или рабочим профилем");
        }
        // A stored token means this instance is already enrolled. The profile gets its own
        // enrollment from the extras built below.
        if (!Client.prefs(activity).getString("token", "").isEmpty()) {
            throw new Exception("Создайте рабочий профиль из незарегистрированного экземпляра Northdesk. Текущая регистрация не переносится автоматически.");
        }
        String server = Client.server(identity.getString("server"), false);
        String token = identity.getString("token");
        // The server, after normalization by Client.server, must use HTTPS, and the token must be
        // 20 to 4096 characters long. For example, a 19-character token is rejected.
        if (!server.startsWith("https://") || token.length() < 20 || token.length() > 4096) {
            throw new Exception("Для рабочего профиля нужен действующий QR HTTPS-сервера");
        }
        if (!KioskPolicy.dpm(activity).isProvisioningAllowed(
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
            throw new Exception("Android не разрешает создать рабочий профиль: возможно, профиль уже существует или устройство управляется другим DPC");
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server", server);
        extras.putString("token", token);
        extras.putString("name", identity.optString("name", "Northdesk"));
        extras.putString("managementMode", "workProfile");
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                KioskPolicy.admin(activity))
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        // If no activity handles the action, startActivityForResult would throw, so this case is
        // reported with its own message first.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new Exception("В прошивке отсутствует мастер создания рабочего профиля");
        }
        activity.startActivityForResult(intent, REQUEST);
    }

    /**
     * Synchronized so calls run one at a time. Enrollment runs before setProfileEnabled, so if it
     * throws the profile stays disabled and the call can be repeated.
     */
    static synchronized void finishSetup(Context ctx) throws Exception {
        if (!profileOwner(ctx)) {
            throw new Exception("Android ещё не назначил Northdesk владельцем рабочего профиля");
        }
        scopeHome(ctx);
        if (Client.prefs(ctx).getString("token", "").isEmpty()) {
            String server = Client.prefs(ctx).getString("pendingServer", "");
            String token = Client.prefs(ctx).getString("pendingToken", "");
            if (server.isEmpty() || token.isEmpty()) {
                throw new Exception("Не получены данные регистрации рабочего профиля");
            }
            Client.enroll(ctx, new JSONObject()
                .put("server", server).put("token", token)
                .put("managementMode", "workProfile"), false);
        }
        DevicePolicyManager dpm = KioskPolicy.dpm(ctx);
        dpm.setProfileName(KioskPolicy.admin(ctx), "Northdesk — рабочий профиль");
        dpm.setProfileEnabled(KioskPolicy.admin(ctx));
        SyncService.schedule(ctx);
    }

    static void scopeHome(Context ctx) {
        if (!profileOwner(ctx)) return;
        // DONT_KILL_APP keeps the running process alive while the component is disabled. The early
        // return limits this to the work profile.
        ctx.getPackageManager().setComponentEnabledSetting(
            new ComponentName(ctx, "ru.evtevex.uem.HomeActivity"),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

    private WorkProfileProvisioning() {}
}
