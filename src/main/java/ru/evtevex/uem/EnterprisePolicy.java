/*
 * Applies a versioned list of enterprise profiles through Android's DevicePolicyManager and keeps
 * an encrypted JSON journal of what it changed, so later syncs can undo its own changes and leave
 * the rest alone. apply is the main path: it validates the envelope, handles SCEP profiles first,
 * then app configurations, CA certificates, Wi-Fi and other kinds, applies restriction profiles
 * together as one set, and finally tears down resources whose profiles left the list. Each outcome
 * becomes a receipt in a plain preference list that callers read with results and confirm with
 * acknowledge; SCEP revocations keep their own result map. The package-visible methods are all
 * synchronized on the class, so each load, change and save of the journal runs without
 * interleaving, and baselines and pending values are saved before the matching platform write.
 */
package ru.evtevex.uem;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;
import android.security.KeyChain;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EnterprisePolicy {
    /**
     * Whitelist of restriction keys a restrictions profile may carry; restrictions and
     * profileRestrictions reject any other key or any non-boolean value. cameraDisabled and
     * screenCaptureDisabled have no entry in RESTRICTIONS and go through their own
     * DevicePolicyManager getters and setters.
     */
    private static final String[] FLAGS = {"cameraDisabled", "screenCaptureDisabled",
            "usbFileTransferDisabled", "addAccountsDisabled", "safeBootDisabled",
            "factoryResetDisabled", "installUnknownSourcesDisabled"};

    /**
     * Maps flag names to UserManager restriction keys. Camera and screen capture use their own
     * DevicePolicyManager calls instead.
     */
    private static final Map<String, String> RESTRICTIONS =
            new LinkedHashMap<>();

    static {
        RESTRICTIONS.put("usbFileTransferDisabled", UserManager.DISALLOW_USB_FILE_TRANSFER);
        RESTRICTIONS.put("addAccountsDisabled", UserManager.DISALLOW_MODIFY_ACCOUNTS);
        RESTRICTIONS.put("safeBootDisabled", UserManager.DISALLOW_SAFE_BOOT);
        RESTRICTIONS.put("factoryResetDisabled", UserManager.DISALLOW_FACTORY_RESET);
        RESTRICTIONS.put("installUnknownSourcesDisabled", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
    }

    private EnterprisePolicy() { }

    /**
     * One private preferences file holds the sealed journal under policyState, the pending and
     * accepted receipt lists, the SCEP revocation results and the SCEP report cursor.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("uem-enterprise", Context.MODE_PRIVATE);
    }

    /**
     * An empty stored string means no journal yet and yields a skeleton with empty flags, apps,
     * certs and profiles objects; otherwise the string is opened with EnterpriseCrypto under fixed
     * labels and parsed, and any failure to open or parse propagates to the caller instead of
     * falling back to an empty journal.
     */
    private static JSONObject state(Context context) throws Exception {
        String stored = prefs(context).getString("policyState", "");
        if (stored.isEmpty()) {
            return new JSONObject().put("flags", new JSONObject()).put("apps", new JSONObject())
                    .put("certs", new JSONObject()).put("profiles", new JSONObject());
        }
        return new JSONObject(EnterpriseCrypto.open(context, "evtevex-enterprise-profiles-v1",
                "policy-state", stored));
    }

    /**
     * Seals the whole journal and writes it with commit, which blocks until written and returns
     * false on failure; that false becomes an IOException, so a caller stops before changing the
     * device while the journal on disk is behind.
     */
    private static void save(Context context, JSONObject state) throws Exception {
        if (!prefs(context).edit().putString("policyState", EnterpriseCrypto.seal(
                context, "evtevex-enterprise-profiles-v1", "policy-state", state.toString()))
                .commit()) {
            throw new IOException(
                    "Не удалось сохранить журнал профилей");
        }
    }

    /**
     * Returns the child object under key, creating and attaching an empty one when the key is
     * absent or not an object, so later puts land inside parent and are saved with it.
     */
    private static JSONObject object(JSONObject parent, String key) throws JSONException {
        JSONObject value = parent.optJSONObject(key);
        if (value == null) {
            value = new JSONObject();
            parent.put(key, value);
        }
        return value;
    }

    /**
     * Deep structural equality used to decide whether a value on the device is one this class
     * wrote: objects need the same key count and equal values under each key, arrays must match
     * element by element in order, and other values fall to Objects.equals, so Integer 1 and Long
     * 1 differ. Any JSON access error yields false rather than a match.
     */
    private static boolean exact(Object left, Object right) {
        try {
            if (left instanceof JSONObject && right instanceof JSONObject) {
                JSONObject leftObject = (JSONObject) left;
                JSONObject rightObject = (JSONObject) right;
                if (leftObject.length() != rightObject.length()) {
                    return false;
                }
                Iterator<String> keys = leftObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!rightObject.has(key) || !exact(leftObject.get(key), rightObject.get(key))) {
                        return false;
                    }
                }
                return true;
            }
            if (left instanceof JSONArray && right instanceof JSONArray) {
                JSONArray leftArray = (JSONArray) left;
                JSONArray rightArray = (JSONArray) right;
                if (leftArray.length() != rightArray.length()) {
                    return false;
                }
                for (int index = 0; index < leftArray.length(); index++) {
                    if (!exact(leftArray.get(index), rightArray.get(index))) {
                        return false;
                    }
                }
                return true;
            }
            return Objects.equals(left, right);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Builds the journal record for an applied profile; the incoming configHash is stored as hash,
     * which is why report falls back to hash when handed a stored record. The config is kept so
     * that restriction re-application and withdrawal can work from the journal alone.
     */
    private static JSONObject meta(JSONObject profile) throws JSONException {
        return new JSONObject().put("id", profile.getString("id"))
                .put("revision", profile.getInt("revision"))
                .put("hash", profile.getString("configHash"))
                .put("kind", profile.getString("kind")).put("config", profile.getJSONObject("config"));
    }

    /**
     * Gate for incoming metadata: id of 16 to 64 lowercase hex characters, positive revision, a
     * 64-character lowercase hex configHash and an object config. kind is not checked here;
     * unknown kinds are rejected later as unsupported.
     */
    private static boolean validMeta(JSONObject profile) {
        return profile != null && profile.optString("id").matches("[a-f0-9]{16,64}")
                && profile.optInt("revision") > 0
                && profile.optString("configHash").matches("[a-f0-9]{64}")
                && profile.optJSONObject("config") != null;
    }

    private static boolean sameOutcome(JSONObject left, JSONObject right) {
        return same(left, right) && left.optString("result").equals(right.optString("result"));
    }

    /**
     * Identity of a receipt for acknowledgement: type, id, revision, hash and status must match,
     * while the free-text result is ignored; sameOutcome adds the result text for deduplication in
     * receipt. A null on either side yields false.
     */
    private static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString("resourceType").equals(right.optString("resourceType"))
                && left.optString("id").equals(right.optString("id"))
                && left.optInt("revision") == right.optInt("revision")
                && left.optString("hash").equals(right.optString("hash"))
                && left.optString("status").equals(right.optString("status"));
    }

    /**
     * Queues the outcome of one resource in the pending results list, replacing earlier pending
     * receipts for the same resourceType and id. Inputs failing the id, revision or hash format
     * are dropped silently and the result text is cut to 500 characters. If the acknowledged
     * receipt for this resource already has the same outcome, nothing new is queued and pending
     * entries for it are discarded; otherwise an identical pending entry keeps its place or the
     * new receipt is appended at the end. Errors are swallowed, so reporting cannot break the
     * caller.
     */
    static synchronized void receipt(Context context, String resourceType, String id, int revision,
            String hash, String status, String result) {
        try {
            if (!id.matches("[a-f0-9]{16,64}") || revision < 1
                    || !hash.matches("[a-f0-9]{64}")) {
                return;
            }
            if (result == null) {
                result = "";
            }
            JSONObject receipt = new JSONObject().put("resourceType", resourceType).put("id", id)
                    .put("revision", revision).put("hash", hash)
                    .put("status", status).put("result",
                            result.length() > 500 ? result.substring(0, 500) : result);
            JSONArray acked = new JSONArray(prefs(context).getString("acceptedResults", "[]"));
            JSONArray existing = new JSONArray(prefs(context).getString("results", "[]"));
            JSONArray next = new JSONArray();
            boolean confirmed = false;
            // Only the first acknowledged entry for this resource is compared; acknowledge keeps
            // one accepted entry per resourceType:id key.
            for (int index = 0; index < acked.length(); index++) {
                JSONObject ackedReceipt = acked.optJSONObject(index);
                if (ackedReceipt != null && resourceType.equals(ackedReceipt.optString("resourceType"))
                        && id.equals(ackedReceipt.optString("id"))) {
                    confirmed = sameOutcome(receipt, ackedReceipt);
                    break;
                }
            }
            boolean inserted = false;
            // At most 149 entries are copied so that, with the new receipt appended, the list
            // holds at most 150; anything beyond is dropped. Example: 160 stored entries for other
            // resources keep the first 149 and the new receipt becomes the 150th.
            for (int index = 0; index < existing.length() && next.length() < 149; index++) {
                JSONObject old = existing.optJSONObject(index);
                if (old == null) {
                    continue;
                }
                if (resourceType.equals(old.optString("resourceType"))
                        && id.equals(old.optString("id"))) {
                    // A pending entry for the same resource survives only when the outcome is
                    // unconfirmed and identical, keeping its position; a changed outcome drops it
                    // and the new receipt goes to the end instead.
                    if (!confirmed && sameOutcome(old, receipt)) {
                        next.put(old);
                        inserted = true;
                    }
                } else {
                    next.put(old);
                }
            }
            if (!confirmed && !inserted) {
                next.put(receipt);
            }
            // The commit result is not checked; a failed write leaves the previous list in place.
            prefs(context).edit().putString("results", next.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves pending receipts that match any acknowledged entry under same, so the result text need
     * not match, into acceptedResults and leaves the rest pending. The new accepted list starts
     * with the freshly confirmed entries and refills from the old accepted list with each
     * resourceType:id key appearing once, so a newer acknowledgement replaces the older one for
     * the same resource; refilling stops once 200 entries are reached.
     */
    static synchronized void acknowledge(Context context, JSONArray acknowledged) {
        if (acknowledged == null) {
            return;
        }
        try {
            JSONArray existing = new JSONArray(prefs(context).getString("results", "[]"));
            JSONArray next = new JSONArray();
            JSONArray accepted = new JSONArray();
            JSONArray oldAccepted = new JSONArray(prefs(context).getString("acceptedResults", "[]"));
            Set<String> confirmed = new HashSet<>();
            for (int index = 0; index < existing.length(); index++) {
                JSONObject current = existing.optJSONObject(index);
                boolean matched = false;
                for (int ack = 0; ack < acknowledged.length(); ack++) {
                    if (same(current, acknowledged.optJSONObject(ack))) {
                        String key = current.optString("resourceType")
                                + ":" + current.optString("id");
                        if (confirmed.add(key)) {
                            accepted.put(current);
                        }
                        matched = true;
                        break;
                    }
                }
                // Null slots in the pending list are dropped here rather than carried over.
                if (!matched && current != null) {
                    next.put(current);
                }
            }
            for (int index = 0; index < oldAccepted.length() && accepted.length() < 200; index++) {
                JSONObject old = oldAccepted.optJSONObject(index);
                if (old != null) {
                    String key = old.optString("resourceType") + ":" + old.optString("id");
                    if (confirmed.add(key)) {
                        accepted.put(old);
                    }
                }
            }
            prefs(context).edit().putString("results", next.toString())
                    .putString("acceptedResults", accepted.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first 10 pending receipts in stored order, or fewer; an unreadable list yields
     * an empty array.
     */
    static synchronized JSONArray results(Context context) {
        try {
            JSONArray stored = new JSONArray(prefs(context).getString("results", "[]"));
            JSONArray result = new JSONArray();
            for (int index = 0; index < stored.length() && result.length() < 10; index++) {
                result.put(stored.get(index));
            }
            return result;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Wraps receipt for resource type profile. Incoming metadata carries configHash while records
     * built by meta carry hash, so the fallback lets both be reported.
     */
    private static void report(Context context, JSONObject profile, String status, String result) {
        receipt(context, "profile", profile.optString("id"), profile.optInt("revision"),
                profile.optString("configHash", profile.optString("hash")), status, result);
    }

    /**
     * Tells whether the journal holds a safeBootDisabled record, which restrictions creates when a
     * profile asks for it and removes once no profile does. When the journal cannot be read the
     * answer is true.
     */
    static synchronized boolean retainsSafeBoot(Context context) {
        try {
            return object(state(context), "flags").has("safeBootDisabled");
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Reads the flag's current state from the platform. Camera and screen capture use their own
     * getters; other flags look up the UserManager key in the admin's user restrictions and, from
     * API 34, also count as on when getUserRestrictionsGlobally reports the key. A flag outside
     * these throws.
     */
    private static boolean restriction(Context context, String flag) throws Exception {
        DevicePolicyManager dpm = KioskPolicy.dpm(context);
        if ("cameraDisabled".equals(flag)) return dpm.getCameraDisabled(KioskPolicy.admin(context));
        if ("screenCaptureDisabled".equals(flag)) {
            return dpm.getScreenCaptureDisabled(KioskPolicy.admin(context));
        }
        String key = RESTRICTIONS.get(flag);
        if (key == null) {
            throw new IllegalArgumentException("Unsupported restriction");
        }
        boolean local = dpm.getUserRestrictions(KioskPolicy.admin(context)).getBoolean(key);
        // The non-short-circuit | evaluates both lookups; the version check keeps
        // getUserRestrictionsGlobally off releases before API 34, where the method does not exist.
        return Build.VERSION.SDK_INT >= 34 ? local
                | dpm.getUserRestrictionsGlobally().getBoolean(key) : local;
    }

    /**
     * Writes the flag and reads it back through restriction, throwing when the platform state
     * differs from the requested value; callers rely on this read-back rather than on the setter
     * returning normally.
     */
    private static void setRestriction(Context context, String flag, boolean value)
            throws Exception {
        DevicePolicyManager dpm = KioskPolicy.dpm(context);
        if ("cameraDisabled".equals(flag)) dpm.setCameraDisabled(KioskPolicy.admin(context), value);
        else if ("screenCaptureDisabled".equals(flag)) {
            dpm.setScreenCaptureDisabled(KioskPolicy.admin(context), value);
        } else {
            ComponentName admin = KioskPolicy.admin(context);
            String key = RESTRICTIONS.get(flag);
            if (value) dpm.addUserRestriction(admin, key); else dpm.clearUserRestriction(admin, key);
        }
        if (value != restriction(context, flag)) {
            throw new IllegalStateException(
                    "Android не подтвердил ограничение");
        }
    }

    /**
     * Reconciles restriction flags with the union of true values across the given restriction
     * profiles. A flag is switched on if any profile wants it, and a false value or missing key
     * does not clear a flag set by another profile or source. Flags this class claimed earlier but
     * no longer wants are cleared only when their baseline was off, the kiosk does not hold safe
     * boot, and the flag is currently on; flags with baseline on are left as found.
     */
    private static void restrictions(Context context, JSONObject state,
            Collection<JSONObject> profiles) throws Exception {
        Set<String> desired = new HashSet<>();
        for (JSONObject profile : profiles) {
            if (!"restrictions".equals(profile.optString("kind"))) {
                continue;
            }
            JSONObject config = profile.getJSONObject("config");
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String flag = keys.next();
                // The validation loop finishes over every profile before any device change, so one
                // bad key aborts the whole set without touching the platform.
                if (!Arrays.asList(FLAGS).contains(flag)
                        || !(config.get(flag) instanceof Boolean)) {
                    throw new IllegalArgumentException(
                            "Некорректный набор ограничений");
                }
                if (config.getBoolean(flag)) {
                    desired.add(flag);
                }
            }
        }
        JSONObject flags = object(state, "flags");
        for (String flag : desired) {
            // The baseline is the flag's state before this class first claimed it, and later runs
            // keep it. It is saved before the flag is set, so if the set fails or the process
            // stops, a later run still knows the flag was originally off and can release it.
            if (flags.optJSONObject(flag) == null) {
                flags.put(flag, new JSONObject().put("baseline", restriction(context, flag)));
                save(context, state);
            }
            // A failure here propagates before the cleanup block below, so flags switched on
            // earlier in this loop stay on.
            setRestriction(context, flag, true);
        }
        List<String> changed = new ArrayList<>();
        try {
            // Keys are copied first because the second loop removes entries from flags.
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = flags.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            for (String flag : keys) {
                if (!desired.contains(flag)) {
                    JSONObject record = flags.getJSONObject(flag);
                    // Safe boot is not cleared while KioskPolicy.active reports true for an empty
                    // config.
                    boolean retainedByKiosk = "safeBootDisabled".equals(flag)
                            && KioskPolicy.active(context, new JSONObject());
                    // Example: a flag with baseline false that reads on is cleared and listed in
                    // changed; one with baseline true, or one already off, is left alone and only
                    // dropped from the journal below.
                    if (!record.optBoolean("baseline") && !retainedByKiosk
                            && restriction(context, flag)) {
                        setRestriction(context, flag, false);
                        changed.add(flag);
                    }
                }
            }
            // Records of unwanted flags are removed even when the flag was left on, so this class
            // no longer claims them; this runs only after every clear above succeeded.
            for (String flag : keys) {
                if (!desired.contains(flag)) flags.remove(flag);
            }
            save(context, state);
        } catch (Exception error) {
            for (String flag : changed) {
                try {
                    setRestriction(context, flag, true);
                } catch (Exception restoreError) {
                }
            }
            throw error;
        }
    }

    /**
     * Converts managed-configuration JSON into a Bundle, enforcing limits at every nested level:
     * depth up to 5, at most 100 keys, at most 8192 UTF-8 bytes of serialized JSON, keys of 1 to
     * 200 characters, arrays of at most 100 elements. Supported values are booleans, strings,
     * whole numbers within int range, nested objects, arrays of objects as Bundle[] and arrays of
     * strings; anything else, JSON null included, throws.
     */
    private static Bundle bundle(JSONObject object, int depth) throws Exception {
        if (depth > 5 || object.length() > 100
                || object.toString().getBytes(StandardCharsets.UTF_8).length > 8192) {
            throw new IllegalArgumentException(
                    "Managed configuration exceeds limits");
        }
        Bundle result = new Bundle();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.isEmpty() || key.length() > 200) {
                throw new IllegalArgumentException(
                        "Invalid managed configuration key");
            }
            Object value = object.get(key);
            if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Number) {
                // Numbers are stored as int: 7 and 7.0 become 7, while 7.5, NaN and 3000000000 are
                // rejected, so reading back through jsonValue yields Integer and exact comparisons
                // match.
                double number = ((Number) value).doubleValue();
                if (!Double.isFinite(number) || number != Math.rint(number)
                        || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException(
                            "Unsupported managed number");
                }
                result.putInt(key, (int) number);
            } else if (value instanceof JSONObject) {
                result.putBundle(key, bundle((JSONObject) value, depth + 1));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (array.length() > 100) {
                    throw new IllegalArgumentException(
                            "Managed array too long");
                }
                // The first element decides the array type: if it is an object, every element must
                // be one, since getJSONObject throws otherwise; an empty array becomes an empty
                // String[].
                if (array.length() > 0 && array.opt(0) instanceof JSONObject) {
                    Bundle[] bundles = new Bundle[array.length()];
                    for (int index = 0; index < array.length(); index++) {
                        bundles[index] = bundle(array.getJSONObject(index), depth + 1);
                    }
                    result.putParcelableArray(key, bundles);
                } else {
                    String[] strings = new String[array.length()];
                    for (int index = 0; index < array.length(); index++) {
                        if (!(array.get(index) instanceof String)) {
                            throw new IllegalArgumentException(
                                    "Managed array must contain strings or bundles");
                        }
                        strings[index] = array.getString(index);
                    }
                    result.putStringArray(key, strings);
                }
            } else {
                throw new IllegalArgumentException(
                        "Unsupported managed configuration value");
            }
        }
        return result;
    }

    /**
     * Converts a value read from a Bundle back to JSON for journaling and comparison. Each nested
     * Bundle raises depth by one and more than 5 levels throws. Only the types bundle produces are
     * accepted: String, Boolean, Integer, String[] and Parcelable[] holding Bundles; a Long or
     * int[] set by another source throws, which fails the app operation that read it.
     */
    private static Object jsonValue(Object value, int depth) throws Exception {
        if (depth > 5) {
            throw new IllegalArgumentException(
                    "Existing managed configuration too deep");
        }
        if (value instanceof Bundle) return jsonBundle((Bundle) value, depth + 1);
        if (value instanceof String || value instanceof Boolean || value instanceof Integer) {
            return value;
        }
        if (value instanceof String[]) return new JSONArray(Arrays.asList((String[]) value));
        if (value instanceof Parcelable[]) {
            JSONArray array = new JSONArray();
            for (Parcelable item : (Parcelable[]) value) {
                if (!(item instanceof Bundle)) {
                    throw new IllegalArgumentException(
                            "Unsupported existing managed value");
                }
                array.put(jsonBundle((Bundle) item, depth + 1));
            }
            return array;
        }
        throw new IllegalArgumentException(
                "Unsupported existing managed value");
    }

    /**
     * Turns each Bundle key into a JSON entry through jsonValue at the same depth; jsonValue adds
     * a level only when it meets a nested Bundle.
     */
    private static JSONObject jsonBundle(Bundle bundle, int depth) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : bundle.keySet()) {
            result.put(key, jsonValue(bundle.get(key), depth));
        }
        return result;
    }

    /**
     * Tells whether value deep-equals one of the values journaled as possibly written by this
     * class for key; a key with no candidate array yields false.
     */
    private static boolean candidate(JSONObject candidates, String key, Object value)
            throws Exception {
        JSONArray values = candidates.optJSONArray(key);
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (exact(value, values.get(index))) return true;
        }
        return false;
    }

    /**
     * Reconciles one package's managed configuration so the keys in values hold those values,
     * while keys this class wrote earlier but no longer wants go back to their baseline, and only
     * if the device still holds a value this class wrote. Per package the journal keeps baseline
     * (presence and value of each key before the first write), candidates (values possibly
     * written, up to 4 per key) and last. apply passes an empty values object to withdraw a
     * package.
     */
    private static void app(Context context, JSONObject state, String packageName,
            JSONObject values) throws Exception {
        // The package name needs at least two dot-separated segments each starting with a letter,
        // at most 255 characters, and must not be this app.
        if (!packageName.matches("[A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+") || packageName.length() > 255
                || packageName.equals(context.getPackageName())) {
            throw new IllegalArgumentException(
                    "Некорректное целевое приложение");
        }
        // getPackageInfo throws when the package is not installed, so new values need the target
        // present; withdrawal with empty values skips the check and does not depend on the package
        // being installed.
        if (values.length() > 0) context.getPackageManager().getPackageInfo(packageName, 0);
        Bundle desired = bundle(values, 0);
        DevicePolicyManager dpm = KioskPolicy.dpm(context);
        Bundle current = dpm.getApplicationRestrictions(KioskPolicy.admin(context), packageName);
        if (current == null) current = new Bundle();
        Bundle next = new Bundle(current);
        JSONObject records = object(state, "apps");
        JSONObject record = records.optJSONObject(packageName);
        if (record == null) {
            record = new JSONObject().put("baseline", new JSONObject()).put("last", new JSONObject())
                    .put("candidates", new JSONObject());
            records.put(packageName, record);
        }
        JSONObject baseline = record.getJSONObject("baseline");
        JSONObject candidates = object(record, "candidates");
        JSONObject last = record.getJSONObject("last");
        // Entries in last are folded into candidates where a key has none, so a record holding
        // only last still marks those values as this class's own.
        Iterator<String> migrated = last.keys();
        while (migrated.hasNext()) {
            String key = migrated.next();
            if (!candidates.has(key)) {
                candidates.put(key, new JSONArray().put(last.get(key)));
            }
        }
        Set<String> owned = new HashSet<>();
        for (String key : desired.keySet()) {
            // Baseline is captured from the device only the first time a key is claimed, so after
            // several changes the original value is still what gets restored.
            if (!baseline.has(key)) {
                JSONObject original = new JSONObject().put("present", current.containsKey(key));
                if (current.containsKey(key)) original.put("value", jsonValue(current.get(key), 0));
                baseline.put(key, original);
            }
            Object value = jsonValue(desired.get(key), 0);
            JSONArray written = candidates.optJSONArray(key);
            if (written == null) {
                written = new JSONArray();
                candidates.put(key, written);
            }
            // A new value is appended to the key's candidates; with 4 unconfirmed values already
            // listed the call refuses, which bounds the list across repeated failed writes.
            if (!candidate(candidates, key, value)) {
                if (written.length() >= 4) {
                    throw new IllegalStateException(
                            "Необходимо завершить предыдущую операцию managed configuration");
                }
                written.put(value);
            }
            owned.add(key);
        }
        // The journal is saved with the new candidates before the platform write, so if the write
        // lands but confirmation or the process fails, a later run still recognises the value as
        // its own.
        save(context, state);
        Iterator<String> removalKeys = candidates.keys();
        while (removalKeys.hasNext()) {
            String key = removalKeys.next();
            // A released key is restored only if its current value still matches one of this
            // class's candidates; a value changed by another source stays and the key is not added
            // to owned. Example: baseline absent, this class wrote x, device shows x, so the key
            // is removed; device shows y, so it is untouched.
            if (!desired.containsKey(key) && current.containsKey(key)
                    && candidate(candidates, key, jsonValue(current.get(key), 0))) {
                JSONObject original = baseline.getJSONObject(key);
                if (original.getBoolean("present")) {
                    next.putAll(bundle(new JSONObject().put(key, original.get("value")), 0));
                } else next.remove(key);
                owned.add(key);
            }
        }
        // Desired values are put last so they win over any restoration; keys outside owned pass
        // through from current unchanged.
        next.putAll(desired);
        dpm.setApplicationRestrictions(KioskPolicy.admin(context), packageName, next);
        Bundle confirmed = dpm.getApplicationRestrictions(KioskPolicy.admin(context), packageName);
        if (confirmed == null) confirmed = new Bundle();
        // Only owned keys are verified after the write: presence must agree and values must
        // deep-equal once both are converted with jsonValue.
        for (String key : owned) {
            if (confirmed.containsKey(key) != next.containsKey(key)
                    || (next.containsKey(key) && !exact(jsonValue(confirmed.get(key), 0),
                    jsonValue(next.get(key), 0)))) {
                throw new IllegalStateException(
                        "Android не подтвердил managed configuration");
            }
        }
        // After confirmation the record is rebuilt for the desired keys alone: one candidate each,
        // the confirmed value, last set to desired, and baseline trimmed to those keys, so
        // released keys leave no journal entry.
        JSONObject lastCandidates = new JSONObject();
        JSONObject acknowledged = new JSONObject();
        for (String key : desired.keySet()) {
            lastCandidates.put(key, new JSONArray().put(jsonValue(desired.get(key), 0)));
            acknowledged.put(key, baseline.get(key));
        }
        record.put("last", jsonBundle(desired, 0)).put("candidates", lastCandidates)
                .put("baseline", acknowledged);
        save(context, state);
    }

    /**
     * Accepts one public CA certificate in PEM: at most 8192 characters, no PRIVATE KEY marker,
     * starting with a certificate header, parsing to exactly one X.509 certificate whose basic
     * constraints mark it as a CA, since getBasicConstraints returns -1 otherwise. Returns the DER
     * encoding used by the platform calls and for the fingerprint.
     */
    private static byte[] certificate(JSONObject config) throws Exception {
        String pem = config.getString("pem");
        if (pem.length() > 8192 || pem.contains("PRIVATE KEY")
                || !pem.trim().startsWith("-----BEGIN CERTIFICATE-----")) {
            throw new IllegalArgumentException(
                    "Нужен публичный CA PEM");
        }
        Collection<? extends Certificate> parsed =
                CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        if (parsed.size() != 1) {
            throw new IllegalArgumentException(
                    "Нужен один CA сертификат");
        }
        X509Certificate certificate = (X509Certificate) parsed.iterator().next();
        if (certificate.getBasicConstraints() < 0) {
            throw new IllegalArgumentException(
                    "Сертификат не является CA");
        }
        return certificate.getEncoded();
    }

    /**
     * Installs the CA if missing and records whether this class owns it, keyed by the SHA-256 hex
     * fingerprint of the DER. owned later decides whether apply uninstalls it when the profile is
     * withdrawn; prepared marks an install in progress and is saved before installCaCert.
     */
    private static String cert(Context context, JSONObject state, JSONObject config)
            throws Exception {
        // An expired or not yet valid certificate throws here, before anything is journaled or
        // installed.
        byte[] certificate = certificate(config);
        ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate))).checkValidity();
        String fingerprint = EnterpriseCrypto.hex(MessageDigest.getInstance("SHA-256")
                .digest(certificate));
        JSONObject certs = object(state, "certs");
        JSONObject certState = certs.optJSONObject(fingerprint);
        DevicePolicyManager dpm = KioskPolicy.dpm(context);
        boolean installed = dpm.hasCaCertInstalled(KioskPolicy.admin(context), certificate);
        // A certificate first seen already installed is recorded with owned and prepared both
        // false and returns at the next branch unchanged, so a CA placed by another source is not
        // claimed.
        if (certState == null) {
            certState = new JSONObject().put("der", Base64.encodeToString(certificate, Base64.NO_WRAP))
                    .put("owned", false).put("prepared", !installed);
            certs.put(fingerprint, certState);
            save(context, state);
        }
        if (!installed) {
            certState.put("prepared", true);
            save(context, state);
            // Success needs both a true return value and a fresh hasCaCertInstalled check.
            if (!dpm.installCaCert(KioskPolicy.admin(context), certificate)
                    || !dpm.hasCaCertInstalled(KioskPolicy.admin(context), certificate)) {
                throw new IllegalStateException(
                        "Android не подтвердил установку CA");
            }
            certState.put("owned", true);
        } else if (!certState.optBoolean("prepared")) {
            return fingerprint;
        } else {
            certState.put("owned", false);
        }
        certState.put("prepared", false);
        save(context, state);
        return fingerprint;
    }

    /**
     * Delegates alias selection for the requesting uid and host to ScepProfiles with the current
     * journal; any failure, an unreadable journal included, returns null.
     */
    static synchronized String chooseKeyAlias(Context context, int uid, String host) {
        try {
            return ScepProfiles.choose(context, state(context), uid, host);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns up to 5 stored revocation results in the map's key order; entries stay stored until
     * acknowledgeScepRevocations removes them by fingerprint.
     */
    static synchronized JSONArray scepRevocationResults(Context context) {
        try {
            JSONObject stored = new JSONObject(prefs(context)
                    .getString("scepRevocationResults", "{}"));
            JSONArray results = new JSONArray();
            Iterator<String> keys = stored.keys();
            while (keys.hasNext() && results.length() < 5) {
                results.put(stored.getJSONObject(keys.next()));
            }
            return results;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Deletes the stored revocation results for the listed fingerprints; fingerprints with no
     * entry are ignored.
     */
    static synchronized void acknowledgeScepRevocations(Context context, JSONArray fingerprints) {
        if (fingerprints == null) {
            return;
        }
        try {
            JSONObject stored = new JSONObject(prefs(context)
                    .getString("scepRevocationResults", "{}"));
            for (int index = 0; index < fingerprints.length(); index++) {
                stored.remove(fingerprints.optString(index));
            }
            prefs(context).edit()
                    .putString("scepRevocationResults", stored.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles at most the first 5 slots of records, null or invalid slots counting toward that
     * limit. Each fingerprint is first marked in scepRevoked and saved, so the mark persists even
     * if removal fails. If it matches the active certificate of its SCEP profile, the profile is
     * deauthorized, dependent EAP-TLS Wi-Fi profiles are removed and ScepProfiles removes the
     * profile's keys; otherwise the status reports an earlier removal or that the key was not
     * found. The outcome is stored per fingerprint for scepRevocationResults.
     */
    static synchronized void revokeScep(Context context, JSONArray records) {
        if (records == null) {
            return;
        }
        for (int index = 0; index < records.length() && index < 5; index++) {
            JSONObject record = records.optJSONObject(index);
            if (record == null) {
                continue;
            }
            String profileId = record.optString("profileId");
            String fingerprint = record.optString("fingerprint");
            if (!profileId.matches("[a-f0-9]{24}") || !fingerprint.matches("[a-f0-9]{64}")) {
                continue;
            }
            String status = "failed";
            String result;
            try {
                JSONObject state = state(context);
                JSONObject revoked = object(state, "scepRevoked");
                JSONObject scepState = object(state, "scep").optJSONObject(profileId);
                JSONObject active = scepState == null ? null : scepState.optJSONObject("active");
                // owned is true only when an earlier run already removed this fingerprint; that
                // status is kept rather than downgraded to blocked.
                boolean owned = "removed".equals(revoked.optString(fingerprint));
                revoked.put(fingerprint, owned ? "removed" : "blocked");
                save(context, state);
                if (active != null && fingerprint.equals(active.optString("fingerprint"))) {
                    // Authorization is withdrawn and saved before any removal starts.
                    scepState.put("authorized", false);
                    save(context, state);
                    JSONObject profiles = object(state, "profiles");
                    List<String> wifiIds = new ArrayList<>();
                    Iterator<String> keys = profiles.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject profile = profiles.optJSONObject(key);
                        if (profile != null && "wifi_eap_tls".equals(profile.optString("kind"))
                                && profileId.equals(profile.getJSONObject("config")
                                .optString("scepProfileId"))) wifiIds.add(key);
                    }
                    // Wi-Fi removal errors are ignored so the key removal below still runs; an
                    // error from ScepProfiles.remove goes to the catch, leaving status failed with
                    // the fingerprint still marked.
                    for (String wifiId : wifiIds) {
                        try {
                            ManagedWifiPolicy.remove(context, state, wifiId,
                                    () -> save(context, state));
                        } catch (Exception ignored) {
                        }
                    }
                    ScepProfiles.remove(context, state, profileId, () -> save(context, state));
                    revoked.put(fingerprint, "removed");
                    save(context, state);
                    status = "removed";
                    result = "Принадлежащие NORTHWIND ключи отозванного SCEP-профиля удалены; "
                            + "отсутствие ключей подтверждено Android KeyChain.";
                } else if (owned) {
                    status = "removed";
                    result = "Собственный ключ был удалён ранее и не восстанавливался.";
                } else {
                    status = "not_present";
                    result = "Этот сертификат не найден в активном журнале SCEP. "
                            + "Удаление конкретного ключа этой синхронизацией не подтверждено.";
                }
            } catch (Exception error) {
                result = "Android не подтвердил удаление отозванного ключа ("
                        + error.getClass().getSimpleName()
                        + "). Повторное использование заблокировано журналом.";
            }
            try {
                JSONObject stored = new JSONObject(prefs(context)
                        .getString("scepRevocationResults", "{}"));
                // Stored results are capped at 100 fingerprints; a new fingerprint past that cap
                // is not recorded, while an existing one is overwritten with the latest outcome.
                if (stored.length() < 100 || stored.has(fingerprint)) {
                    stored.put(fingerprint, new JSONObject().put("profileId", profileId)
                            .put("fingerprint", fingerprint).put("status", status)
                            .put("result", result));
                }
                prefs(context).edit()
                        .putString("scepRevocationResults", stored.toString()).commit();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reports leaf certificates of active SCEP enrollments, at most 5 per call, rotating through
     * profile ids so that larger sets are covered across calls. A profile qualifies only when
     * authorized, still present as a scep profile whose hash matches the active enrollment, and
     * when KeyChain returns a chain whose leaf fingerprint equals the journaled one.
     */
    static synchronized JSONArray scepCertificates(Context context) {
        JSONArray result = new JSONArray();
        try {
            JSONObject state = state(context);
            JSONObject profiles = state.optJSONObject("profiles");
            JSONObject scep = state.optJSONObject("scep");
            if (profiles == null || scep == null) {
                return result;
            }
            List<String> ids = new ArrayList<>();
            Iterator<String> keys = scep.keys();
            while (keys.hasNext()) ids.add(keys.next());
            // Sorting gives the persisted cursor a fixed order to index into.
            Collections.sort(ids);
            if (ids.isEmpty()) return result;
            // Example: with 7 ids and stored cursor 4, ids at 4, 5, 6, 0, 1, 2, 3 are tried until
            // 5 are reported, and the next cursor is (4 + 5) % 7 = 2; the modulo also copes with a
            // cursor saved when there were more ids.
            int cursor = prefs(context).getInt("scepReportCursor", 0) % ids.size();
            for (int index = 0; index < ids.size() && result.length() < 5; index++) {
                String profileId = ids.get((cursor + index) % ids.size());
                JSONObject scepState = scep.optJSONObject(profileId);
                JSONObject active = scepState == null ? null : scepState.optJSONObject("active");
                JSONObject profile = profiles.optJSONObject(profileId);
                if (scepState == null || !scepState.optBoolean("authorized") || active == null || profile == null
                        || !"scep".equals(profile.optString("kind"))
                        || !active.optString("hash").equals(profile.optString("hash"))) {
                    continue;
                }
                X509Certificate[] chain = KeyChain.getCertificateChain(context, active.getString("alias"));
                if (chain == null || chain.length == 0
                        || !ScepProtocol.fingerprint(chain[0]).equals(active.optString("fingerprint"))) {
                    continue;
                }
                // An expired or not yet valid leaf is left out; the other profiles are still reported.
                try { chain[0].checkValidity(); } catch (CertificateException invalid) { continue; }
                // The DER is Base64-encoded and broken into 64-character lines between PEM
                // markers; a result over 8192 characters is skipped.
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP)
                        .replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----\n";
                if (pem.length() <= 8192) {
                    result.put(new JSONObject().put("profileId", profileId)
                            .put("revision", profile.getInt("revision"))
                            .put("configHash", profile.getString("hash"))
                            .put("certificatePem", pem));
                }
            }
            // The cursor moves by 5 whether or not 5 were reported and is written with apply,
            // asynchronously; an exception earlier in the loop leaves it unchanged.
            prefs(context).edit().putInt("scepReportCursor", (cursor + 5) % ids.size()).apply();
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Validates the profile's keys and boolean values, throwing on anything else, and returns
     * false when WorkProfileProvisioning.profileOwner reports true and the profile sets USB file
     * transfer, safe boot or factory reset to disabled; apply turns that false into an unsupported
     * outcome.
     */
    private static boolean profileRestrictions(Context context, JSONObject profile)
            throws Exception {
        JSONObject config = profile.getJSONObject("config");
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String flag = keys.next();
            if (!Arrays.asList(FLAGS).contains(flag) || !(config.get(flag) instanceof Boolean)) {
                throw new IllegalArgumentException(
                        "Некорректное ограничение Android");
            }
            if (WorkProfileProvisioning.profileOwner(context) && config.getBoolean(flag)
                    && Arrays.asList("usbFileTransferDisabled",
                    "safeBootDisabled", "factoryResetDisabled").contains(flag)) return false;
        }
        return true;
    }

    /**
     * Applies a full version-1 list of at most 50 profiles; any profile in the journal but absent
     * from the list is withdrawn. A null envelope, another version, or a missing or oversized list
     * returns without receipts. One invalid entry or duplicate id fails the whole run in the final
     * catch. The journal's profiles map is replaced at the end with records of applied profiles
     * plus earlier records kept for profiles that failed or could not be withdrawn.
     */
    static synchronized void apply(Context context, JSONObject envelope) {
        if (envelope == null || envelope.optInt("version") != 1) return;
        JSONArray metadata = envelope.optJSONArray("profiles");
        if (metadata == null || metadata.length() > 50) return;
        try {
            Set<String> incoming = new HashSet<>();
            for (int index = 0; index < metadata.length(); index++) {
                if (!validMeta(metadata.optJSONObject(index))
                        || !incoming.add(metadata.getJSONObject(index).getString("id"))) {
                    throw new IllegalArgumentException(
                            "Некорректный полный список профилей");
                }
            }
            JSONObject state = state(context);
            JSONObject oldStates = object(state, "profiles");
            JSONObject nextStates = new JSONObject();
            Set<String> packageNames = new HashSet<>();
            List<JSONObject> restrictions = new ArrayList<>();
            List<JSONObject> ordered = new ArrayList<>();
            List<JSONObject> scep = new ArrayList<>();
            Set<String> scepIds = new HashSet<>();
            for (int index = 0; index < metadata.length(); index++) {
                JSONObject profile = metadata.getJSONObject(index);
                if ("scep".equals(profile.optString("kind"))) {
                    scep.add(profile);
                    scepIds.add(profile.getString("id"));
                }
            }
            // SCEP-профили обрабатываются первыми, начиная со следующего после последней попытки.
            String attempted = state.optString("scepLastAttempt");
            for (int index = 0; index < scep.size(); index++) {
                if (scep.get(index).optString("id").equals(attempted)) {
                    // Example: SCEP ids [A, B, C] with B last attempted rotate by -2 to [C, A, B];
                    // if no id matches, the envelope order is kept.
                    Collections.rotate(scep, -(index + 1));
                    break;
                }
            }
            ordered.addAll(scep);
            // Other kinds follow in envelope order after every SCEP profile, so app, email and
            // Wi-Fi profiles run after this run's enrollment attempts.
            for (int index = 0; index < metadata.length(); index++) {
                if (!"scep".equals(metadata.getJSONObject(index).optString("kind"))) {
                    ordered.add(metadata.getJSONObject(index));
                }
            }
            ScepProfiles.begin();
            for (JSONObject profile : ordered) {
                String id = profile.getString("id");
                String kind = profile.getString("kind");
                incoming.add(id);
                JSONObject preserved = oldStates.optJSONObject(id);
                try {
                    // When WorkProfileProvisioning.managed reports false nothing is applied, and
                    // the earlier record is carried over so its resources are not torn down.
                    if (!WorkProfileProvisioning.managed(context)) {
                        report(context, profile, "unsupported",
                                "Настройки требуют Android Enterprise Device Owner или "
                                        + "владельца рабочего профиля");
                        if (preserved != null) nextStates.put(id, preserved);
                        continue;
                    }
                    JSONObject config = profile.getJSONObject("config");
                    // Restriction profiles are only validated and collected here; they are applied
                    // together after the loop, which also reports them.
                    if ("restrictions".equals(kind)) {
                        if (profileRestrictions(context, profile)) {
                            restrictions.add(profile);
                        } else {
                            throw new UnsupportedOperationException(
                                    "Рабочий профиль не управляет USB, безопасной загрузкой "
                                            + "и сбросом всего устройства");
                        }
                        continue;
                    } else if ("app_config".equals(kind) || "email".equals(kind)) {
                        String packageName = config.getString("packageName");
                        // The managedConfig goes through ScepProfiles.resolve with the set of
                        // incoming SCEP ids before app writes it.
                        app(context, state, packageName, ScepProfiles.resolve(state, config.getJSONObject("managedConfig"),
                                scepIds, config.getString("packageName")));
                        report(context, profile, "applied",
                                "Managed configuration принята Android в управляемом пользователе/профиле; "
                        + "обработка зависит от целевого приложения. Синхронизацию почты лаунчер не выполняет.");
                    } else if ("certificate".equals(kind)) {
                        cert(context, state, config);
                        report(context, profile, "applied",
                                "Публичный CA присутствует в хранилище управляемого пользователя/профиля. Доверие зависит от целевого приложения.");
                    } else if ("vpn".equals(kind)) {
                        throw new UnsupportedOperationException(
                                "Профили VPN больше не поддерживаются");
                    } else if ("scep".equals(kind)) {
                        ScepProfiles.Outcome outcome = ScepProfiles.apply(context, state,
                                profile, () -> save(context, state));
                        report(context, profile, outcome.status, outcome.result);
                    } else if ("wifi_eap_tls".equals(kind)) {
                        ManagedWifiPolicy.apply(context, state,
                                profile, scepIds,
                                () -> save(context, state));
                        report(context, profile, "applied",
                                "Android подтвердил конфигурацию EAP-TLS с закреплённым CA "
                                + "и SCEP-ключом. Подключение к точке доступа не подтверждалось.");
                    } else throw new UnsupportedOperationException(
                            "Тип профиля не поддерживается");
                    // A fresh journal record is written only for a profile applied without
                    // exception; the catch keeps the earlier record, if any, instead.
                    nextStates.put(id, meta(profile));
                } catch (Exception error) {
                    // Status is pending for ScepProfiles.Pending, unsupported for
                    // UnsupportedOperationException, which covers vpn, unknown kinds and
                    // device-wide flags under a work profile, and failed for anything else.
                    report(context, profile, error instanceof ScepProfiles.Pending ? "pending"
                            : error instanceof UnsupportedOperationException ? "unsupported" : "failed",
                            (error instanceof ScepProfiles.Pending
                                    ? "Ожидается сертификат SCEP и разрешение целевому приложению. "
                                    : "") + "Android не подтвердил профиль ("
                                    + error.getClass().getSimpleName()
                                    + "). Предыдущие принадлежащие профилю настройки "
                                    + "сохранены, где возможно.");
                    if (preserved != null) {
                        nextStates.put(id, preserved);
                    }
                }
            }
            // Ограничения применяются одним набором вместе с уже сохранёнными профилями ограничений.
            boolean restrictionsApplied = true;
            // desired merges this run's restriction profiles with restriction records already in
            // nextStates, which at this point are earlier records kept because their profile
            // failed or was unsupported, so their flags are not released.
            if (WorkProfileProvisioning.managed(context)) {
                try {
                    List<JSONObject> desired = new ArrayList<>(restrictions);
                    Iterator<String> kept = nextStates.keys();
                    while (kept.hasNext()) {
                        JSONObject record = nextStates.getJSONObject(kept.next());
                        if ("restrictions".equals(record.optString("kind"))) {
                            desired.add(record);
                        }
                    }
                    restrictions(context, state, desired);
                    for (JSONObject profile : restrictions) {
                        nextStates.put(profile.getString("id"), meta(profile));
                        report(context, profile, "applied",
                                "Требуемые ограничения подтверждены Android для управляемого пользователя/профиля. "
                                        + "false не снимает ограничения другого источника.");
                    }
                } catch (Exception error) {
                    // On failure every new restriction profile is reported failed and falls back
                    // to its earlier record; restrictionsApplied false also keeps old restriction
                    // profiles from being reported removed below.
                    for (JSONObject profile : restrictions) {
                        report(context, profile, "failed",
                                "Android не подтвердил весь набор ограничений ("
                                        + error.getClass().getSimpleName()
                                        + "). Предыдущие ограничения сохранены, где возможно.");
                        JSONObject preserved = oldStates.optJSONObject(profile.optString("id"));
                        if (preserved != null) {
                            nextStates.put(profile.getString("id"), preserved);
                        }
                    }
                    restrictionsApplied = false;
                }
            }
            // Collects what the final record set still needs so the cleanup keeps those resources:
            // package names, CA fingerprints, SCEP ids and whether a vpn record survives. A
            // certificate record that no longer parses contributes no fingerprint.
            Set<String> certificates = new HashSet<>();
            Set<String> scepOwners = new HashSet<>();
            Set<String> failedOwners = new HashSet<>();
            boolean vpnPresent = false;
            for (Iterator<String> kept = nextStates.keys(); kept.hasNext();) {
                JSONObject record = nextStates.getJSONObject(kept.next());
                JSONObject config = record.getJSONObject("config");
                String kind = record.optString("kind");
                if (("app_config".equals(kind) || "email".equals(kind))) {
                    packageNames.add(config.optString("packageName"));
                }
                if ("certificate".equals(kind)) {
                    try {
                        certificates.add(EnterpriseCrypto.hex(MessageDigest.getInstance("SHA-256")
                                .digest(certificate(config))));
                    } catch (Exception ignored) {
                    }
                }
                if ("scep".equals(kind)) {
                    scepOwners.add(record.getString("id"));
                }
                if ("vpn".equals(kind)) {
                    vpnPresent = true;
                }
            }
            // Cleanup runs only under management; every owner whose removal throws lands in
            // failedOwners with a kind prefix for the withdrawal decision below.
            if (WorkProfileProvisioning.managed(context)) {
                JSONObject wifiStates = state.optJSONObject("wifi");
                if (wifiStates != null) {
                    List<String> wifiIds = new ArrayList<>();
                    Iterator<String> wifiKeys = wifiStates.keys();
                    while (wifiKeys.hasNext()) wifiIds.add(wifiKeys.next());
                    for (String profileId : wifiIds) {
                        // Wi-Fi state is kept for any id in the incoming list, including profiles
                        // that failed in this run.
                        if (incoming.contains(profileId)) continue;
                        try {
                            ManagedWifiPolicy.remove(context, state, profileId, () -> save(context, state));
                        } catch (Exception error) {
                            failedOwners.add("wifi:" + profileId);
                        }
                    }
                }
                JSONObject apps = object(state, "apps");
                List<String> appNames = new ArrayList<>();
                for (Iterator<String> keys = apps.keys(); keys.hasNext();) appNames.add(keys.next());
                for (String packageName : appNames) {
                    if (packageNames.contains(packageName)) continue;
                    try {
                        // Applying an empty configuration releases the keys this class still holds
                        // for the package, restoring baselines where the device still has this
                        // class's value; the package record is then dropped and the journal saved.
                        app(context, state, packageName, new JSONObject());
                        apps.remove(packageName);
                        save(context, state);
                    } catch (Exception error) {
                        failedOwners.add("app:" + packageName);
                    }
                }
                JSONObject certs = object(state, "certs");
                List<String> digests = new ArrayList<>();
                for (Iterator<String> keys = certs.keys(); keys.hasNext();) digests.add(keys.next());
                for (String digest : digests) {
                    if (certificates.contains(digest)) continue;
                    try {
                        JSONObject certState = certs.getJSONObject(digest);
                        // Only a CA this class installed is uninstalled, and the removal must be
                        // confirmed by hasCaCertInstalled; a CA recorded as not owned just loses
                        // its journal entry.
                        if (certState.optBoolean("owned")) {
                            byte[] certificate = Base64.decode(certState.getString("der"), Base64.NO_WRAP);
                            KioskPolicy.dpm(context).uninstallCaCert(KioskPolicy.admin(context), certificate);
                            if (KioskPolicy.dpm(context)
                                    .hasCaCertInstalled(KioskPolicy.admin(context), certificate)) {
                                throw new IllegalStateException(
                                        "CA removal not confirmed");
                            }
                        }
                        certs.remove(digest);
                        save(context, state);
                    } catch (Exception error) {
                        failedOwners.add("cert:" + digest);
                    }
                }
                // VpnPolicy removes its state whenever no kept record is of kind vpn; new vpn
                // profiles are rejected above, so only earlier records carried over can hold it.
                if (!vpnPresent) {
                    try {
                        VpnPolicy.remove(context, state, () -> save(context, state));
                    } catch (Exception error) {
                        failedOwners.add("vpn");
                    }
                }
                JSONObject scepStates = state.optJSONObject("scep");
                if (scepStates != null) {
                    List<String> scepKeys = new ArrayList<>();
                    for (Iterator<String> keys = scepStates.keys(); keys.hasNext();) scepKeys.add(keys.next());
                    for (String scepId : scepKeys) {
                        if (scepOwners.contains(scepId)) continue;
                        try {
                            ScepProfiles.remove(context, state, scepId, () -> save(context, state));
                        } catch (Exception error) {
                            failedOwners.add("scep:" + scepId);
                        }
                    }
                }
            }
            // Profiles in the old journal but missing from the incoming list are withdrawn. A
            // withdrawal is reported removed and dropped only when the matching cleanup did not
            // fail; otherwise the record is kept in nextStates and reported failed so the next
            // sync retries it. Without management every withdrawal is kept.
            Iterator<String> states = oldStates.keys();
            while (states.hasNext()) {
                String id = states.next();
                if (incoming.contains(id)) continue;
                JSONObject recorded = oldStates.getJSONObject(id);
                JSONObject config = recorded.getJSONObject("config");
                String kind = recorded.optString("kind");
                boolean supported = WorkProfileProvisioning.managed(context);
                if ("restrictions".equals(kind) && !restrictionsApplied) supported = false;
                if (("app_config".equals(kind) || "email".equals(kind))
                        && failedOwners.contains("app:" + config.optString("packageName")))
                    supported = false;
                // A certificate record that cannot be parsed again cannot be matched to its
                // cleanup entry, so it is kept.
                if ("certificate".equals(kind)) {
                    try {
                        if (failedOwners.contains("cert:" + EnterpriseCrypto.hex(
                                MessageDigest.getInstance("SHA-256").digest(certificate(config))))) supported = false;
                    } catch (Exception ignored) {
                        supported = false;
                    }
                }
                if ("vpn".equals(kind) && failedOwners.contains("vpn")) supported = false;
                if ("scep".equals(kind) && failedOwners.contains("scep:" + id)) supported = false;
                if ("wifi_eap_tls".equals(kind) && failedOwners.contains("wifi:" + id)) supported = false;
                if (supported) {
                    report(context, recorded, "removed",
                            "Назначение снято; удалены только принадлежащие NORTHWIND изменения и ключи. Сторонние настройки сохранены.");
                } else {
                    nextStates.put(id, recorded);
                    report(context, recorded, "failed",
                            "Безопасное снятие профиля не подтверждено; журнал сохранён для повторной синхронизации.");
                }
            }
            // The new record set is saved last; earlier saves in this run stored intermediate
            // ownership data such as baselines, candidates and removed entries.
            state.put("profiles", nextStates);
            save(context, state);
        } catch (Exception error) {
            // Reached when validation fails, the journal cannot be read or saved, or a step
            // outside the per-profile handlers throws; entries that fail validMeta get no receipt.
            for (int index = 0; index < metadata.length(); index++) {
                JSONObject profile = metadata.optJSONObject(index);
                if (validMeta(profile)) {
                    report(context, profile, "failed",
                                    "Не удалось обработать защищённый журнал профилей ("
                            + error.getClass().getSimpleName() + ")");
                }
            }
        }
    }
}
