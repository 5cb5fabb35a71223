/*
 * Shared base for the Robolectric tests. Before each test it installs the keystore provider, takes
 * the application, starts the test server and makes the device trust it; after each test it closes
 * the server. The helpers enroll through the app's own enrollment code, collect or find text in
 * view trees, click by label, pump the main looper, poll for conditions and build JobParameters by
 * reflection.
 */
package ru.evtevex.uem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.evtevex.stubs.AndroidKeyStoreProvider;
import ru.evtevex.stubs.UemServer;

/** Starts the stand-in server and the device keystore for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class UemTestBase {
    protected UemServer server;
    protected Application app;

    @Before public void startHost() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        server = new UemServer();
        // Device trust is set up right after the server starts and before any test body talks to
        // it.
        server.trustOnDevice();
    }

    @After public void stopHost() { server.close(); }

    /** Enrolls through Client.enroll, as the confirmation's "Подключить" does. */
    protected UemServer.Device enroll(JSONObject launcher) throws Exception {
        // Creates an enrollment with the given launcher config, turns it into a code and parses it
        // back, so enrollment follows the same route as a scanned code; the final false is passed
        // as given.
        Client.enroll(app, Client.parseCode(server.code(server.addEnrollment(launcher, "ТСД-01", "Иван Петров"))), false);
        return server.device();
    }

    /** A server command payload that expires in ten minutes. */
    protected static JSONObject expiring() throws Exception { return new JSONObject().put("expiresAt", System.currentTimeMillis() + 600_000L); }

    /**
     * Depth-first, appends each TextView's text followed by a newline, in child order; views that
     * are neither contribute nothing.
     */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Returns the first TextView, depth-first, whose whole text equals the label exactly, or null
     * if there is none.
     */
    protected static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static void click(View root, String text) {
        View view = find(root, text);
        // On a miss the error lists all visible text, to show what was on screen.
        if (view == null) throw new AssertionError("Нет «" + text + "» на экране:\n" + text(root));
        view.performClick();
        // Idles so that work the click posted to the main looper runs before the caller asserts.
        idle();
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for work that app threads post back. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 750 rounds of idle plus a 20 ms sleep, about 15 s, then one final idle and check
        // before failing.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("не дождались");
    }

    /** The JobParameters that JobScheduler hands a job service (its constructor is hidden). */
    protected static JobParameters job(int id, PersistableBundle extras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (c.getParameterCount() > 3 && (widest == null || c.getParameterCount() > widest.getParameterCount())) widest = c;
        Object[] args = new Object[widest.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = widest.getParameterTypes()[i];
            // Only the first int parameter gets the job id and later ints get 0; booleans get
            // false, the PersistableBundle gets the extras, and every other parameter stays null.
            if (type == int.class) { args[i] = idSet ? 0 : id; idSet = true; }
            else if (type == boolean.class) args[i] = false;
            else if (type == PersistableBundle.class) args[i] = extras;
        }
        // setAccessible is needed because the constructor is hidden.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
