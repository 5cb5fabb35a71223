/*
 * Drives WifiActivity under Robolectric from a radio with Wi-Fi on, an empty scan list, location
 * permissions granted and location enabled. Each test presses buttons by their visible labels,
 * then reads back the rendered text, dialog messages, saved WifiManager networks or
 * ConnectivityManager callbacks. The form helper is shared by the add-network tests and returns
 * its dialog so a test can tell whether it closed.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiTest extends UemTestBase {
    WifiManager wifi;

    /**
     * Runs before every test so scanning is permitted by both permission and location setting; the
     * status test withdraws fine location itself afterwards to cover the refused case.
     */
    @Before public void radio() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    @Test public void statusAndScanListStrongestFirstOnePerSsid() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Склад-5G");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // Four access points but three SSIDs: Офис appears at -80 and -40 dBm. Keeping only the
        // strongest per name gives the expected order Офис (-40), Гости (-50), Корп (-60), with
        // the PSK, open and EAP strings shown as the WPA2, open and administrator-only labels.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Офис", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -80, 2412),
                ShadowScanResult.newInstance("Гости", "00:00:00:00:00:02", "[ESS]", -50, 2437),
                ShadowScanResult.newInstance("Офис", "00:00:00:00:00:03", "[WPA2-PSK-CCMP]", -40, 5180),
                ShadowScanResult.newInstance("Корп", "00:00:00:00:00:04", "[WPA2-EAP-CCMP]", -60, 5200)));
        WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
        click(screen.getWindow().getDecorView(), "Обновить список сетей");
        String shown = text(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("● Склад-5G"));
        int office = shown.indexOf("Офис\nWPA2"), guests = shown.indexOf("Гости\nОткрытая сеть"), corp = shown.indexOf("Корп\nНужна настройка администратором");
        assertTrue(shown, office >= 0 && office < guests && guests < corp);
        // Equal first and last positions mean the weaker Офис entry was dropped rather than listed
        // twice.
        assertEquals(shown.indexOf("Офис\n"), shown.lastIndexOf("Офис\n"));
        // Losing fine location and clearing the network id must not hide the connected SSID: a
        // fresh showStatus is still expected to show it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(info);
        screen.showStatus();
        assertTrue(text(screen.getWindow().getDecorView()).contains("● Склад-5G"));
    }

    /**
     * Fills the first two EditText fields of the manual dialog (SSID, then password), submits, and
     * lets the main looper run so the outcome is visible when the dialog is returned.
     */
    AlertDialog form(WifiActivity screen, String ssid, String password) {
        click(screen.getWindow().getDecorView(), "Добавить сеть вручную");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText[] fields = EnrollmentTest.fields(dialog);
        fields[0].setText(ssid);
        fields[1].setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test public void connectFormRefusesBadInputAndSavesTheNetworkAsOwner() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // Five characters is below the eight a WPA2 passphrase needs; the error is read from the
        // newest dialog, and the first form is dismissed by hand.
        AlertDialog dialog = form(screen, "Офис", "short");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Пароль WPA2"));
        dialog.dismiss();
        // This SSID is 29 characters but 54 bytes in UTF-8, since each Cyrillic letter takes two;
        // only the byte count exceeds the 32-byte SSID limit.
        form(screen, "Очень-длинное-имя-сети-склада", "password1");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("SSID должен"));
        AlertDialog good = form(screen, "Офис", "password1");
        assertTrue(!good.isShowing());
        // Quotes are how WifiConfiguration marks a text SSID and passphrase, as opposed to hex.
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Офис\"", saved.SSID);
        assertEquals("\"password1\"", saved.preSharedKey);
        // These Java literals hold a backslash followed by a quote; the expected config is the
        // same text inside one pair of quotes, neither escaped further nor stripped.
        form(screen, "Склад\\\"2", "pass\\\"word");
        WifiConfiguration literal = wifi.getConfiguredNetworks().get(1);
        assertEquals("\"Склад\\\"2\"", literal.SSID);
        assertEquals("\"pass\\\"word\"", literal.preSharedKey);
    }

    @Test public void withoutOwnerTheAppRequestsAnAppScopedNetwork() {
        WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
        AlertDialog dialog = form(screen, "Офис", "password1");
        assertTrue(!dialog.isShowing());
        // Without a device owner nothing is saved; instead exactly one network callback is
        // registered, the trace of a request scoped to this app.
        assertEquals(1, shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
