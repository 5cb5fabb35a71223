/*
 * Drives one launch of the app under Robolectric and reports what its first screen shows. The
 * enrollment is created on the server before the activity exists, so its code and link are printed
 * first. The activity is then built from a launcher intent and taken through its start-up.
 * Afterwards text() walks the window's view tree for the printed text, and the same decor view is
 * measured, laid out and drawn into a PNG at a fixed pixel size.
 */
package ru.evtevex.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.evtevex.stubs.AndroidKeyStoreProvider;
import ru.evtevex.stubs.UemServer;
import ru.evtevex.uem.MainActivity;

/**
 * Starts the app under Robolectric, its host here: starts the stand-in UEM server with one
 * enrollment token and prints its code, launches MainActivity as a tap on the launcher icon does,
 * prints the screen's text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        UemServer server = new UemServer();
        server.trustOnDevice();
        String token = server.addEnrollment(new JSONObject().put("theme", "dark"), "ТСД-01", "Сотрудник");
        System.out.println("== Сервер UEM (стенд): " + server.url + " ==");
        System.out.println("Код регистрации: " + server.code(token));
        System.out.println("Ссылка: " + server.link(token));
        // The action, the category and the new-task flags match what the launcher sends. The class
        // name is resolved against the application context.
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup() runs create, start, resume and makes the window visible, so the decor view
        // already holds the content that onResume set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Экран MainActivity ==");
        System.out.print(text(screen));
        // The qualifier w411dp-h891dp at xxhdpi (density 3) gives 411 × 3 = 1233 and 891 × 3 =
        // 2673 pixels.
        int width = 1233, height = 2673;
        // EXACTLY forces that size whatever size the window was given. Measure has to come before
        // layout, and layout before draw, or the drawn views have no size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Снимок экрана: target/start.png ==");
    }

    /**
     * Depth-first and in view order, one line per non-empty TextView, buttons included. A view
     * that is not VISIBLE hides its whole subtree: a GONE card with two labels adds nothing.
     */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
