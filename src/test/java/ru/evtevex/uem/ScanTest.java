/*
 * Checks the camera scan path from a raw preview frame to the launcher's confirmation dialog. A
 * registration link is drawn as a QR code into an NV21 frame and pushed through the shadow
 * camera's preview callback. ScanActivity must return it as the qr extra, and
 * MainActivity.onActivityResult must then open the confirmation.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evtevex.stubs.CameraPreviewShadow;

@Config(shadows = CameraPreviewShadow.class)
public class ScanTest extends UemTestBase {
    /** A camera preview frame (NV21) showing the QR code of the given text. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The code is height minus 20 on each side, leaving a 10-pixel margin above and below; for
        // 240 rows that is 220.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height - 20, height - 20);
        // NV21 is width×height luma bytes followed by half as many interleaved chroma bytes, so
        // 320×240 needs 115,200 bytes; the chroma part stays zero.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // Centers the code horizontally and shifts it 10 rows down; for width 320 and a
            // 220-wide matrix, qx = x − 50.
            int qx = x - (width - qr.getWidth()) / 2, qy = y - 10;
            boolean dark = qx >= 0 && qy >= 0 && qx < qr.getWidth() && qy < qr.getHeight() && qr.get(qx, qy);
            // Only luma is written: 16 for dark and 235 for light, the ends of the video luma
            // range.
            nv21[y * width + x] = (byte) (dark ? 16 : 235);
        }
        return nv21;
    }

    @Test public void cameraFrameWithARegistrationQrOpensTheConfirmation() throws Exception {
        String link = server.link(server.addEnrollment(new JSONObject(), "ТСД-09", "Склад"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        Camera camera = scan.get().camera;
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the 320×240 frame, so the frame is read with the dimensions
        // it was drawn with.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame(link, 320, 240));
        waitFor(() -> scan.get().isFinishing());
        Intent result = shadowOf(scan.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
        assertEquals(link, result.getStringExtra("qr"));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Hands the scan result to the launcher with request code 42, passed as given.
        launcher.onActivityResult(42, Activity.RESULT_OK, result);
        assertEquals("Подключить к EVTEVEX?", EnrollmentTest.shadowTitle((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }
}
