/*
 * Replaces DevicePolicyManager calls with static maps and sets that reset() clears between tests;
 * key pairs, certificate chains and grants are tied by alias, and removing a pair drops all of
 * them.
 */
package ru.evtevex.stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Stand-in for the DevicePolicyManager calls that Robolectric does not emulate, keeping the state
 * a device keeps: user restrictions read back per admin, screen capture, the CA store, KeyChain key
 * pairs with their certificates, key grants to apps and to Wi-Fi, and whether provisioning may
 * start (only while this app manages nothing). {@link KeyChainShadow}
 * reads the same key store. Used by the tests.
 */
@Implements(DevicePolicyManager.class)
public class DevicePolicyShadow extends ShadowDevicePolicyManager {
    static final Map<String, PrivateKey> KEYS = new ConcurrentHashMap<>();
    static final Map<String, X509Certificate[]> CHAINS = new ConcurrentHashMap<>();
    public static final Map<String, Set<String>> APP_GRANTS = new ConcurrentHashMap<>();
    public static final Set<String> WIFI_GRANTS = ConcurrentHashMap.newKeySet();
    public static final List<byte[]> CA_STORE = Collections.synchronizedList(new ArrayList<>());
    private static boolean screenCaptureDisabled;

    @Resetter public static void reset() {
        KEYS.clear(); CHAINS.clear(); APP_GRANTS.clear(); WIFI_GRANTS.clear(); CA_STORE.clear();
        screenCaptureDisabled = false;
    }

    @Implementation protected boolean isProvisioningAllowed(String action) {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // The action argument is ignored, whereas Android decides per provisioning action.
        return !isDeviceOwnerApp(self) && !isProfileOwnerApp(self);
    }

    @Implementation protected Bundle getUserRestrictions(ComponentName admin) {
        return ((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE)).getUserRestrictions();
    }

    /**
     * Always an empty bundle, while Android returns the restrictions that admins have set
     * globally.
     */
    @Implementation protected Bundle getUserRestrictionsGlobally() { return new Bundle(); }

    @Implementation protected void setScreenCaptureDisabled(ComponentName admin, boolean disabled) { screenCaptureDisabled = disabled; }

    @Implementation protected boolean getScreenCaptureDisabled(ComponentName admin) { return screenCaptureDisabled; }

    @Implementation protected boolean installCaCert(ComponentName admin, byte[] certificate) {
        if (!hasCaCertInstalled(admin, certificate)) CA_STORE.add(certificate.clone());
        return true;
    }

    @Implementation protected boolean hasCaCertInstalled(ComponentName admin, byte[] certificate) {
        synchronized (CA_STORE) { return CA_STORE.stream().anyMatch(stored -> Arrays.equals(stored, certificate)); }
    }

    @Implementation protected void uninstallCaCert(ComponentName admin, byte[] certificate) {
        synchronized (CA_STORE) { CA_STORE.removeIf(stored -> Arrays.equals(stored, certificate)); }
    }

    /** The key never leaves the store; the caller gets the public half and a handle to sign with. */
    @Implementation protected android.security.AttestedKeyPair generateKeyPair(ComponentName admin, String algorithm,
            KeyGenParameterSpec spec, int idAttestationFlags) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(spec.getKeySize());
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
        // The attestation chain is always empty and idAttestationFlags is unused, whereas Android
        // returns attestation certificates when the spec requests them.
        return new android.security.AttestedKeyPair(pair, Collections.<Certificate>emptyList());
    }

    @Implementation protected boolean setKeyPairCertificate(ComponentName admin, String alias, List<Certificate> chain, boolean selectable) {
        if (!KEYS.containsKey(alias)) return false;
        CHAINS.put(alias, chain.toArray(new X509Certificate[0]));
        return true;
    }

    @Implementation protected boolean removeKeyPair(ComponentName admin, String alias) {
        boolean present = KEYS.remove(alias) != null;
        CHAINS.remove(alias); APP_GRANTS.remove(alias); WIFI_GRANTS.remove(alias);
        return present;
    }

    @Implementation protected boolean hasKeyPair(String alias) { return KEYS.containsKey(alias); }

    @Implementation protected boolean grantKeyPairToApp(ComponentName admin, String alias, String packageName) {
        if (!KEYS.containsKey(alias)) return false;
        APP_GRANTS.computeIfAbsent(alias, key -> new HashSet<>()).add(packageName);
        return true;
    }

    @Implementation protected boolean revokeKeyPairFromApp(ComponentName admin, String alias, String packageName) {
        Set<String> granted = APP_GRANTS.get(alias);
        return granted != null && granted.remove(packageName);
    }

    @Implementation protected boolean grantKeyPairToWifiAuth(String alias) {
        if (!KEYS.containsKey(alias)) return false;
        WIFI_GRANTS.add(alias);
        return true;
    }

    @Implementation protected boolean isKeyPairGrantedToWifiAuth(String alias) { return WIFI_GRANTS.contains(alias); }

    @Implementation protected boolean revokeKeyPairFromWifiAuth(String alias) { return WIFI_GRANTS.remove(alias); }
}
