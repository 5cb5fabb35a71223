/*
 * Builds a screen in code that shows an app catalog fetched from a server and lets the user open,
 * install or update each listed app. While the activity is visible, a main-thread `Runnable` calls
 * `load()` every 7 seconds. `load()` fetches the catalog on a background thread, then posts back
 * to the UI thread to redraw the status line and one card per app through `item()`. The `visible`
 * and `busy` flags are read and written only on the main thread. `busy` stops catalog requests
 * from overlapping, and `visible` stops callbacks that finish after `onPause` from touching the
 * views.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubActivity extends Activity {
    final int NAVY = Color.rgb(14, 30, 51);
    final int INK = Color.rgb(23, 43, 73);
    final int MUTED = Color.rgb(104, 121, 145);
    final int CYAN = Color.rgb(43, 205, 192);
    final int SURFACE = Color.rgb(242, 246, 251);
    /**
     * Bound to the main looper, so `tick` and its rescheduling run on the UI thread, and
     * `onPause`/`onDestroy` can cancel them with `removeCallbacks`.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout list;
    TextView status;
    /**
     * `visible` gates both polling and late UI updates. `busy` is set by `load()` and cleared only
     * inside its posted UI callbacks, so at most one request is in flight.
     */
    boolean visible, busy;

    /**
     * Converts density-independent pixels to whole pixels. For example, 22 at density 2.75 gives
     * 60.5, which `Math.round` turns into 61.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    GradientDrawable shape(int color, int radius) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(color);
        out.setCornerRadius(dp(radius));
        return out;
    }
    TextView text(String value, int size, int color, boolean bold) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(size);
        out.setTextColor(color);
        if (bold) out.setTypeface(null, Typeface.BOLD);
        return out;
    }
    LinearLayout column() {
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(SURFACE);
        // On API 33 and later, back navigation arrives through the dispatcher and is routed to
        // `onBackPressed`, which just finishes the activity.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);

        LinearLayout root = column();
        root.setBackgroundColor(SURFACE);
        // Pads the root by the system window insets so the header and back button are not drawn
        // under the system bars. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            view.setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
            return windowInsets;
        });

        LinearLayout header = column();
        header.setPadding(dp(22), dp(22), dp(22), dp(22));
        header.setBackgroundColor(NAVY);
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(getResources().getIdentifier("evtevex_mark", "drawable", getPackageName()));
        mark.setPadding(dp(5), dp(5), dp(5), dp(5));
        mark.setBackground(shape(Color.WHITE, 10));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        markParams.rightMargin = dp(12);
        brand.addView(mark, markParams);
        brand.addView(text("EVTEVEX / HUB", 12, Color.WHITE, true));
        header.addView(brand);
        TextView title = text("Приложения для работы", 26, Color.WHITE, true);
        title.setPadding(0, dp(20), 0, dp(7));
        header.addView(title);
        header.addView(text("Устанавливайте доступное. Обновляйте нужное.", 13,
                Color.rgb(167, 188, 211), false));
        root.addView(header);

        status = text("Загружаем каталог организации…", 13, MUTED, false);
        status.setPadding(dp(22), dp(18), dp(22), dp(14));
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        list = column();
        list.setPadding(dp(20), 0, dp(20), dp(14));
        scroll.addView(list);
        // A height of 0 with weight 1 makes the scroll area fill whatever space the header, status
        // line and back button leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button back = new Button(this);
        back.setAllCaps(false);
        back.setText("← Вернуться в лаунчер");
        back.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        backParams.setMargins(dp(20), dp(6), dp(20), dp(16));
        root.addView(back, backParams);
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Removing before posting keeps a single polling chain even if `onResume` runs again while
        // a tick is already queued.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
    /**
     * Clearing `visible` first makes any tick or `load()` callback that still runs skip its work.
     */
    @Override protected void onPause() { visible = false; handler.removeCallbacks(tick); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
    @Override public void onBackPressed() { finish(); }

    // Reloads the catalog every 7 seconds while the screen is visible.
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            load();
            // Rescheduling happens right after `load()` starts, not when it finishes. If a request
            // takes longer than 7 seconds, the next tick finds `busy` set and skips.
            handler.postDelayed(this, 7000);
        }
    };

    /**
     * Reads the stored server URL and token on every call, so changed settings apply from the next
     * request. Missing values default to empty strings.
     */
    JSONObject call(String path, JSONObject body) throws Exception {
        return Client.post(Client.server(Client.prefs(this).getString("url", ""), false), path, body,
                Client.prefs(this).getString("token", ""));
    }

    void load() {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                JSONObject reply = call("/api/agent/hub", new JSONObject());
                JSONArray apps = reply.getJSONArray("apps");
                // Runs before any card is built, because `item()` decides between Open and
                // Reinstall with `HubApps.contains`.
                HubApps.mergeServer(this, reply.optJSONArray("installedViaHub"));
                // Background install needs both the managed work profile and the server flag. If
                // the reply lacks `unattendedInstallEnabled`, the value of `installEnabled` is
                // used instead, and that defaults to false. For example, a reply of
                // {"installEnabled":true} on a managed profile gives true.
                boolean managed = WorkProfileProvisioning.managed(this)
                        && reply.optBoolean("unattendedInstallEnabled", reply.optBoolean("installEnabled"));
                boolean userInstall = reply.optBoolean("userInstallEnabled");
                // `busy` is cleared before the visibility check, so a load that ends while paused
                // does not block the next one after resume.
                runOnUiThread(() -> {
                    busy = false;
                    if (!visible) return;
                    list.removeAllViews();
                    // Priority is: empty catalog first, then managed install, then user-confirmed
                    // install, and otherwise browse-only.
                    status.setText(apps.length() == 0
                            ? "Администратор ещё не открыл приложения для вашей организации."
                            : managed
                            ? "Корпоративная установка. Android установит приложение в фоне."
                            : userInstall
                            ? "Установка с вашим подтверждением. На следующем экране Android попросит разрешить источник и подтвердить APK."
                            : "Каталог доступен для просмотра. Для установки обновите сервер HUB или проверьте HTTPS.");
                    // Each entry is rendered on its own. If `item()` throws, for example on a
                    // missing key or a non-numeric `versionCode`, that entry becomes a short
                    // notice and the rest still render.
                    for (int index = 0; index < apps.length(); index++) {
                        try {
                            item(apps.getJSONObject(index), managed, userInstall);
                        } catch (Exception ignored) {
                            TextView broken = text("Для одного приложения недоступны метаданные установки. "
                                    + "Обратитесь к администратору.", 13, MUTED, false);
                            broken.setPadding(0, dp(10), 0, dp(10));
                            list.addView(broken);
                        }
                    }
                });
            } catch (Exception ex) {
                // Any failure in the request or in parsing `apps` leaves the previous cards in
                // place and only replaces the status text.
                runOnUiThread(() -> {
                    busy = false;
                    if (visible) status.setText("HUB недоступен: " + ex.getMessage());
                });
            }
        }).start();
    }

    /**
     * Builds one app card and picks the button's behaviour by comparing the catalog version with
     * the installed one. It throws if `packageName`, `versionCode`, `name` or `version` is
     * missing.
     */
    void item(JSONObject app, boolean managed, boolean userInstall) throws Exception {
        LinearLayout card = column();
        card.setPadding(dp(17), dp(17), dp(17), dp(17));
        GradientDrawable background = shape(Color.WHITE, 18);
        background.setStroke(dp(1), Color.rgb(221, 230, 241));
        card.setBackground(background);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(14);

        String packageName = app.getString("packageName");
        // `versionCode` is expected as a decimal string. For example, "42" gives 42, while "4.2"
        // throws `NumberFormatException`, which `load()` catches.
        long available = Long.parseLong(app.getString("versionCode"));
        // -1 means not installed, so the `installed >= 0` tests below mean present on the device.
        long installed = -1;
        String installedLabel = "Пока не установлено";
        try {
            PackageInfo current = getPackageManager().getPackageInfo(packageName, 0);
            installed = AppInstaller.version(current);
            // If the installed package has no `versionName`, the label shows the numeric version
            // code instead.
            String currentName = current.versionName == null ? Long.toString(installed) : current.versionName;
            installedLabel = "Установлено: " + currentName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        // Uses the installed app's icon, or the system default icon when the package is absent.
        try { icon.setImageDrawable(getPackageManager().getApplicationIcon(packageName)); }
        catch (PackageManager.NameNotFoundException ignored) {
            icon.setImageDrawable(getDrawable(android.R.drawable.sym_def_app_icon));
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        iconParams.rightMargin = dp(12);
        head.addView(icon, iconParams);
        // Weight 1 lets the name take all the width left beside the icon.
        head.addView(text(app.getString("name"), 18, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(head);

        TextView versions = text("Доступно: " + app.getString("version") + " · " + installedLabel + "\n" + packageName,
                12, MUTED, false);
        versions.setPadding(0, dp(12), 0, dp(12));
        card.addView(versions);

        Button action = new Button(this);
        action.setAllCaps(false);
        action.setTextColor(INK);
        action.setBackgroundTintList(ColorStateList.valueOf(CYAN));
        action.setMinHeight(dp(48));
        // Only the pending state that matches the current mode is consulted, so a leftover record
        // from the other mode does not change the button.
        boolean inProgress = managed && AppInstaller.pending(this, packageName);
        boolean pendingUserInstall = !managed && UserInstallActivity.pending(this, packageName);
        // This is null when the package is not installed or has no launchable activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (inProgress) {
            action.setText("Установка в очереди…");
            action.setEnabled(false);
        } else if (installed >= available && (HubApps.contains(this, packageName) || getPackageName().equals(packageName))) {
            action.setText(launch == null ? "Установлено"
                    : installed > available ? "Открыть · более новая версия" : "Открыть");
            action.setEnabled(launch != null);
            action.setOnClickListener(view -> {
                try {
                    startActivity(launch);
                } catch (Exception ignored) {
                    new AlertDialog.Builder(this)
                            .setMessage("Приложение не запускается. Откройте главный экран EVTEVEX и проверьте режим киоска.")
                            .setPositiveButton("Понятно", null).show();
                }
            });
        } else {
            // Installed, but not through HUB: offer a reinstall from the catalog.
            boolean replace = installed >= 0 && !HubApps.contains(this, packageName)
                    && !getPackageName().equals(packageName);
            // The label priority is: continue a pending user install, then reinstall, then update,
            // then first install.
            action.setText(pendingUserInstall ? "Продолжить установку"
                    : replace ? "Переустановить через HUB"
                    : installed >= 0 ? "Обновить" : "Установить");
            // `optString` returns an empty string for missing keys. A source therefore counts as
            // ready only with a 64-character hex SHA-256 plus either a download path or an https
            // URL.
            boolean sourceReady = app.optString("sha256").matches("[a-fA-F0-9]{64}")
                    && (!app.optString("downloadPath").isEmpty() || app.optString("url").startsWith("https://"));
            // A downgrade is never offered. For example, installed 15 against available 14
            // disables the button whatever the mode.
            action.setEnabled((managed || (userInstall && sourceReady)) && installed <= available);
            // This overrides whichever label was chosen above, including "continue installation".
            if (installed > available) {
                action.setText("В HUB доступна более старая версия");
                card.addView(text("Понижение версии запрещено. Попросите администратора загрузить "
                        + "эту или более новую версию APK в HUB.", 12, MUTED, false));
            } else if (replace) {
                card.addView(text("Установлено другим способом. После проверенной переустановки "
                        + "из HUB приложение появится на рабочем экране.", 12, MUTED, false));
            }
            // In user-install mode, a status reported by the install screen takes precedence over
            // the missing-metadata warning.
            if (!managed) {
                String reportedStatus = UserInstallActivity.status(this, packageName);
                if (!reportedStatus.isEmpty()) {
                    TextView state = text(reportedStatus, 12, MUTED, false);
                    state.setPadding(0, 0, 0, dp(9));
                    card.addView(state);
                } else if (!sourceReady) {
                    TextView warning = text("Метаданные APK недоступны. Обновите сервер HUB.", 12, MUTED, false);
                    warning.setPadding(0, 0, 0, dp(9));
                    card.addView(warning);
                }
            }
            action.setOnClickListener(view -> {
                // Passes the whole catalog entry as JSON, plus the reinstall flag, to the
                // confirmation screen and sends no server request.
                if (!managed) {
                    startActivity(new Intent(this, UserInstallActivity.class)
                            .putExtra("app", app.toString()).putExtra("reinstall", replace));
                    return;
                }
                // Disabled for the duration of the request so repeated taps cannot send duplicate
                // requests.
                action.setEnabled(false);
                new Thread(() -> {
                    try {
                        // The reply is not inspected. Success means only that no exception was
                        // thrown.
                        call("/api/agent/apps/" + app.optString("id") + "/request", new JSONObject());
                        Client.sync(this);
                        runOnUiThread(() -> {
                            status.setText("Запрос отправлен. Android выполнит корпоративную установку в фоне.");
                            // Reloads so the card shows the queued state. If a poll is already
                            // running, `busy` makes this call a no-op and the next tick refreshes
                            // instead.
                            load();
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> {
                            // Re-enabled on failure so the user can retry, and the exception
                            // message is shown in the status line.
                            action.setEnabled(true);
                            status.setText(ex.getMessage());
                        });
                    }
                }).start();
            });
        }
        // The button is placed below any notes added in the branches above.
        card.addView(action);
        // Added last, so a malformed entry that throws above leaves no empty card.
        list.addView(card, cardParams);
    }
}
