/*
 * Reads, applies and rolls back the always-on VPN setting through DevicePolicyManager, keeping a
 * journal in the caller's config so a change can be undone. A state is a JSON object with
 * packageName, lockdown and a sorted allowlist. set() writes it, then reads it back with current()
 * and fails unless same() sees a match. apply() records the state before the first change as
 * "baseline" and each state it is about to write as a "candidate". remove() restores the baseline
 * only if the live setting still equals a candidate, then drops the journal.
 */
package ru.evtevex.uem;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnPolicy {
    /**
     * Persists the config object the caller passed in. Any exception it throws aborts apply() or
     * remove() at that point.
     */
    interface Journal { void save() throws Exception; }

    /**
     * An empty packageName means no always-on VPN. Below API 29 lockdown is stored as false and
     * the allowlist stays empty, since neither is read there.
     */
    private static JSONObject current(Context ctx) throws Exception {
        DevicePolicyManager dpm = KioskPolicy.dpm(ctx);
        String pkg = dpm.getAlwaysOnVpnPackage(KioskPolicy.admin(ctx));
        JSONObject state = new JSONObject()
            .put("packageName", pkg == null ? "" : pkg)
            .put("lockdown", Build.VERSION.SDK_INT >= 29
                && dpm.isAlwaysOnVpnLockdownEnabled(KioskPolicy.admin(ctx)))
            .put("allowlist", new JSONArray());
        if (Build.VERSION.SDK_INT >= 29) {
            Set<String> allow = dpm.getAlwaysOnVpnLockdownWhitelist(KioskPolicy.admin(ctx));
            if (allow != null) state.put("allowlist", new JSONArray(new TreeSet<>(allow)));
        }
        return state;
    }

    /**
     * The allowlists are compared as text, so order matters. This is why current() sorts the
     * system list. Below API 29 lockdown cannot be read back, so it is not compared there.
     */
    private static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null
            && left.optString("packageName").equals(right.optString("packageName"))
            && (Build.VERSION.SDK_INT < 29 || left.optBoolean("lockdown") == right.optBoolean("lockdown"))
            && left.optJSONArray("allowlist").toString().equals(right.optJSONArray("allowlist").toString());
    }

    /**
     * An empty packageName is written as null, which clears the always-on VPN. The allowlist is
     * passed only on API 29 and later.
     */
    private static void set(Context ctx, JSONObject state) throws Exception {
        String pkg = state.getString("packageName");
        if (Build.VERSION.SDK_INT >= 29) {
            Set<String> allow = new HashSet<>();
            JSONArray array = state.getJSONArray("allowlist");
            for (int index = 0; index < array.length(); index++) allow.add(array.getString(index));
            KioskPolicy.dpm(ctx).setAlwaysOnVpnPackage(KioskPolicy.admin(ctx),
                pkg.isEmpty() ? null : pkg, state.getBoolean("lockdown"), allow);
        } else {
            KioskPolicy.dpm(ctx).setAlwaysOnVpnPackage(KioskPolicy.admin(ctx),
                pkg.isEmpty() ? null : pkg, state.getBoolean("lockdown"));
        }
        if (!same(current(ctx), state)) {
            throw new IllegalStateException("Android не подтвердил always-on VPN");
        }
    }

    static void apply(Context ctx, JSONObject config, JSONObject request,
                      Journal journal) throws Exception {
        if (!WorkProfileProvisioning.managed(ctx)) {
            throw new UnsupportedOperationException("Для always-on VPN нужен Device Owner или Profile Owner");
        }
        String pkg = request.getString("packageName");
        // Needs two or more dot-separated segments, each starting with a letter. For example,
        // "com.example.vpn" passes, while "vpn" and "com.1vpn" fail. This app's own package is
        // refused.
        if (!pkg.matches("[A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+") || pkg.equals(ctx.getPackageName())) {
            throw new IllegalArgumentException("Некорректный пакет VPN");
        }
        // optBoolean below would also accept the string "true", so the type is checked first.
        if (request.has("lockdown") && !(request.get("lockdown") instanceof Boolean)) {
            throw new IllegalArgumentException("lockdown должен быть boolean");
        }
        // The package qualifies if any enabled service handles the VpnService action, is protected
        // by BIND_VPN_SERVICE and does not declare always-on support as false. Missing metadata
        // counts as supported.
        boolean supported = false;
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(
            new Intent(VpnService.SERVICE_INTERFACE).setPackage(pkg), PackageManager.GET_META_DATA);
        for (ResolveInfo item : services) {
            ServiceInfo service = item.serviceInfo;
            if (service != null && service.enabled && service.applicationInfo.enabled
                    && Manifest.permission.BIND_VPN_SERVICE.equals(service.permission)
                    && (service.metaData == null
                        || service.metaData.getBoolean(VpnService.SERVICE_META_DATA_SUPPORTS_ALWAYS_ON, true))) {
                supported = true;
            }
        }
        if (!supported) {
            throw new UnsupportedOperationException("Установите совместимое приложение VPN с поддержкой always-on");
        }
        JSONObject now = current(ctx);
        // The requested state never carries an allowlist, so lockdown is applied with an empty
        // one.
        JSONObject desired = new JSONObject()
            .put("packageName", pkg)
            .put("lockdown", request.optBoolean("lockdown", false))
            .put("allowlist", new JSONArray());
        JSONObject vpn = config.optJSONObject("vpn");
        if (vpn == null) {
            // Below API 29 an existing VPN's lockdown flag cannot be read back, so a baseline
            // taken now could restore it wrongly. The first change is refused in that case.
            if (Build.VERSION.SDK_INT < 29 && !now.getString("packageName").isEmpty()) {
                throw new UnsupportedOperationException("Android 8/9 не позволяет безопасно прочитать прежний lockdown VPN");
            }
            vpn = new JSONObject().put("baseline", now).put("candidates", new JSONArray());
            config.put("vpn", vpn);
        }
        // A state already listed is not added twice. At most four distinct states are kept before
        // apply() refuses until remove() clears the journal.
        JSONArray candidates = vpn.getJSONArray("candidates");
        boolean known = false;
        for (int index = 0; index < candidates.length(); index++) {
            if (same(candidates.getJSONObject(index), desired)) known = true;
        }
        if (!known) {
            if (candidates.length() >= 4) {
                throw new IllegalStateException("Завершите предыдущую операцию VPN");
            }
            candidates.put(desired);
        }
        // Saving before the write means that if set() fails or the process dies, remove() still
        // treats this state as possibly live and restores the baseline.
        journal.save();
        set(ctx, desired);
        // After a confirmed write, only the live state remains a candidate.
        vpn.put("candidates", new JSONArray().put(desired));
        journal.save();
    }

    static void remove(Context ctx, JSONObject config, Journal journal) throws Exception {
        JSONObject vpn = config.optJSONObject("vpn");
        if (vpn == null) return;
        if (!WorkProfileProvisioning.managed(ctx)) {
            throw new UnsupportedOperationException("Управление Android недоступно");
        }
        JSONObject now = current(ctx);
        boolean changed = false;
        JSONArray candidates = vpn.getJSONArray("candidates");
        // A VPN changed by other means matches no candidate and is left alone. The journal is
        // dropped either way.
        for (int index = 0; index < candidates.length(); index++) {
            if (same(now, candidates.getJSONObject(index))) changed = true;
        }
        if (changed) set(ctx, vpn.getJSONObject("baseline"));
        config.remove("vpn");
        journal.save();
    }

    private VpnPolicy() {}
}
