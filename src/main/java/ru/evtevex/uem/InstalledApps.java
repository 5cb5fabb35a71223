/*
 * Builds the launcher's app list from launchable activities. Each package must be recorded by
 * HubApps, be enabled and not suspended, not be blocked by KioskPolicy and not be this app; the
 * list is then sorted by label using Russian collation. list() turns the entries into JSON tiles,
 * and packages() gives an ordered set for the lock-task allow-list. observe() registers one
 * runtime receiver for package changes that updates HubApps and debounces a kiosk refresh on a
 * background thread.
 */
package ru.evtevex.uem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InstalledApps {
    /**
     * Handler on a dedicated thread, created on the first observe call and reused after that.
     */
    private static Handler updates;
    /**
     * Set only after registration succeeds, so a failed attempt is retried on the next observe
     * call.
     */
    private static boolean observing;

    private InstalledApps() {}

    private static final class App {
        final String pack, name;

        App(String pack, String name) {
            this.pack = pack;
            this.name = name;
        }
    }

    private static List<App> query(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> blocked = KioskPolicy.blockedPackages(context);
        Set<String> unique = new HashSet<>();
        // HubApps.packages may prune and save the hub records as a side effect of this query.
        Set<String> allowed = HubApps.packages(context);
        List<App> result = new ArrayList<>();

        Intent query = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(query, 0);
        for (ResolveInfo info : activities) {
            ActivityInfo activity = info.activityInfo;
            ApplicationInfo application;
            String pack;
            CharSequence label;
            String name;
            if (activity == null || !activity.enabled || activity.applicationInfo == null
                    || !activity.applicationInfo.enabled) continue;
            application = activity.applicationInfo; pack = activity.packageName;
            // The unique check keeps one entry per package when a package has several launcher
            // activities.
            if (pack == null || !allowed.contains(pack) || pack.equals(context.getPackageName())
                    || blocked.contains(pack) || unique.contains(pack)
                    || (application.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) continue;
            try {
                // A package that disappears during the query can throw here; the RuntimeException
                // catch skips it and moves on.
                int setting = packageManager.getApplicationEnabledSetting(pack);
                if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                        || packageManager.getLaunchIntentForPackage(pack) == null) continue;
                label = application.loadLabel(packageManager);
                // A missing or blank label falls back to the package name.
                name = label == null ? pack : label.toString().trim();
                if (name.isEmpty()) name = pack;
                unique.add(pack); result.add(new App(pack, name));
            } catch (RuntimeException ignored) {}
        }
        Collator collator = Collator.getInstance(new Locale("ru"));
        // PRIMARY strength ignores case differences, so "Почта" and "почта" compare equal and the
        // package name then gives a stable order.
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(result, (left, right) -> {
            int value = collator.compare(left.name, right.name);
            return value != 0 ? value : left.pack.compareTo(right.pack);
        });
        return result;
    }

    static JSONArray list(Context context) {
        JSONArray result = new JSONArray();
        // A JSONException skips only that entry.
        for (App item : query(context)) try {
            result.put(new JSONObject().put("name", item.name).put("type", "package")
                    .put("target", item.pack).put("category", "").put("favorite", false));
        } catch (JSONException ignored) {}
        return result;
    }

    static Set<String> packages(Context context) {
        Set<String> result = new LinkedHashSet<>();
        for (App item : query(context)) result.add(item.pack);
        return result;
    }

    /**
     * Synchronized together with the observing guard, so concurrent calls register at most one
     * receiver.
     */
    static synchronized void observe(Context context) {
        if (observing) return;
        Context application = context.getApplicationContext();
        if (updates == null) { HandlerThread thread = new HandlerThread("EVTEVEX-PackageUpdates"); thread.start();
            updates = new Handler(thread.getLooper()); }
        // Reusing one Runnable lets removeCallbacks cancel the pending one, so a burst of
        // broadcasts less than 350 ms apart produces one refresh, 350 ms after the last.
        Runnable reconcile = () -> KioskPolicy.refresh(application);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context current, Intent intent) {
                // Removals are recorded at once, while the kiosk refresh is deferred to the update
                // thread.
                HubApps.packageRemoved(current, intent); updates.removeCallbacks(reconcile);
                updates.postDelayed(reconcile, 350);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED); filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED); filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry a package: URI, so the filter must declare that scheme to match
        // them.
        filter.addDataScheme("package");
        try {
            // From API 33 a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED still receives these system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else application.registerReceiver(receiver, filter); observing = true;
        } catch (RuntimeException ignored) {}
    }
}
