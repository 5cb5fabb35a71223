/*
 * Tracks which packages were installed through the hub. It keeps a JSON object in shared
 * preferences that maps each package name to the firstInstallTime recorded for it, plus a string
 * set of package names marked removed. Every mutating entry point calls migrate first, which
 * converts older "user-install." preference entries once and then sets a flag. An entry survives
 * only while the package is still installed with the same firstInstallTime, so a reinstall by
 * another route drops it. Each save writes both preferences together and then notifies
 * MainActivity.
 */
package ru.evtevex.uem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubApps {
    /**
     * RECORDS holds the JSON map, REMOVED holds the string set of excluded packages, and MIGRATED
     * holds the one-shot flag for migrate.
     */
    static final String RECORDS = "hub.installed.records", REMOVED = "hub.installed.removed",
            MIGRATED = "hub.installed.migrated";

    private HubApps() {}

    /**
     * Accepts dot-separated names with at least two segments, each starting with a letter followed
     * by word characters, up to 255 characters: "com.app" passes, while "app" and "1com.app" fail.
     */
    static boolean valid(String packageName) {
        return packageName != null && packageName.length() <= 255
                && packageName.matches("[A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+");
    }

    static JSONObject records(Context context) {
        try {
            // Stored text that is missing or is not JSON yields an empty object, so callers start
            // fresh instead of failing.
            return new JSONObject(Client.prefs(context).getString(RECORDS, "{}"));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static Set<String> removed(Context context) {
        // Copied into a new HashSet because a set returned by getStringSet must not be modified in
        // place; callers change the copy and pass it to save.
        return new HashSet<>(Client.prefs(context).getStringSet(REMOVED, Collections.emptySet()));
    }

    static PackageInfo installed(Context context, String pkg) {
        try { return context.getPackageManager().getPackageInfo(pkg, 0); }
        catch (PackageManager.NameNotFoundException ignored) { return null; }
    }

    static void save(Context context, JSONObject records, Set<String> removed) {
        // commit writes synchronously, so the new state is stored before MainActivity is notified.
        Client.prefs(context).edit().putString(RECORDS, records.toString())
                .putStringSet(REMOVED, removed).commit();
        MainActivity.hubAppsChanged();
    }

    static synchronized void migrate(Context context) {
        // Once MIGRATED is true this returns immediately, so the conversion body runs at most once
        // after a successful pass.
        if (Client.prefs(context).getBoolean(MIGRATED, false)) return;
        JSONObject result = records(context);
        Set<String> dead = removed(context);
        for (Map.Entry<String, ?> entry : Client.prefs(context).getAll().entrySet()) {
            if (!entry.getKey().startsWith("user-install.")) continue;
            try {
                JSONObject record = new JSONObject(String.valueOf(entry.getValue()));
                // Falls back to the key after its 13-character "user-install." prefix when the
                // record has no packageName.
                String pkg = record.optString("packageName", entry.getKey().substring(13));
                if (!valid(pkg) || !"success".equals(record.optString("state")) || dead.contains(pkg)) continue;
                PackageInfo info = installed(context, pkg); long installed = record.optLong("updated", 0);
                // Keeps the package only if it is installed now and its firstInstallTime is not
                // later than the record's "updated" time. With updated 1000 and firstInstallTime
                // 900 it stores 900; with firstInstallTime 1200 the app was installed again later,
                // so it goes to removed.
                if (info != null && installed > 0 && info.firstInstallTime <= installed)
                    result.put(pkg, info.firstInstallTime); else dead.add(pkg);
            } catch (Exception ignored) {}
        }
        // The flag is written after save, so a crash between the two lets the migration run again
        // on the next call.
        save(context, result, dead); Client.prefs(context).edit().putBoolean(MIGRATED, true).commit();
    }

    static synchronized Set<String> packages(Context context) {
        migrate(context);
        JSONObject records = records(context);
        Set<String> dead = removed(context);
        Set<String> result = new HashSet<>();
        Iterator<String> keys = records.keys();
        List<String> obsolete = new ArrayList<>();
        boolean changed = false;
        while (keys.hasNext()) {
            String pkg = keys.next(); PackageInfo info = installed(context, pkg);
            // The default of -1 never equals a real firstInstallTime, so a missing or non-numeric
            // value counts as stale.
            if (!valid(pkg) || dead.contains(pkg) || info == null || records.optLong(pkg, -1) != info.firstInstallTime) {
                // Invalid names are only dropped from records, while valid stale names also go
                // into removed so later server merges skip them.
                obsolete.add(pkg); if (valid(pkg)) dead.add(pkg); changed = true; continue;
            }
            result.add(pkg);
        }
        // Keys are deleted after the loop rather than while the keys iterator is still being
        // walked.
        for (String pkg : obsolete) records.remove(pkg);
        if (changed) save(context, records, dead);
        return result;
    }

    static boolean contains(Context context, String packageName) {
        return packages(context).contains(packageName);
    }

    static synchronized void mark(Context context, String packageName) {
        // Needs the package to be installed; the firstInstallTime stored here is the value
        // packages() later compares against.
        if (!valid(packageName)) return; migrate(context); PackageInfo info = installed(context, packageName);
        if (info == null) return; JSONObject records = records(context); Set<String> dead = removed(context);
        // Taking the name out of removed lets a package that was removed earlier come back once it
        // is marked again.
        dead.remove(packageName); try { records.put(packageName, info.firstInstallTime); save(context, records, dead); }
        catch (JSONException ignored) {}
    }

    static synchronized void remove(Context context, String packageName) {
        if (!valid(packageName)) return; migrate(context); JSONObject records = records(context);
        // Adding the name to removed stops mergeServer from bringing it back.
        Set<String> dead = removed(context); records.remove(packageName); dead.add(packageName);
        save(context, records, dead);
    }

    static synchronized void mergeServer(Context context, JSONArray server) {
        // packages() prunes stale records before the server list is merged. The server list only
        // adds entries; it never clears removed names or changes stored times.
        migrate(context); packages(context); if (server == null) return; JSONObject records = records(context);
        Set<String> dead = removed(context); boolean changed = false;
        for (int index = 0; index < server.length(); index++) {
            String pkg = server.optString(index); if (!valid(pkg) || dead.contains(pkg)) continue;
            PackageInfo info = installed(context, pkg);
            // A package listed by the server but not installed here is marked removed, so later
            // merges skip it.
            if (info == null) { dead.add(pkg); changed = true; continue; }
            if (!records.has(pkg)) { try { records.put(pkg, info.firstInstallTime); changed = true; }
                catch (JSONException ignored) {} }
        }
        if (changed) save(context, records, dead);
    }

    static void packageRemoved(Context context, Intent intent) {
        if (intent == null || (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()))) return;
        // EXTRA_REPLACING means an update is in progress, not an uninstall, so the record stays.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || intent.getData() == null) return;
        remove(context, intent.getData().getSchemeSpecificPart());
    }
}
