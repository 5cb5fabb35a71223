/*
 * Shows a screen that reports the Android lock-task state, whether the app is Device Owner and
 * whether it is the default home app, and offers buttons to pin the launcher, ask for the home
 * role or open security settings. onCreate builds the whole view tree in code, with tighter sizes
 * on compact screens, and refresh() then sets texts, visibility and enabled state from
 * ManagedHome.owner, the lock-task mode and the stored "token". While the activity is resumed, a
 * main-thread Runnable re-runs refresh every 1.5 s, and onPause and onDestroy remove it. A pin
 * request is guarded by a one-time hex nonce kept in static fields: requestPin stores it with a
 * 30-second deadline and sends it in an extra to MainActivity, and consumePinningRequest accepts
 * it once.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.security.SecureRandom;
import java.util.Locale;

public class KioskActivity extends Activity {
    /**
     * Palette shared by the header, cards and buttons; NAVY also colors the status bar and SURFACE
     * the navigation bar.
     */
    final int NAVY = Color.rgb(14, 30, 51);
    final int INK = Color.rgb(23, 43, 73);
    final int MUTED = Color.rgb(104, 121, 145);
    final int CYAN = Color.rgb(43, 205, 192);
    final int SURFACE = Color.rgb(242, 246, 251);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 1500 ms on the main looper only while visible is true; onPause
     * clears visible and removes pending posts, so the loop stops when the screen leaves the
     * foreground.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A post that was already queued when the activity paused returns here without
            // rescheduling, which ends the chain.
            if (!visible) return;
            refresh();
            handler.postDelayed(this, 1500);
        }
    };
    /**
     * Created in onCreate; refresh checks actual for null, so a call before the layout exists does
     * nothing.
     */
    TextView actual, detail, owner, homeStatus;
    Button pin, home, settings;
    /**
     * visible is true only between onResume and onPause; compact is decided once in onCreate.
     */
    boolean visible, compact;

    /**
     * Converts dp to pixels by display density, rounded; for example 12 dp at density 2.75 gives
     * 33 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * The corner radius is given in dp and converted here.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * The size goes to setTextSize without a unit, so it is read as scaled pixels.
     */
    TextView text(String value, int size, int color, boolean bold) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        if (bold) item.setTypeface(null, Typeface.BOLD);
        return item;
    }

    /**
     * Adds vertical spacing as a 1 px wide Space whose height is given in dp.
     */
    void gap(LinearLayout parent, int height) {
        parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Keeps the title in its given case and runs the action on each click.
     */
    Button button(String title, final Runnable action) {
        Button item = new Button(this);
        item.setAllCaps(false);
        item.setText(title);
        item.setTextColor(INK);
        item.setMinHeight(dp(50));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Returns LOCK_TASK_MODE_NONE, LOCK_TASK_MODE_PINNED or LOCK_TASK_MODE_LOCKED, which every
     * method below compares against.
     */
    static int mode(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getLockTaskModeState();
    }

    private static final String EXTRA_PIN = "ru.evtevex.uem.INTERNAL_PIN_REQUEST";
    // One-time nonce, valid for 30 s, passed to MainActivity with a pin request.
    private static String pinNonce;
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting during sleep and ignores
     * wall-clock changes.
     */
    private static long pinUntil;

    /**
     * Returns true only once per nonce. A null intent, no stored nonce, a passed deadline, or a
     * missing or different extra gives false and leaves the stored nonce as it is. A match clears
     * both fields and strips the extra, so a redelivered intent returns false. Synchronized on the
     * class, the same lock that requestPin uses when writing the nonce.
     */
    static synchronized boolean consumePinningRequest(Intent intent) {
        if (intent == null || pinNonce == null || SystemClock.elapsedRealtime() > pinUntil) return false;
        String value = intent.getStringExtra(EXTRA_PIN);
        if (!pinNonce.equals(value)) return false;
        pinNonce = null;
        pinUntil = 0L;
        intent.removeExtra(EXTRA_PIN);
        return true;
    }

    /**
     * Acts only when no lock task is active; otherwise it just refreshes the labels. A Device
     * Owner without a stored token gets a message and no request.
     */
    private void requestPin() {
        if (mode(this) != ActivityManager.LOCK_TASK_MODE_NONE) { refresh(); return; }
        if (ManagedHome.owner(this) && Client.prefs(this).getString("token", "").isEmpty()) {
            detail.setText("Сначала завершите регистрацию UEM по системному QR.");
            return;
        }
        // Clears ExitPolicy's paused state first, so the maintenance texts in refresh no longer
        // apply once pinning starts.
        ExitPolicy.clearPause(this);
        // The 24 random bytes become 48 lowercase hex characters; item & 255 turns a negative byte
        // such as -1 into 255, so it prints "ff" instead of a sign-extended value.
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        StringBuilder value = new StringBuilder();
        for (byte item : random) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        // Nonce and deadline are written together under the class lock, so consumePinningRequest
        // never pairs a new nonce with an old deadline.
        synchronized (KioskActivity.class) {
            pinNonce = value.toString();
            pinUntil = SystemClock.elapsedRealtime() + 30000L;
        }
        // CLEAR_TOP with SINGLE_TOP: if MainActivity is already in the task, activities above it
        // are closed and the existing instance receives this intent instead of a new one being
        // created.
        Intent internal = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_PIN, value.toString());
        try {
            startActivity(internal);
            // Finishing after the start keeps this screen from staying on top of the launcher.
            finish();
        } catch (Exception ignored) {
            // If the launch throws, the nonce is dropped at once so it cannot be accepted later.
            synchronized (KioskActivity.class) { pinNonce = null; pinUntil = 0L; }
            detail.setText("Android не смог открыть лаунчер. Вернитесь на главный экран EVTEVEX и повторите.");
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Configuration config = getResources().getConfiguration();
        // Compact when the model name contains "US20", the smallest width is at most 360 dp, or
        // the height is at most 600 dp; for example a 360×640 dp screen is compact, a 393×780 dp
        // one is not.
        compact = Build.MODEL.toUpperCase(Locale.ROOT).contains("US20")
                || config.smallestScreenWidthDp <= 360 || config.screenHeightDp <= 600;
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(SURFACE);
        // On API 33 and later the back callback is registered explicitly and routed to
        // onBackPressed, which finishes the screen.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> onBackPressed());
        }

        LinearLayout root = column();
        root.setBackgroundColor(SURFACE);
        // Pads the root by the system window insets so the header and exit button stay clear of
        // the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = column();
        int pad = compact ? 12 : 22;
        header.setPadding(dp(pad), dp(pad), dp(pad), dp(pad));
        header.setBackgroundColor(NAVY);
        LinearLayout mark = new LinearLayout(this);
        mark.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("evtevex_mark", "drawable", getPackageName()));
        logo.setPadding(dp(4), dp(4), dp(4), dp(4));
        logo.setBackground(shape(Color.WHITE, 9));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(compact ? 34 : 38), dp(compact ? 34 : 38));
        logoParams.rightMargin = dp(12);
        mark.addView(logo, logoParams);
        // Compact screens put a two-line brand next to the logo, taking the remaining width
        // through weight 1; larger screens use one label plus a big title below.
        if (compact) {
            LinearLayout brand = column();
            brand.addView(text("Киоск", 20, Color.WHITE, true));
            brand.addView(text("EVTEVEX WORKSPACE", 9, Color.rgb(162, 190, 212), true));
            mark.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            mark.addView(text("EVTEVEX / КИОСК", 12, Color.WHITE, true));
        }
        header.addView(mark);
        if (!compact) {
            gap(header, 18);
            header.addView(text("Режим рабочего устройства", 25, Color.WHITE, true));
        }
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        int inset = compact ? 12 : 20;
        content.setPadding(dp(inset), dp(inset), dp(inset), dp(16));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll area fill the space between the header and the
        // exit button.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout card = column();
        int cardPad = compact ? 12 : 18;
        card.setPadding(dp(cardPad), dp(cardPad), dp(cardPad), dp(cardPad));
        card.setBackground(shape(Color.WHITE, 16));
        card.addView(text("СОСТОЯНИЕ ANDROID", 9, MUTED, true));
        gap(card, compact ? 6 : 10);
        actual = text("Проверяем режим…", compact ? 18 : 20, INK, true);
        card.addView(actual);
        gap(card, compact ? 5 : 10);
        // These three start empty; refresh fills them on its first run.
        owner = text("", compact ? 11 : 12, MUTED, false);
        card.addView(owner);
        homeStatus = text("", compact ? 11 : 12, MUTED, false);
        card.addView(homeStatus);
        detail = text("", compact ? 12 : 13, MUTED, false);
        // detail goes inside the card on regular screens and below the buttons on compact ones, so
        // it is added exactly once either way.
        if (!compact) { gap(card, 10); card.addView(detail); }
        content.addView(card);

        gap(content, compact ? 10 : 16);
        pin = button("Закрепить лаунчер", this::requestPin);
        pin.setMinHeight(dp(52));
        pin.setBackgroundTintList(ColorStateList.valueOf(CYAN));
        content.addView(pin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gap(content, 6);
        home = button("Сделать домашним экраном", this::requestHome);
        content.addView(home, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gap(content, 6);
        settings = button("Настройки закрепления Android", this::prepareSettings);
        content.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gap(content, compact ? 10 : 16);
        if (compact) { content.addView(detail); gap(content, 10); }
        content.addView(text("Сначала подключите Wi-Fi и установите приложения. "
                        + "PINNED ограничивает запуск других приложений и системных панелей. После системного выхода или перезагрузки "
                        + "закрепление нужно включать заново.", 12, MUTED, false));

        gap(content, compact ? 12 : 20);
        LinearLayout future = column();
        future.setPadding(dp(cardPad), dp(cardPad), dp(cardPad), dp(cardPad));
        future.setBackground(shape(Color.WHITE, 16));
        future.addView(text("Полный корпоративный киоск", compact ? 16 : 17, INK, true));
        gap(future, 8);
        future.addView(text("Для блокировки системного выхода и работы с несколькими приложениями нужен Device Owner. "
                + "Администратор выполняет регистрацию по корпоративному QR на начальном экране Android.", 12, MUTED, false));
        gap(future, 8);
        future.addView(text("Выбор домашнего экрана и установка APK не назначают Device Owner. Этот экран не сбрасывает устройство и не меняет его владельца.", 12, MUTED, false));
        content.addView(future);

        // Added to root, outside the scroll view, so the exit button stays visible however long
        // the content is.
        Button exit = button("← Вернуться в лаунчер", this::finish);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exitParams.setMargins(dp(inset), dp(4), dp(inset), dp(compact ? 8 : 14));
        root.addView(exit, exitParams);

        setContentView(root);
        // A first refresh fills the labels before onResume starts the tick loop.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Removing before posting keeps at most one chain of ticks queued.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        visible = false;
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any remaining posts on this handler so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { finish(); }

    /**
     * Recomputes every label and button state from the current owner, lock-task and home-role
     * values; called on start, by the tick, and by handlers whose preconditions no longer hold.
     */
    void refresh() {
        if (actual == null) return;
        boolean isOwner = ManagedHome.owner(this);
        int state = mode(this);
        owner.setText(isOwner ? "Device Owner: EVTEVEX" : "Device Owner: не назначен");
        boolean home = isDefaultHome(this);
        homeStatus.setText(home ? "Домашний экран: EVTEVEX" : "Домашний экран: другой / не выбран");
        // The home button is hidden for a Device Owner and enabled only with no lock task and when
        // the app is not yet the home app.
        this.home.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        this.home.setEnabled(!isOwner && state == ActivityManager.LOCK_TASK_MODE_NONE && !home);
        this.home.setText(home ? "EVTEVEX — домашний экран" : "Сделать домашним экраном");
        // LOCKED and PINNED each get fixed texts; with no lock task, the paused state from
        // ExitPolicy takes precedence over the owner and non-owner texts.
        if (state == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            actual.setText("Корпоративный киоск активен");
            detail.setText("Android подтвердил LOCKED. Применяются разрешённые приложения и ограничения корпоративного управления.");
        } else if (state == ActivityManager.LOCK_TASK_MODE_PINNED) {
            actual.setText("Лаунчер закреплён");
            detail.setText("Android подтвердил PINNED. Это закрепление одного приложения: пользователь может выйти системным жестом, который Android показал при включении. Другие приложения и системные панели могут быть недоступны. Полная блокировка выхода требует Device Owner.");
        } else {
            actual.setText(ExitPolicy.isPaused(this) ? "Обслуживание администратора" : "Киоск пока не активен");
            detail.setText(ExitPolicy.isPaused(this)
                    ? "Выход подтверждён администратором. Нажмите «Включить корпоративный киоск» или откройте EVTEVEX значком приложения, чтобы вернуться к работе."
                    : isOwner
                    ? "EVTEVEX является Device Owner. После регистрации вернитесь в лаунчер: он применит корпоративный режим. Если LOCKED не включается, обратитесь к администратору."
                    : "Можно закрепить лаунчер с подтверждением Android. Системный выход из закрепления остаётся доступен. Это не полноценный корпоративный киоск.");
        }
        pin.setVisibility(View.VISIBLE);
        // Enabled only with no lock task, and for a Device Owner only when a non-empty token is
        // stored; for example an owner without a token sees a disabled button, matching the guard
        // in requestPin.
        pin.setEnabled(state == ActivityManager.LOCK_TASK_MODE_NONE && (!isOwner || !Client.prefs(this).getString("token", "").isEmpty()));
        pin.setText(state == ActivityManager.LOCK_TASK_MODE_PINNED ? "Закрепление уже активно"
                : state == ActivityManager.LOCK_TASK_MODE_LOCKED ? "Корпоративный киоск активен"
                : isOwner ? "Включить корпоративный киоск" : "Закрепить лаунчер");
        // The settings shortcut is offered only to non-owners with no lock task active.
        settings.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        settings.setEnabled(!isOwner && state == ActivityManager.LOCK_TASK_MODE_NONE);
    }

    void prepareSettings() {
        // Checks the state again at click time because the button state can be up to 1.5 s old.
        if (ManagedHome.owner(this) || mode(this) != ActivityManager.LOCK_TASK_MODE_NONE) { refresh(); return; }
        new AlertDialog.Builder(this)
                .setTitle("Закрепление экрана Android")
                .setMessage("Если Android не предлагает закрепить экран, включите «Закрепление приложения» / «Закрепление экрана» в настройках безопасности. Название зависит от прошивки. Затем вернитесь в EVTEVEX и нажмите «Закрепить лаунчер». Это не назначает Device Owner.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Открыть настройки безопасности", (d, w) -> {
                    // Checked once more because the state can change while the dialog is open.
                    if (!ManagedHome.owner(this) && mode(this) == ActivityManager.LOCK_TASK_MODE_NONE) {
                        try {
                            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                        } catch (Exception exc) {
                            new AlertDialog.Builder(this).setMessage("Настройки безопасности недоступны в этой прошивке. Обратитесь к администратору устройства.").setPositiveButton("Понятно", null).show();
                        }
                    }
                })
                .show();
    }

    /**
     * True if the app holds ROLE_HOME on API 29 or later; otherwise compares this package with the
     * package of the activity that resolves the default MAIN/HOME intent. Any exception gives
     * false.
     */
    static boolean isDefaultHome(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager roles = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME) && roles.isRoleHeld(RoleManager.ROLE_HOME)) return true;
            }
            ResolveInfo info = context.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
        } catch (Exception ignored) {
            return false;
        }
    }

    void requestHome() {
        // Does nothing but refresh when the app is owner, a lock task is active or it is already
        // the home app.
        if (ManagedHome.owner(this) || mode(this) != ActivityManager.LOCK_TASK_MODE_NONE || isDefaultHome(this)) { refresh(); return; }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                RoleManager roles = (RoleManager) getSystemService(Context.ROLE_SERVICE);
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    // The role request covers the change, so home settings are not opened as well.
                    // It is started for a result, because Android cancels a role request that has
                    // no calling package.
                    startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), 0);
                    return;
                }
            }
            // Below API 29, or when the home role is not available, the system home-settings
            // screen is opened instead.
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Exception ignored) {
            // If the role request or settings launch throws, home settings are tried once more,
            // and a dialog is shown only if that also fails.
            try {
                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            } catch (Exception inner) {
                new AlertDialog.Builder(this)
                        .setMessage("Выбор домашнего экрана недоступен в этой прошивке. Обратитесь к администратору.")
                        .setPositiveButton("Понятно", null).show();
            }
        }
    }
}
