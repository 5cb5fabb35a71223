/*
 * Shows the administrator messages screen, built entirely in code and rebuilt from scratch by
 * render(). Each render reads the stored messages from DeviceCommands and adds cards for them. It
 * also adds an optional card for an active sound search and a notice when notifications are off. A
 * static weak reference to the resumed instance lets changed() post a re-render onto the main
 * thread from any caller. The buttons for stopping the ring, marking a message read, allowing
 * notifications and syncing either re-render or show a dialog. onResume sets the reference and
 * onPause clears it, so changed() only redraws a visible screen.
 */
package ru.evtevex.uem;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends Activity {
    /**
     * Points at the instance between onResume and onPause. It is held weakly so that a finished
     * activity can still be collected while changed() has nothing to draw.
     */
    private static WeakReference<MessagesActivity> current = new WeakReference<>(null);
    private static final int BG = Color.rgb(8, 23, 46), CARD = Color.rgb(16, 36, 67),
            TEXT = Color.rgb(236, 243, 255), MUTED = Color.rgb(166, 184, 209),
            BLUE = Color.rgb(76, 141, 255);
    /**
     * Bound to the main looper so that changed() can be called from any thread while render()
     * still touches views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Does nothing when no instance is resumed. The isFinishing check skips an activity that began
     * closing between the post and the run.
     */
    static void changed() {
        MessagesActivity a = current.get();
        if (a != null) a.handler.post(() -> {
            if (!a.isFinishing()) a.render();
        });
    }

    /**
     * Converts dp to pixels using the display density and rounds the result; for example, 16 dp at
     * density 2.75 gives 44 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The plain-number setTextSize is interpreted in sp; the line spacing adds 2 dp of extra
     * height per line.
     */
    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setLineSpacing(dp(2), 1f);
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Adds a fixed vertical spacer that is value dp tall and 1 px wide.
     */
    void gap(LinearLayout layout, int value) {
        layout.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * Builds a styled full-width TextView that acts as a button, with a 48 dp touch minimum and
     * its label reused as the accessibility description.
     */
    void button(LinearLayout layout, String value, Runnable action) {
        TextView button = text(value, 14, TEXT, true);
        button.setPadding(dp(16), dp(14), dp(16), dp(14));
        button.setMinHeight(dp(48));
        button.setGravity(Gravity.CENTER);
        button.setBackground(shape(Color.rgb(31, 62, 105), 12));
        button.setFocusable(true);
        button.setContentDescription(value);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        layout.addView(button, params);
    }

    /**
     * A missing timestamp reads as 0 through optLong, so zero or negative values show a dash
     * instead of the epoch date; other values use the locale's short date and time.
     */
    String date(long value) {
        return value > 0 ? DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(value)) : "—";
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 33 and later the back gesture finishes the screen through this callback; older
        // versions reach onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> finish());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume takes over the reference and redraws, so changes made while the screen was
        // paused show up.
        current = new WeakReference<>(this);
        render();
    }

    @Override
    protected void onPause() {
        // Clears only if the reference still points here, so a newer instance that has already
        // resumed is not detached.
        if (current.get() == this) current.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops re-renders queued by changed() so that none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Replaces the whole view tree on each call, which also resets the scroll to the top. It is
     * called from onResume, changed(), the button actions and the permission result.
     */
    void render() {
        DeviceCommands.channels(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Zero clears every system UI visibility flag set earlier, so the bars fall back to their
        // default appearance over the dark background.
        getWindow().getDecorView().setSystemUiVisibility(0);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        // Pads the scroll view by the system bar insets so content stays clear of them; the insets
        // are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout root = column();
        root.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(root);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all remaining space and pushes the back
        // link to the right edge.
        header.addView(text("Сообщения организации", 23, TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView back = text("Назад", 13, Color.rgb(142, 186, 255), true);
        back.setPadding(dp(12), dp(15), 0, dp(15));
        back.setFocusable(true);
        back.setOnClickListener(view -> finish());
        header.addView(back);
        root.addView(header);
        gap(root, 12);
        root.addView(text("Последние 50 сообщений администратора. Нажмите «Прочитано», чтобы подтвердить получение.", 12, MUTED, false));

        // The ring card appears only while ringing() reports true; stopping re-renders, so the
        // card disappears once the ring has ended.
        if (DeviceCommands.ringing()) {
            gap(root, 12);
            LinearLayout ring = column();
            ring.setPadding(dp(16), dp(16), dp(16), dp(16));
            ring.setBackground(shape(CARD, 16));
            ring.addView(text("Идёт звуковой поиск ТСД", 17, TEXT, true));
            ring.addView(text("Сигнал завершится автоматически не позднее чем через 20 секунд.", 12, MUTED, false));
            button(ring, "Остановить сигнал", () -> {
                DeviceCommands.stopRing(this);
                render();
            });
            root.addView(ring);
        }

        // Shown when the messages channel is reported as not allowed to notify.
        if (!DeviceCommands.notifications(this, DeviceCommands.MESSAGES_CHANNEL)) {
            gap(root, 15);
            LinearLayout notice = column();
            notice.setPadding(dp(16), dp(16), dp(16), dp(16));
            notice.setBackground(shape(CARD, 16));
            notice.addView(text("Уведомления Android отключены", 16, TEXT, true));
            gap(notice, 6);
            notice.addView(text("Сообщения сохраняются здесь. Чтобы получать уведомления и пользоваться звуковым поиском, разрешите уведомления EVTEVEX. Громкость и «Не беспокоить» приложение не меняет.", 12, MUTED, false));
            button(notice, "Разрешить уведомления", this::allowNotifications);
            root.addView(notice);
        }

        JSONArray items = DeviceCommands.messages(this);
        // With an empty array only this placeholder is added, and the loop below runs zero times.
        if (items.length() == 0) {
            gap(root, 25);
            LinearLayout empty = column();
            empty.setPadding(dp(20), dp(22), dp(20), dp(22));
            empty.setBackground(shape(CARD, 18));
            empty.addView(text("Сообщений пока нет", 18, TEXT, true));
            gap(empty, 8);
            empty.addView(text("Здесь появятся сообщения, доставленные из консоли вашей организации при синхронизации.", 13, MUTED, false));
            root.addView(empty);
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries that are not JSON objects are skipped without a gap.
            if (item == null) continue;
            gap(root, 15);
            LinearLayout card = column();
            card.setPadding(dp(17), dp(18), dp(17), dp(18));
            card.setBackground(shape(CARD, 17));
            card.addView(text(item.optString("title"), 18, TEXT, true));
            gap(card, 9);
            TextView body = text(item.optString("message"), 14, TEXT, false);
            // Selectable so the message text can be copied.
            body.setTextIsSelectable(true);
            card.addView(body);
            gap(card, 12);
            card.addView(text("Получено: " + date(item.optLong("receivedAt")), 11, MUTED, false));
            long readAt = item.optLong("readAt");
            // A positive readAt marks the message as read; a missing field reads as 0 and shows
            // the button instead.
            if (readAt > 0) {
                gap(card, 5);
                card.addView(text("Прочитано: " + date(readAt), 11, Color.rgb(142, 186, 255), false));
            } else {
                // The id is captured at render time. On success the re-render replaces the button
                // with the read time, and on failure the exception message appears in a dialog.
                String id = item.optString("id");
                button(card, "Прочитано", () -> {
                    try {
                        DeviceCommands.markRead(this, id);
                        render();
                    } catch (Exception error) {
                        new AlertDialog.Builder(this)
                                .setTitle("EVTEVEX")
                                .setMessage(error.getMessage())
                                .setPositiveButton("Понятно", null)
                                .show();
                    }
                });
            }
            root.addView(card);
        }

        gap(root, 20);
        // Only queues the sync and explains the delay; the list is not redrawn here.
        button(root, "Синхронизировать сообщения", () -> {
            SyncService.runSoon(this);
            new AlertDialog.Builder(this)
                    .setTitle("Синхронизация")
                    .setMessage("Запрос поставлен в очередь Android. Доставка зависит от сети и фоновых ограничений системы.")
                    .setPositiveButton("Понятно", null)
                    .show();
        });
    }

    /**
     * On API 33 and later, without the runtime permission, it asks for it first and stops there.
     * Under lock task it only explains. Otherwise it opens the app's notification settings, falls
     * back to the app details page, and silently gives up if both launches throw.
     */
    void allowNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 91);
            return;
        }
        // Any active lock task mode blocks opening system settings, so only an explanation is shown.
        if (KioskPolicy.mode(this) != ActivityManager.LOCK_TASK_MODE_NONE) {
            new AlertDialog.Builder(this).setTitle("Уведомления")
                    .setMessage("Системные настройки закрыты киоском. Администратор может открыть обслуживание по PIN и разрешить уведомления EVTEVEX в Android.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        try {
            // A missing settings screen surfaces as a RuntimeException such as
            // ActivityNotFoundException, which triggers the fallback.
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (RuntimeException ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignoredAgain) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Re-renders whether the permission was granted or not, so the notice matches the new
        // state. A failure to queue the sync is swallowed.
        if (code == 91) {
            render();
            try {
                SyncService.runSoon(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Handles back on versions without the dispatcher callback registered in onCreate.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
