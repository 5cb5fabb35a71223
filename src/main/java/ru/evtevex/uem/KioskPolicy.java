/*
 * Applies the Device Owner lock-task policy for the kiosk. update builds the allow-list: this app,
 * plus every launchable hub app unless DeviceSecurity is active. It also sets lock-task features,
 * managed home and user restrictions, and it acts only while the app is device owner, not paused
 * and holding a stored token. refresh wraps update for receivers and stores an error string
 * instead of throwing. enter applies the policy and then starts lock task from an activity when
 * the device state allows it. status turns the current state into a user-facing line.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class KioskPolicy {

    private KioskPolicy() {}

    static DevicePolicyManager dpm(Context context) {
        return (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Admin component passed to every DevicePolicyManager call that needs one.
     */
    static ComponentName admin(Context context) {
        return new ComponentName(context, AdminReceiver.class);
    }

    static boolean capable(Context context) {
        return dpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * True only when the app is device owner, ExitPolicy is not paused and a non-empty token is
     * stored.
     */
    static boolean active(Context context, JSONObject settings) {
        return capable(context)
                && !ExitPolicy.isPaused(context)
                && !Client.prefs(context).getString("token", "").isEmpty();
    }

    static int mode(Context context) {
        return ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getLockTaskModeState();
    }

    /**
     * Checks run in a fixed order: work profile, then the actual lock-task state, then pause, then
     * readiness; the first match decides the text.
     */
    static String status(Context context, JSONObject settings) {
        if (WorkProfileProvisioning.profileOwner(context)) {
            return "Рабочий профиль · личная часть устройства не управляется EVTEVEX";
        }
        int mode = mode(context);
        if (mode == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            return "Корпоративный киоск активен · Android Lock Task";
        }
        if (mode == ActivityManager.LOCK_TASK_MODE_PINNED) {
            return "Лаунчер закреплён · ограниченный режим Android";
        }
        if (ExitPolicy.isPaused(context)) {
            return "Обслуживание администратора · киоск приостановлен";
        }
        if (active(context, settings)) {
            return "Киоск ещё не активен · откройте раздел «Киоск»";
        }
        if (capable(context)) {
            return "Завершите регистрацию UEM для корпоративного киоска";
        }
        return "Киоск выключен · доступно закрепление Android";
    }

    /**
     * Empty or null names are refused; this app is always allowed, even though it is also a home
     * activity.
     */
    static boolean allowed(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        if (packageName.equals(context.getPackageName())) {
            return true;
        }
        return !blockedPackages(context).contains(packageName);
    }

    /**
     * Starts from three fixed system packages, then adds every package that resolves the settings
     * intent and the default settings resolver.
     */
    static Set<String> blockedPackages(Context context) {
        Set<String> blocked = new HashSet<>();
        blocked.add("android");
        blocked.add("com.android.intentresolver");
        blocked.add("com.android.settings");
        PackageManager pm = context.getPackageManager();
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        for (ResolveInfo info : pm.queryIntentActivities(settingsIntent, 0)) {
            if (info.activityInfo != null) {
                blocked.add(info.activityInfo.packageName);
            }
        }
        ResolveInfo settings =
                pm.resolveActivity(settingsIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (settings != null && settings.activityInfo != null) {
            blocked.add(settings.activityInfo.packageName);
        }
        // Other home screens are blocked; this launcher itself is not.
        for (ResolveInfo home : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            if (home.activityInfo != null
                    && !context.getPackageName().equals(home.activityInfo.packageName)) {
                blocked.add(home.activityInfo.packageName);
            }
        }
        return blocked;
    }

    /**
     * Passes empty settings. Any failure, including a SecurityException from DevicePolicyManager,
     * is stored under kioskError instead of being thrown.
     */
    static void refresh(Context context) {
        try {
            update(context, new JSONObject());
        } catch (Exception exception) {
            Client.prefs(context).edit().putString("kioskError",
                    "Не удалось обновить разрешённые приложения киоска").apply();
        }
    }

    static synchronized void update(Context context, JSONObject settings)
            throws Exception {
        if (!active(context, settings)) return;
        // Applying the policy clears any stored kioskPaused flag.
        Client.prefs(context).edit().remove("kioskPaused").apply();
        Set<String> packages = new LinkedHashSet<>();
        packages.add(context.getPackageName());
        // While DeviceSecurity is active, only this app may run in lock task.
        if (!DeviceSecurity.active(context)) packages.addAll(InstalledApps.packages(context));
        dpm(context).setLockTaskPackages(admin(context),
                packages.toArray(new String[0]));
        if (Build.VERSION.SDK_INT >= 28) {
            // The ternary binds looser than |, so the non-secure branch is HOME | GLOBAL_ACTIONS
            // and the secure branch allows only global actions.
            dpm(context).setLockTaskFeatures(admin(context),
                    DeviceSecurity.active(context)
                            ? DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                            : DevicePolicyManager.LOCK_TASK_FEATURE_HOME
                            | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
        }
        ManagedHome.apply(context);
        // Blocks overlay windows, safe boot and app management by the user, so the kiosk cannot be
        // bypassed through these paths.
        dpm(context).addUserRestriction(admin(context),
                UserManager.DISALLOW_CREATE_WINDOWS);
        dpm(context).addUserRestriction(admin(context),
                UserManager.DISALLOW_SAFE_BOOT);
        dpm(context).addUserRestriction(admin(context),
                UserManager.DISALLOW_APPS_CONTROL);
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 this stops the user from force-stopping this app or clearing its data.
            dpm(context).setUserControlDisabledPackages(admin(context),
                    Collections.singletonList(context.getPackageName()));
        }
        // commit makes the applied flag durable before update returns.
        Client.prefs(context).edit().putBoolean("kioskApplied", true).commit();
    }

    static void enter(Activity activity, JSONObject settings) throws Exception {
        update(activity, settings);
        if (!active(activity, settings)) return;
        // Lock task is not started while the keyguard is shown; a later enter call tries again.
        if (((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE))
                .isKeyguardLocked()) return;
        if (((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) return;
        // isLockTaskPermitted checks the allow-list that update has just set.
        if (!dpm(activity).isLockTaskPermitted(activity.getPackageName())) return;
        activity.startLockTask();
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xff makes byte -1 print as "ff"
     * instead of a sign-extended value.
     */
    static String hex(byte[] input) {
        StringBuilder text = new StringBuilder();
        for (byte value : input) text.append(
                String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }
}
