/*
 * Tracks status broadcasts for a user-confirmed package install and moves the attempt record saved
 * by UserInstallActivity to its next state. A broadcast counts only if its package, attempt and
 * session extras match the saved record and that record is not already final. Otherwise it is
 * ignored. A pending-confirmation status stores Android's confirmation intent in
 * UserInstallActivity.CONFIRM. Success marks the app and refreshes policy and sync. Any other
 * status abandons the session and saves a failure message.
 */
package ru.evtevex.uem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

public class UserInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String pkg = intent.getStringExtra("package");
        String attempt = intent.getStringExtra("attempt");
        // Both extras are needed to find and match the saved record, so a broadcast without them
        // cannot be tied to an attempt.
        if (pkg == null || attempt == null) return;
        JSONObject saved = UserInstallActivity.saved(ctx, pkg);
        // The "session" extra defaults to -2 and the saved value to -1, so a broadcast with no
        // session extra never matches. EXTRA_SESSION_ID defaults to the saved id, so it is checked
        // only when present. Late or repeated broadcasts cannot overwrite a final state.
        if (!attempt.equals(saved.optString("attempt"))
                || intent.getIntExtra("session", -2) != saved.optInt("session", -1)
                || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, saved.optInt("session", -1))
                    != saved.optInt("session", -1)
                || "success".equals(saved.optString("state"))
                || "failed".equals(saved.optString("state"))) return;
        // A missing status is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String message;
            if (confirm != null) {
                // A copy of the confirmation intent is kept per package and replaces any earlier
                // one.
                UserInstallActivity.CONFIRM.put(pkg, new Intent(confirm));
                message = "Android ожидает вашего подтверждения установки.";
            } else {
                message = "Подтверждение Android недоступно. Вернитесь в HUB и повторите подготовку.";
            }
            UserInstallActivity.update(ctx, pkg, attempt, "confirmation", message);
            return;
        }
        // Every final status clears the stored confirmation, so it cannot be launched for a
        // finished attempt.
        UserInstallActivity.CONFIRM.remove(pkg);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            HubApps.mark(ctx, pkg);
            KioskPolicy.refresh(ctx);
            UserInstallActivity.update(ctx, pkg, attempt, "success",
                "Приложение установлено. Можно вернуться в HUB.");
            SyncService.runSoon(ctx);
            return;
        }
        String message;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                message = "Недостаточно свободного места для установки.";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                message = "Установка запрещена ограничениями Android. Проверьте разрешение источника или обратитесь к администратору.";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                message = "Установка отменена пользователем или Android. Можно повторить.";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                message = "APK несовместим с этой версией Android или устройством.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                message = "Android обнаружил конфликт пакета или подписи. Обратитесь к администратору.";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                message = "Android отклонил APK как некорректный. Обновите каталог HUB.";
                break;
            default:
                message = "Android не выполнил установку (код " + status + "). Можно повторить.";
                break;
        }
        // Abandoning can throw, for example if the session is gone. The error is swallowed so the
        // failed state is still saved.
        try {
            ctx.getPackageManager().getPackageInstaller()
                .abandonSession(saved.optInt("session", -1));
        } catch (Exception ignored) {}
        UserInstallActivity.update(ctx, pkg, attempt, "failed", message);
    }
}
