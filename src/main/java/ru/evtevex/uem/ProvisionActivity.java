/*
 * Handles device provisioning in one of two ways, chosen by the launch action. For
 * ACTION_GET_PROVISIONING_MODE it returns the chosen management mode and admin extras to the setup
 * flow at once. Otherwise it shows a status line and retry button and runs connect() on a
 * background thread, which finishes setup as profile owner or enrolls and applies settings as
 * device owner. The admin extras bundle is passed to AdminReceiver.save before either path. The
 * busy flag keeps a second attempt from starting, and every UI update is skipped once the activity
 * is finishing.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProvisionActivity extends Activity {
    /**
     * The status and retry views exist only on the connect path; busy is read and written only on
     * the UI thread.
     */
    TextView status;
    Button retry;
    boolean busy;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent launch = getIntent();
        PersistableBundle extras = launch.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // Saved before branching, and called even when the intent carries no extras bundle.
        AdminReceiver.save(this, extras);
        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(launch.getAction())) {
            ArrayList<Integer> allowed = launch.getIntegerArrayListExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
            // Work profile mode is chosen only when the extras say "workProfile"; missing extras
            // or any other value give a fully managed device.
            boolean workProfile = extras != null &&
                    "workProfile".equals(extras.getString("managementMode"));
            int mode = workProfile
                    ? DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE
                    : DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
            // A missing allowed-modes list is treated as no restriction; a list without the chosen
            // mode cancels provisioning.
            if (allowed != null && !allowed.contains(mode)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Intent response = new Intent();
            response.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode);
            if (extras != null) {
                response.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
            }
            setResult(RESULT_OK, response);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, not dp.
        root.setPadding(40, 80, 40, 40);
        status = new TextView(this);
        status.setTextSize(20);
        root.addView(status);
        retry = new Button(this);
        retry.setText("Повторить подключение");
        retry.setOnClickListener(view -> connect());
        root.addView(retry);
        setContentView(root);
        connect();
    }

    void connect() {
        if (busy) return;
        busy = true;
        retry.setEnabled(false);
        status.setText("EVTEVEX UEM\nНастройка корпоративного рабочего места…");
        new Thread(() -> {
            try {
                // When running as profile owner, setup is finished and the main screen opens,
                // skipping enrollment.
                if (WorkProfileProvisioning.profileOwner(this)) {
                    WorkProfileProvisioning.finishSetup(this);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        setResult(RESULT_OK);
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                    return;
                }
                if (!ManagedHome.owner(this)) {
                    throw new Exception("Android ещё не назначил приложение владельцем устройства");
                }
                // Enrollment runs only while no token is stored, and it needs both pending values;
                // if either is empty, the error path below shows the message.
                if (Client.prefs(this).getString("token", "").isEmpty()) {
                    String pendingServer =
                            Client.prefs(this).getString("pendingServer", "");
                    String pendingToken =
                            Client.prefs(this).getString("pendingToken", "");
                    if (pendingServer.isEmpty() || pendingToken.isEmpty()) {
                        throw new Exception("Не получены данные QR. Обратитесь к администратору");
                    }
                    Client.enroll(this, new JSONObject()
                            .put("server", pendingServer)
                            .put("token", pendingToken), false);
                }
                ManagedHome.apply(this);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    retry.setEnabled(true);
                    status.setText("Настройка не завершена: " + error.getMessage() +
                            "\nПроверьте сеть, срок QR и свободные места в лицензии.");
                });
            }
        }).start();
    }
}
