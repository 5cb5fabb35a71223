/*
 * Handles the PackageInstaller status broadcast for one install command. On success it records
 * hub-sourced packages and refreshes the kiosk; otherwise it abandons the stored install session.
 * Both paths end in AppInstaller.result with the command id.
 */
package ru.evtevex.uem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

public class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        // Command ids must be exactly 24 lowercase hex characters; anything else is ignored before
        // it is used to build a preference key.
        if (command == null || !command.matches("[a-f0-9]{24}")) return;
        // A missing status defaults to failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            String ok = "APK установлен";
            // The payload comes from the command record stored under AppInstaller.key. A missing
            // or malformed record keeps the generic success text and skips marking.
            try { JSONObject value = new JSONObject(Client.prefs(context).getString(AppInstaller.key(command), "{}"));
                JSONObject payload = value.getJSONObject("payload");
                // Only installs whose payload installSource is "hub" are added to HubApps.
                if ("hub".equals(payload.optString("installSource")))
                    HubApps.mark(context, payload.optString("packageName"));
                ok = "Установлено / обновлено: " + payload.optString("packageName") + " " + payload.optString("version");
            } catch (Exception ignored) {}
            // The kiosk is refreshed before the result is reported, so the new app can join the
            // lock-task allow-list.
            KioskPolicy.refresh(context); AppInstaller.result(context, command, true, ok);
            return;
        }
        String message;
        // A pending user confirmation is treated as a failure, and the message tells the user the
        // dialog is not confirmed automatically.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            message = "Android запросил подтверждение установки. Проверьте Device Owner и ограничения прошивки; диалог автоматически не подтверждается.";
        else message = "Android отклонил APK (код " + status + "): "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Abandons the session id stored in the record, whose default of -1 means none. Errors are
        // swallowed so the failure is still reported.
        try { int session = new JSONObject(Client.prefs(context).getString(AppInstaller.key(command), "{}"))
                .optInt("session", -1); if (session >= 0) context.getPackageManager().getPackageInstaller()
                        .abandonSession(session); } catch (Exception ignored) {}
        AppInstaller.result(context, command, false, message);
    }
}
