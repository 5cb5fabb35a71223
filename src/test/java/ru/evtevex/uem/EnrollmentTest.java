/*
 * Drives enrollment through MainActivity. The manual dialog takes a server URL and an enrollment
 * code, and a confirmation dialog follows; accepting it must bring up the workspace with the
 * enrolled user's name and store the device's token in Client's preferences. The tests also check
 * that empty or short codes keep the dialog open with an error on the code field, that a VIEW
 * intent carrying an enrollment link opens the same confirmation, and that a second enrollment of
 * a registered device is refused. fields and collect are static so that KioskTest can reuse them
 * to find a dialog's input boxes.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EnrollmentTest extends UemTestBase {
    /**
     * Opens the manual entry dialog and fills the first two EditTexts, in view-tree order, with
     * the server text and the code. It then presses the positive button and drains the looper, and
     * returns the entry dialog so callers can inspect its field errors.
     */
    AlertDialog manualDialog(MainActivity activity, String serverText, String code) {
        click(activity.getWindow().getDecorView(), "Ввести адрес и код");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText[] fields = fields(dialog);
        fields[0].setText(serverText);
        fields[1].setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Gathers every EditText in the dialog's window depth-first in child order, so index 0 is the
     * server field and index 1 the code field.
     */
    static EditText[] fields(AlertDialog dialog) {
        java.util.List<EditText> found = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found.toArray(new EditText[0]);
    }

    /**
     * The search descends only through ViewGroups; any other view is either an EditText that is
     * added or a leaf that is skipped.
     */
    static void collect(android.view.View view, java.util.List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    @Test public void manualEnrollmentReachesTheWorkspace() throws Exception {
        String token = server.addEnrollment(new JSONObject(), "ТСД-07", "Анна Смирнова");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manualDialog(activity, server.url, token);
        // After a valid code, the latest dialog is the confirmation rather than the entry dialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Подключить к EVTEVEX?", shadowTitle(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(activity.getWindow().getDecorView()).contains("Анна Смирнова"));
        assertNotNull(server.device());
        // The token the server issued must be the one Client saved under the "token" key.
        assertEquals(server.device().token, Client.prefs(app).getString("token", ""));
        try {
            // Enrolling again through Client directly, with a fresh code, must throw with the
            // already-registered message.
            Client.enroll(app, Client.parseCode(server.code(server.addEnrollment(new JSONObject(), "x", "y"))), false);
            fail("второе подключение");
        } catch (Exception refused) {
            assertTrue(refused.getMessage().contains("уже зарегистрировано"));
        }
    }

    @Test public void shortOrEmptyCodeShowsErrorOnField() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the empty code and the ten-character "short-code" are rejected; each dialog is
        // dismissed so the next round's getLatestDialog finds the new one.
        for (String code : new String[]{"", "short-code"}) {
            AlertDialog dialog = manualDialog(activity, server.url, code);
            assertNotNull(fields(dialog)[1].getError());
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
    }

    @Test public void enrollmentLinkOpensTheConfirmation() throws Exception {
        String link = server.link(server.addEnrollment(new JSONObject(), "ТСД-02", "Олег"));
        // The link arrives as the launching ACTION_VIEW intent, so the confirmation must appear
        // during setup without any click.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Подключить к EVTEVEX?", shadowTitle(confirm));
    }

    /**
     * Reads the title through the Robolectric shadow; String.valueOf turns a null title into
     * "null", so the comparison fails cleanly instead of throwing.
     */
    static String shadowTitle(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }
}
