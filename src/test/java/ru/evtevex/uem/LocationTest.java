/*
 * Drives the GPS-reporting screen end to end against the test server. It enrolls a device, turns
 * on location in the shadow LocationManager, grants permissions by replaying the permission
 * callback and feeds one fix. It then expects that fix in the tracker summary, the launcher text
 * and the next check-in payload. Turning reporting off must then report a disabled status and
 * leave no stored fix.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.evtevex.stubs.UemServer;

public class LocationTest extends UemTestBase {
    @Test @Config(qualifiers = "w411dp-h891dp") public void gpsReportingOnCarriesTheFixAndOffForgetsIt() throws Exception {
        UemServer.Device device = enroll(new JSONObject());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the location master switch and the GPS provider are on before the screen is built,
        // so the screen starts with GPS available.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<LocationActivity> screen = Robolectric.buildActivity(LocationActivity.class).setup();
        click(screen.get().getWindow().getDecorView(), "Включить передачу GPS");
        String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not call onRequestPermissionsResult by itself, so the test grants both
        // permissions in the shadow app and replays the callback with results 0, which is
        // PackageManager.PERMISSION_GRANTED; request code 71 is passed as given.
        screen.get().onRequestPermissionsResult(71, asked, new int[]{0, 0});
        // Once foreground access is granted, the screen is expected to ask for background location
        // next.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(5f);
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix carries current
        // timestamps.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        idle();
        // An accuracy of 5f must show up as the ±5 м fragment of the summary; the screen text is
        // the assertion message, to help diagnose a failure.
        assertTrue(text(screen.get().getWindow().getDecorView()), LocationTracker.summary(app).contains("±5 м"));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text(launcher.getWindow().getDecorView()).contains("GPS: точка"));
        // Waits until the launcher's own background work is done, so it does not overlap the
        // explicit sync below.
        waitFor(() -> !launcher.busy);
        Client.sync(app);
        JSONObject location = device.lastCheckin.getJSONObject("location");
        assertEquals("ready", location.getString("status"));
        assertEquals(55.75, location.getDouble("latitude"), 1e-6);

        // The screen is resumed again after the launcher activity was built, before its turn-off
        // button is clicked.
        screen.resume();
        click(screen.get().getWindow().getDecorView(), "Выключить передачу GPS");
        Client.sync(app);
        assertEquals("disabled", device.lastCheckin.getJSONObject("location").getString("status"));
        // The stored fix must be empty (length 0) once reporting is off.
        assertEquals(0, LocationTracker.lastFix(app).length());
    }
}
