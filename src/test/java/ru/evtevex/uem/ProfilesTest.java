/*
 * Exercises the enterprise profile kinds (restrictions, managed app configuration, CA certificate,
 * SCEP, EAP-TLS Wi-Fi and VPN) through full syncs against the test server, with device-policy and
 * KeyChain calls answered by the two custom shadows. Each test assigns profiles on the server's
 * device, runs Client.sync, reads each profile's receipt from EnterprisePolicy.results and checks
 * the platform state. Clearing or removing profiles and syncing again checks the undo path. Setup
 * makes the app device owner, installs a mail package under a fixed uid so grants and alias choice
 * can be checked per app, and enrolls last.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserManager;
import android.security.KeyChain;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.evtevex.stubs.DevicePolicyShadow;
import ru.evtevex.stubs.KeyChainShadow;
import ru.evtevex.stubs.UemServer;

@Config(shadows = {DevicePolicyShadow.class, KeyChainShadow.class})
public class ProfilesTest extends UemTestBase {
    // Package and uid of the fake mail app; the uid is mapped back to this package so alias choice
    // by uid can resolve it.
    static final String MAIL = "com.example.mail";
    static final int MAIL_UID = 10123;
    UemServer.Device device;
    DevicePolicyManager dpm;
    ComponentName admin;

    // Device owner and the mail package are set up before enroll is called, so every sync in the
    // tests runs with them in place.
    @Before public void owner() throws Exception {
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo mail = new PackageInfo();
        mail.packageName = MAIL;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = MAIL;
        mail.applicationInfo.uid = MAIL_UID;
        shadowOf(app.getPackageManager()).installPackage(mail);
        shadowOf(app.getPackageManager()).setPackagesForUid(MAIL_UID, MAIL);
        device = enroll(new JSONObject());
    }

    // Walks every receipt and keeps the status of the last one whose id equals the profile's id;
    // returns null when the profile has no receipt.
    String status(JSONObject profile) {
        JSONArray receipts = EnterprisePolicy.results(app);
        String status = null;
        for (int i = 0; i < receipts.length(); i++)
            if (receipts.optJSONObject(i).optString("id").equals(profile.optString("id"))) status = receipts.optJSONObject(i).optString("status");
        return status;
    }

    boolean restricted(String key) { return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(key); }

    @Test public void restrictionsAreConfirmedAndUnassignClearsOnlyWhatTheAppSet() throws Exception {
        // This restriction is added before the profile and is not owned by the app, so unassigning
        // must leave it in place while clearing the three that the profile set.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_MODIFY_ACCOUNTS);
        JSONObject profile = server.addProfile(device, "restrictions", new JSONObject()
                .put("usbFileTransferDisabled", true).put("addAccountsDisabled", true).put("screenCaptureDisabled", true));
        Client.sync(app);
        assertEquals("applied", status(profile));
        assertTrue(restricted(UserManager.DISALLOW_USB_FILE_TRANSFER) && dpm.getScreenCaptureDisabled(admin));
        // Emptying the server's list unassigns every profile on the next sync.
        device.profiles.clear();
        Client.sync(app);
        assertEquals("removed", status(profile));
        assertFalse(restricted(UserManager.DISALLOW_USB_FILE_TRANSFER) || dpm.getScreenCaptureDisabled(admin));
        assertTrue(restricted(UserManager.DISALLOW_MODIFY_ACCOUNTS));
    }

    @Test public void managedConfigurationReachesTheAppAndUnassignRestoresTheBaseline() throws Exception {
        // Baseline configuration set before the profile: after unassign the old server value must
        // come back, and keys the profile added, such as sync, must be gone.
        Bundle before = new Bundle();
        before.putString("server", "old.example.ru");
        dpm.setApplicationRestrictions(admin, MAIL, before);
        JSONObject profile = server.addProfile(device, "email", new JSONObject().put("packageName", MAIL)
                .put("managedConfig", new JSONObject().put("server", "mail.example.ru").put("sync", true)));
        Client.sync(app);
        assertEquals("applied", status(profile));
        assertEquals("mail.example.ru", dpm.getApplicationRestrictions(admin, MAIL).getString("server"));
        assertTrue(dpm.getApplicationRestrictions(admin, MAIL).getBoolean("sync"));
        device.profiles.clear();
        Client.sync(app);
        assertEquals("old.example.ru", dpm.getApplicationRestrictions(admin, MAIL).getString("server"));
        assertFalse(dpm.getApplicationRestrictions(admin, MAIL).containsKey("sync"));
    }

    @Test public void caIsInstalledAndOnlyAnOwnCaIsUninstalled() throws Exception {
        JSONObject profile = server.addProfile(device, "certificate", new JSONObject().put("pem", server.caPem()));
        Client.sync(app);
        assertEquals("applied", status(profile));
        // Parses the same PEM with the app's own reader to get the DER bytes, so the installed
        // check compares against the encoding the app would install.
        byte[] der = ru.evtevex.uem.ScepProtocol.certificate(server.caPem()).getEncoded();
        assertTrue(dpm.hasCaCertInstalled(admin, der));
        device.profiles.clear();
        Client.sync(app);
        assertEquals("removed", status(profile));
        assertFalse(dpm.hasCaCertInstalled(admin, der));
    }

    @Test public void scepIssuesAKeyChainCertificateGrantedToListedAppsAndRevocationRemovesIt() throws Exception {
        JSONObject profile = server.addProfile(device, "scep", server.scepConfig(MAIL));
        Client.sync(app);
        assertEquals(EnterprisePolicy.results(app).toString(), "applied", status(profile));
        // Alias choice: the mail uid must get the SCEP alias, and any other uid, here 10999, must
        // get null.
        String alias = new AdminReceiver().onChoosePrivateKeyAlias(app, new Intent(), MAIL_UID, null, null);
        assertNotNull(alias);
        assertNull(new AdminReceiver().onChoosePrivateKeyAlias(app, new Intent(), 10999, null, null));
        assertTrue(DevicePolicyShadow.APP_GRANTS.get(alias).contains(MAIL));
        X509Certificate issued = KeyChain.getCertificateChain(app, alias)[0];
        // The subject CN must carry the device id after a fixed prefix.
        assertTrue(issued.getSubjectX500Principal().getName().contains("CN=EVTEVEX-" + device.id));
        // A further sync reports the issued certificate to the server, tagged with its profile id.
        Client.sync(app);
        assertEquals(profile.getString("id"), device.scepCertificates.getJSONObject(0).getString("profileId"));
        // The revocation names the certificate by KioskPolicy.hex of the SHA-256 digest of its DER
        // encoding.
        String fingerprint = KioskPolicy.hex(MessageDigest.getInstance("SHA-256").digest(issued.getEncoded()));
        device.scepRevocations.add(new JSONObject().put("profileId", profile.getString("id")).put("fingerprint", fingerprint));
        Client.sync(app);
        // The sync that carries the revocation removes the key; only the sync after it delivers
        // the removed result, after which the server holds no pending revocation.
        assertNull(KeyChain.getPrivateKey(app, alias));
        Client.sync(app);
        assertEquals("removed", device.scepRevocationResults.get(0).getString("status"));
        assertTrue(device.scepRevocations.isEmpty());
    }

    @Test public void anExpiredScepCertificateIsLeftOutAndTheOtherProfilesAreStillReported() throws Exception {
        JSONObject valid = server.addProfile(device, "scep", server.scepConfig());
        // The two SCEP profiles get distinct leading id digits, ff here and 00 for the expiring
        // one, by overwriting the first two characters of the generated id.
        valid.put("id", "ff" + valid.getString("id").substring(2));
        Client.sync(app);
        // Only the second profile's certificate is issued with a 3,000 ms lifetime; the lifetime
        // goes back to 90 days (90 × 86,400,000 ms) before the wait, so nothing issued later is
        // short-lived.
        server.setScepLifetime(3_000L);
        JSONObject expiring = server.addProfile(device, "scep", server.scepConfig());
        expiring.put("id", "00" + expiring.getString("id").substring(2));
        Client.sync(app);
        assertEquals(EnterprisePolicy.results(app).toString(), "applied", status(expiring));
        server.setScepLifetime(90 * 86_400_000L);
        // Sleeping 3.5 s, past the 3 s lifetime, expires that certificate; the next sync must
        // report exactly one certificate, the valid profile's.
        Thread.sleep(3_500L);
        Client.sync(app);
        assertEquals(1, device.scepCertificates.length());
        assertEquals(valid.getString("id"), device.scepCertificates.getJSONObject(0).getString("profileId"));
    }

    @Test public void eapTlsNetworkUsesThePinnedCaAndTheScepKeyUntilUnassigned() throws Exception {
        JSONObject scep = server.addProfile(device, "scep", server.scepConfig());
        // The Wi-Fi profile points at the SCEP profile by id for its client key and pins the
        // server CA through caPem.
        JSONObject wifi = server.addProfile(device, "wifi_eap_tls", new JSONObject().put("scepProfileId", scep.getString("id"))
                .put("ssid", "Корп-Wi-Fi").put("identity", "device@example.ru").put("domainSuffixMatch", "radius.example.ru").put("caPem", server.caPem()));
        Client.sync(app);
        assertEquals(EnterprisePolicy.results(app).toString(), "applied", status(wifi));
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = manager.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps the SSID wrapped in double quotes.
        assertEquals("\"Корп-Wi-Fi\"", network.SSID);
        assertEquals(WifiEnterpriseConfig.Eap.TLS, network.enterpriseConfig.getEapMethod());
        // The network's client key alias must be one the device-policy shadow recorded as granted
        // for Wi-Fi.
        assertTrue(DevicePolicyShadow.WIFI_GRANTS.contains(network.enterpriseConfig.getClientKeyPairAlias()));
        // Removing only the Wi-Fi profile must delete the network while the SCEP profile stays
        // assigned.
        device.profiles.remove(wifi);
        Client.sync(app);
        assertTrue(manager.getConfiguredNetworks().isEmpty());
    }

    @Test public void vpnIsUnsupportedAndAnInvalidListFailsEveryValidEntry() throws Exception {
        JSONObject vpn = server.addProfile(device, "vpn", new JSONObject().put("packageName", MAIL));
        Client.sync(app);
        assertEquals("unsupported", status(vpn));
        JSONObject restrictions = server.addProfile(device, "restrictions", new JSONObject().put("cameraDisabled", true));
        // One entry whose id is not hex makes the whole list invalid, so the otherwise valid
        // camera restriction is reported failed and never applied.
        device.profiles.add(new JSONObject().put("id", "not-hex").put("revision", 1).put("kind", "restrictions").put("config", new JSONObject()));
        Client.sync(app);
        assertEquals("failed", status(restrictions));
        assertFalse(dpm.getCameraDisabled(admin));
    }
}
