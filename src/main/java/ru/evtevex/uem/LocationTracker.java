/*
 * Tracks the device location for a registered server and keeps at most one fix, held in memory and
 * persisted as JSON in preferences. Activities report resume and pause, so foreground listening
 * starts through restart and stops when the last activity pauses. Each incoming fix passes through
 * remember, which validates it, keeps only a newer or more accurate one, and may schedule a sync.
 * payload and summary read that state to report status, and sample blocks a worker thread until a
 * fresher fix arrives. invalidatePermission runs first in restart, payload and summary, so a fix
 * captured under a stronger permission is dropped after a downgrade.
 */
package ru.evtevex.uem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LocationTracker {
    /**
     * Maximum fix age of 600000 ms (ten minutes), used by valid for both clocks and by summary to
     * choose the stale wording.
     */
    static final long FRESH_MS = 10 * 60 * 1000L;
    private static final long MIN_TIME_MS = 60_000L;
    private static final float MIN_DISTANCE_METERS = 10f;
    private static final String FIX = "gps.lastFix";
    private static final String ENABLED = "gps.trackingEnabled";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weakly held set of resumed activities; an activity that is collected without a paused call
     * drops out on its own.
     */
    private static final Set<Activity> ACTIVITIES = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Guarded by the LocationTracker.class lock, which the static synchronized remember and
     * invalidatePermission also hold; currentPermission is the permission level under which
     * current was captured.
     */
    private static Location current;
    private static String currentPermission = "none";
    private static volatile boolean foreground;
    /**
     * Set together with listeningManager only when at least one provider registration succeeded,
     * and cleared together by stopForeground.
     */
    private static LocationListener foregroundListener;
    private static LocationManager listeningManager;
    /**
     * elapsedRealtime of the last sync scheduled from the foreground listener; 0 means none yet.
     */
    private static long lastSchedule;

    static boolean registered(Context c) { return !Client.prefs(c).getString("token", "").isEmpty(); }
    static boolean enabled(Context c) { return Client.prefs(c).getBoolean(ENABLED, false); }
    static boolean secureServer(Context c) {
        // Any other scheme, or a missing url, blocks tracking everywhere this is checked.
        return Client.prefs(c).getString("url", "").startsWith("https://");
    }
    static String permission(Context c) {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "fine";
        if (c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "coarse";
        return "none";
    }
    static boolean backgroundPermission(Context c) {
        // Below API 29 a foreground grant alone counts as background access.
        return !"none".equals(permission(c)) && (Build.VERSION.SDK_INT < 29 ||
                c.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }
    static LocationManager manager(Context c) {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }
    static boolean servicesEnabled(Context c) {
        try {
            LocationManager locations = manager(c);
            if (locations == null) return false;
            // API 28 and later use the system location switch; earlier, either the GPS or the
            // network provider being on counts.
            if (Build.VERSION.SDK_INT >= 28) return locations.isLocationEnabled();
            return locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static void setEnabled(Context c, boolean value) {
        Client.prefs(c).edit().putBoolean(ENABLED, value).apply();
        // Disabling clears both the memory and the stored fix, so re-enabling never reports
        // coordinates from before.
        if (!value) {
            synchronized (LocationTracker.class) {
                current = null;
                currentPermission = "none";
            }
            Client.prefs(c).edit().remove(FIX).apply();
        }
        // Posted so that listener registration runs on the main thread, where resumed and paused
        // also run it.
        MAIN.post(() -> restart(c.getApplicationContext()));
    }

    static void resumed(Activity activity) {
        ACTIVITIES.add(activity);
        foreground = !ACTIVITIES.isEmpty();
        restart(activity.getApplicationContext());
    }
    static void paused(Activity activity) {
        ACTIVITIES.remove(activity);
        foreground = !ACTIVITIES.isEmpty();
        // Only the last pause stops listening.
        if (!foreground) stopForeground();
    }
    static void permissionsChanged(Context c) {
        MAIN.post(() -> restart(c.getApplicationContext()));
    }

    private static boolean mayRead(Context c) {
        // Background reads additionally need background permission.
        return enabled(c) && registered(c) && secureServer(c) && !"none".equals(permission(c)) &&
                servicesEnabled(c) && (foreground || backgroundPermission(c));
    }

    private static List<String> providers(Context c) {
        List<String> result = new ArrayList<>();
        LocationManager locations = manager(c);
        if (locations == null) return result;
        try {
            // GPS is offered only with fine permission, network with either; each check is
            // separate so a failing provider does not drop the other.
            if ("fine".equals(permission(c)) && locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
                result.add(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException ignored) {}
        try {
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                result.add(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {}
        return result;
    }

    private static void stopForeground() {
        if (listeningManager != null && foregroundListener != null) {
            try { listeningManager.removeUpdates(foregroundListener); }
            catch (RuntimeException ignored) {}
        }
        listeningManager = null;
        foregroundListener = null;
    }

    private static void restart(Context c) {
        // Tearing down first means repeated restarts never stack listeners.
        stopForeground();
        invalidatePermission(c);
        if (!foreground || !mayRead(c)) return;
        readLastKnown(c);
        LocationManager locations = manager(c);
        if (locations == null) return;
        // Captured at registration; callbacks ignore fixes once the live permission differs from
        // it.
        String requestedPermission = permission(c);
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (mayRead(c) && requestedPermission.equals(permission(c)) &&
                        remember(c, location, requestedPermission)) {
                    long now = SystemClock.elapsedRealtime();
                    // Schedule a sync at most once a minute for new fixes
                    if (!SyncService.running() && (lastSchedule == 0 || now - lastSchedule >= 60_000L)) {
                        lastSchedule = now;
                        try { SyncService.runSoon(c); } catch (RuntimeException ignored) {}
                    }
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean registered = false;
        for (String provider : providers(c)) {
            try {
                // At most one update per 60 s and 10 m per provider, all delivered on the main
                // looper.
                locations.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_METERS,
                        listener, Looper.getMainLooper());
                registered = true;
            } catch (RuntimeException ignored) {}
        }
        // If every provider failed, the fields stay null and stopForeground has nothing to remove.
        if (registered) {
            listeningManager = locations;
            foregroundListener = listener;
        }
    }

    private static boolean valid(Location location) {
        // Rejects null, out-of-range coordinates, and missing, negative, non-finite or over-100-km
        // accuracy.
        if (location == null || !Double.isFinite(location.getLatitude()) ||
                !Double.isFinite(location.getLongitude()) ||
                Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180 ||
                !location.hasAccuracy() || !Float.isFinite(location.getAccuracy()) ||
                location.getAccuracy() < 0 || location.getAccuracy() > 100_000) return false;
        // Both clocks must agree the fix is fresh: monotonic age up to 600,000,000,000 ns, and
        // wall age up to ten minutes while tolerating a timestamp up to five minutes ahead.
        long monotonicAge = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        long wallAge = System.currentTimeMillis() - location.getTime();
        return location.getElapsedRealtimeNanos() > 0 && monotonicAge >= 0 &&
                monotonicAge <= FRESH_MS * 1_000_000L && wallAge >= -5 * 60_000L &&
                wallAge <= FRESH_MS;
    }

    private static String provider(Location location) {
        String value = location.getProvider();
        // Unknown provider names become null; in Android's org.json a null value removes the key,
        // so encode then omits provider.
        return LocationManager.GPS_PROVIDER.equals(value) || LocationManager.NETWORK_PROVIDER.equals(value) ||
                LocationManager.FUSED_PROVIDER.equals(value) || LocationManager.PASSIVE_PROVIDER.equals(value)
                ? value : null;
    }

    private static JSONObject encode(Location location) throws Exception {
        return new JSONObject().put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("capturedAt", location.getTime())
                .put("provider", provider(location))
                .put("isMock", Build.VERSION.SDK_INT >= 31
                        ? location.isMock() : location.isFromMockProvider());
    }

    /**
     * Returns true only when the fix was stored; the fix must match the live permission it was
     * captured with.
     */
    private static synchronized boolean remember(Context c, Location location, String capturedWith) {
        if (!enabled(c) || "none".equals(capturedWith) ||
                !capturedWith.equals(permission(c)) || !valid(location)) return false;
        // A GPS fix is refused when only coarse access was held.
        if ("coarse".equals(capturedWith) && LocationManager.GPS_PROVIDER.equals(location.getProvider()))
            return false;
        // Keep only a newer fix, or a more accurate one with the same time
        if (current != null && valid(current)) {
            // With current at time 1000 and accuracy 20, a fix at 1000 with accuracy 15 replaces
            // it, one at 999 does not; an expired current is replaced by any valid fix.
            boolean newer = location.getTime() > current.getTime();
            boolean moreAccurate = location.getTime() == current.getTime() &&
                    location.getAccuracy() < current.getAccuracy();
            if (!newer && !moreAccurate) return false;
        }
        // The copy keeps later changes to the caller's object out of the stored fix.
        current = new Location(location);
        currentPermission = capturedWith;
        try {
            // permissionAtCapture is what invalidatePermission later compares; if encoding fails,
            // memory is updated but the stored JSON is not.
            Client.prefs(c).edit().putString(FIX, encode(location)
                    .put("permissionAtCapture", capturedWith).toString()).apply();
        } catch (Exception ignored) {}
        return true;
    }

    private static void readLastKnown(Context c) {
        if (!mayRead(c)) return;
        LocationManager locations = manager(c);
        if (locations == null) return;
        String requestedPermission = permission(c);
        for (String provider : providers(c)) {
            // A null last-known location fails valid; across providers remember keeps the best.
            try { remember(c, locations.getLastKnownLocation(provider), requestedPermission); }
            catch (RuntimeException ignored) {}
        }
    }

    static JSONObject lastFix(Context c) {
        // A missing or unparsable entry yields an empty object, so callers see capturedAt as 0.
        try { return new JSONObject(Client.prefs(c).getString(FIX, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    // Drops the stored fix when the location permission was revoked or downgraded from fine
    private static synchronized void invalidatePermission(Context c) {
        String live = permission(c);
        String captured = lastFix(c).optString("permissionAtCapture", "none");
        // A fine fix is dropped once live access is coarse; a coarse fix survives coarse access;
        // any fix goes when no permission is held.
        if ("none".equals(live) || ("fine".equals(captured) && !"fine".equals(live))
                || ("fine".equals(currentPermission) && !"fine".equals(live))) {
            current = null;
            currentPermission = "none";
            // The contains check skips a preferences write when nothing is stored.
            if (Client.prefs(c).contains(FIX))
                Client.prefs(c).edit().remove(FIX).apply();
        }
    }

    /**
     * The four permission and service fields are put before any status, so every non-exception
     * result carries them.
     */
    static JSONObject payload(Context c) {
        JSONObject result = new JSONObject();
        try {
            invalidatePermission(c);
            String granted = permission(c);
            result.put("trackingEnabled", enabled(c))
                    .put("permission", granted)
                    .put("backgroundPermission", backgroundPermission(c))
                    .put("servicesEnabled", servicesEnabled(c));
            // Checks run in order and the first failure decides, so an unregistered device reports
            // disabled even without permission.
            if (!registered(c) || !enabled(c)) return result.put("status", "disabled");
            if (!secureServer(c)) return result.put("status", "unavailable");
            if ("none".equals(granted)) return result.put("status", "permission_denied");
            if (!servicesEnabled(c)) return result.put("status", "disabled");
            if (manager(c) == null) return result.put("status", "unsupported");
            if (!foreground && !backgroundPermission(c))
                return result.put("status", "permission_denied");
            readLastKnown(c);
            Location location;
            String locationPermission;
            // Snapshot under the class lock because sample may call remember from another thread.
            synchronized (LocationTracker.class) {
                location = current == null ? null : new Location(current);
                locationPermission = currentPermission;
            }
            // Every gate is rechecked against the snapshot before the fix's keys are merged flat
            // into the result.
            if (valid(location) && enabled(c) && servicesEnabled(c) &&
                    locationPermission.equals(permission(c)) &&
                    (foreground || backgroundPermission(c))) {
                JSONObject fix = encode(location);
                for (Iterator<String> it = fix.keys(); it.hasNext();) {
                    String key = it.next();
                    result.put(key, fix.get(key));
                }
                return result.put("status", "ready");
            }
            // Without a usable fix, status is searching if some provider is on, otherwise
            // unavailable.
            return result.put("status", providers(c).isEmpty() ? "unavailable" : "searching");
        } catch (Exception e) {
            // Any exception turns status to unavailable while keeping fields already put.
            try { result.put("status", "unavailable"); }
            catch (Exception ignored) {}
            return result;
        }
    }

    // Waits off the main thread for a fix newer than the stored one
    static boolean sample(Context context, long timeoutMs) {
        Context c = context.getApplicationContext();
        // Listener callbacks run on the main looper, so awaiting on the main thread would block
        // their delivery.
        if (Looper.myLooper() == Looper.getMainLooper() || !mayRead(c)) return false;
        LocationManager locations = manager(c);
        if (locations == null) return false;
        CountDownLatch found = new CountDownLatch(1);
        // Success means the stored capturedAt advanced, not merely that a callback fired.
        long before = lastFix(c).optLong("capturedAt", 0L);
        String requestedPermission = permission(c);
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (mayRead(c) && requestedPermission.equals(permission(c)) && valid(location)) {
                    remember(c, location, requestedPermission);
                    // A more accurate fix with the same timestamp is stored but does not release
                    // the wait.
                    if (lastFix(c).optLong("capturedAt", 0L) > before) found.countDown();
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean requested = false;
        try {
            for (String provider : providers(c)) {
                // Sampling asks for updates every second with no distance filter.
                try { locations.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
                    requested = true; } catch (RuntimeException ignored) {}
            }
            if (!requested) return false;
            // The wait is clamped to 0 to 12000 ms, so 30000 becomes 12000 and a negative value
            // becomes 0.
            found.await(Math.max(0L, Math.min(12_000L, timeoutMs)), TimeUnit.MILLISECONDS);
            // Rechecked after a timeout too, since a fix may land at the edge; tracking disabled
            // in the meantime yields false.
            return enabled(c) && lastFix(c).optLong("capturedAt", 0L) > before;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Runs on every exit, including when no provider was requested.
            try { locations.removeUpdates(listener); } catch (RuntimeException ignored) {}
        }
    }

    static String summary(Context c) {
        invalidatePermission(c);
        if (!registered(c)) return "GPS доступен после регистрации";
        if (!enabled(c)) return "GPS: передача выключена";
        if (!secureServer(c)) return "GPS: нужен сервер HTTPS";
        if ("none".equals(permission(c))) return "GPS: разрешите местоположение Android";
        if (!servicesEnabled(c)) return "GPS: местоположение Android выключено";
        JSONObject fix = lastFix(c);
        long captured = fix.optLong("capturedAt", 0L);
        long age = System.currentTimeMillis() - captured;
        // No stored fix gives the waiting message.
        if (captured <= 0) return "GPS: ожидаем координаты";
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(captured));
        // Accuracy is rounded to whole metres, so 12.6 shows as 13.
        String accuracy = fix.has("accuracy") ? " · ±" + Math.round(fix.optDouble("accuracy")) + " м" : "";
        // A fix older than FRESH_MS gets the "last point" prefix; mock fixes get an extra marker.
        return (age > FRESH_MS ? "GPS: последняя точка " : "GPS: точка ") + time + accuracy +
                (fix.optBoolean("isMock", false) ? " · тестовая" : "");
    }

    private LocationTracker() {}
}
