/*
 * Checks what MainActivity shows before and after enrollment. The default configuration and a tall
 * 411×891dp one lay out the setup screen with different texts. After enrolling with theme "light",
 * the workspace shows the user's name and uses the light background colour.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class LauncherTest extends UemTestBase {
    @Test public void compactSetupScreenBeforeEnrollment() {
        String compact = text(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(compact, compact.contains("Подключение к UEM") && compact.contains("Ввести адрес и код"));
    }

    @Test @Config(qualifiers = "w411dp-h891dp") public void wideSetupScreen() {
        String wide = text(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(wide, wide.contains("НАСТРОЙКА") && wide.contains("Ввести адрес и код вручную"));
    }

    @Test @Config(qualifiers = "w411dp-h891dp") public void workspaceAfterEnrollmentTakesThemeFromServer() throws Exception {
        enroll(new JSONObject().put("theme", "light"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = text(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Иван Петров") && shown.contains("ВАШЕ РАБОЧЕЕ ПРОСТРАНСТВО"));
        // background holds the colour the activity applied; #F1F5FB is the one expected for the
        // light theme.
        assertEquals(Color.parseColor("#F1F5FB"), activity.background);
    }
}
