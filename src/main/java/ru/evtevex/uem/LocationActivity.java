/*
 * Builds the GPS screen in code. Each render() throws away the old view tree and sets a new one,
 * so the text always comes from the tracker's current state. onResume reports the resume to
 * LocationTracker before rendering, and onPause reports the pause. The toggle flips the enabled
 * flag and, when switching on, starts the permission chain. onRequestPermissionsResult either
 * continues that chain or renders again. Back is handled through the dispatcher callback on API
 * 33+ and through onBackPressed before that; both only finish.
 */
package ru.evtevex.uem;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/** The GPS reporting screen: shows the tracker's state and switches reporting on or off. */
public class LocationActivity extends Activity {
    private static final int BG = Color.rgb(8, 23, 46), CARD = Color.rgb(16, 36, 67),
            TEXT = Color.rgb(236, 243, 255), MUTED = Color.rgb(166, 184, 209);

    /**
     * Converts dp to pixels with rounding; at density 3, dp(18) is 54 px.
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
     * setTextSize takes sp by default. The 2 dp of extra line spacing is added to each line.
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

    /**
     * A 1-pixel-wide Space adds vertical spacing only.
     */
    void gap(LinearLayout layout, int value) {
        layout.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * The 48 dp minimum height gives a full-size touch target. The content description repeats the
     * label for accessibility services.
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
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        layout.addView(button, params);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> finish());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationTracker.resumed(this);
        render();
    }

    @Override
    protected void onPause() {
        LocationTracker.paused(this);
        super.onPause();
    }

    /**
     * Called from onResume, the toggle and the permission result. It rebuilds everything and
     * replaces the content view each time.
     */
    void render() {
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        // Pads the scroll view by the system bar insets so the content is not drawn under them.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(28));
        scroll.addView(root);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 lets the title take all the width left over by the back link.
        header.addView(text("Местоположение GPS", 23, TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView back = text("Назад", 13, Color.rgb(142, 186, 255), true);
        back.setPadding(dp(12), dp(15), 0, dp(15));
        back.setFocusable(true);
        back.setOnClickListener(view -> finish());
        header.addView(back);
        root.addView(header);
        gap(root, 12);
        root.addView(text("Координаты передаются организации при синхронизации, только пока передача включена и Android разрешает доступ к местоположению.", 12, MUTED, false));
        gap(root, 15);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(shape(CARD, 16));
        card.addView(text(LocationTracker.summary(this), 16, TEXT, true));
        // The lambda keeps the value from this render. Because the toggle renders again, the next
        // tap sees the new value.
        boolean enabled = LocationTracker.enabled(this);
        button(card, enabled ? "Выключить передачу GPS" : "Включить передачу GPS", () -> {
            LocationTracker.setEnabled(this, !enabled);
            // Permissions are requested only when reporting is switched on.
            if (!enabled) askPermissions();
            render();
        });
        root.addView(card);
    }

    /**
     * Fine location comes first. From API 29 background access is a separate grant that Android
     * offers only once foreground access is granted.
     */
    void askPermissions() {
        // Code 71 asks for fine and coarse together; code 72 asks for background access alone.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 71);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 72);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The tracker is told about every result, denials included.
        LocationTracker.permissionsChanged(this);
        // On API 29+, once fine access is granted under code 71 and reporting is still on,
        // askPermissions() reaches the background branch. Below 29 it requests nothing more.
        if (code == 71 && LocationTracker.enabled(this)
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) askPermissions();
        render();
    }

    @Override
    public void onBackPressed() {
        // Below API 33 this is the back path; from 33 on, the dispatcher callback does the same.
        finish();
    }
}
