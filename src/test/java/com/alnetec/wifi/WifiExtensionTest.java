/*
 * Unit tests for WifiExtension under Robolectric. Each test drives the extension only through its
 * named functions and through broadcasts. It then checks the device through ShadowWifiManager and
 * the status events gathered in events. setUp builds a fresh activity, wifi manager and context
 * for every test.
 */
package com.alnetec.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiExtensionTest {

    /**
     * Every event level begins with this declaration, so expected strings are built as code, a
     * space, XML, then the root element.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

    private final List<String> events = new ArrayList<String>();
    private Application app;
    private WifiManager wifiManager;
    private ShadowWifiManager device;
    private WifiExtension extension;
    private FREContext context;

    @Before
    public void setUp() {
        // The flag is static and outlives a single test, so it is reset here; otherwise a deinit
        // in one test would leave the next test's calls ignored.
        WifiExtension.mShuttingDown = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        device = shadowOf(wifiManager);
        extension = new WifiExtension();
        context = extension.createContext("");
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> events.add(code + " " + level));
    }

    private void call(String name, Object... values) {
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = FREObject.newObject(values[i]);
        }
        context.getFunctions().get(name).call(context, args);
    }

    /**
     * Saves a network with the given SSID and status and returns the id that addNetwork assigns,
     * which tests compare with the ids the extension records.
     */
    private int saveNetwork(String ssid, int status) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.status = status;
        return wifiManager.addNetwork(config);
    }

    /**
     * Receivers run on the main looper, so idling it makes the broadcast's effects visible before
     * the next assertion.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = capabilities;
        result.frequency = 5180;
        result.level = -50;
        return result;
    }

    @Test
    public void initSavesInitialStateRegistersMonitorAndSendsState() {
        // Of these four networks, init records Home as the connected one and only Office as
        // enabled; the two prefixed SSIDs are left out whether they are quoted or not.
        int connected = saveNetwork("\"Home\"", WifiConfiguration.Status.CURRENT);
        int enabled = saveNetwork("\"Office\"", WifiConfiguration.Status.ENABLED);
        saveNetwork("LiveShot: Cam", WifiConfiguration.Status.ENABLED);
        saveNetwork("\"LiveShot: Cam 2\"", WifiConfiguration.Status.ENABLED);

        call("init");

        assertTrue(WifiExtension.mWifiInitiallyEnabled);
        assertEquals(connected, WifiExtension.mInitiallyConnectedNetId);
        assertEquals("\"Home\"", WifiExtension.mInitiallyConnectedSSID);
        assertEquals(Arrays.asList(enabled), WifiExtension.mInitiallyEnabledNetIds);
        // init registers a receiver for connectivity changes, which the dispose test expects to be
        // removed again.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("wifiStateChanged " + XML + "<info><ap "));
    }

    @Test
    public void getStateSendsTheConnectionInfo() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LiveShot: Cam");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        device.setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the supplicant state and the connectivity state are set, so every attribute in the
        // expected event has a known value.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        call("init");
        // Drops init's own state event so that only getState's event remains.
        events.clear();

        call("getState");

        assertEquals(Arrays.asList("wifiStateChanged " + XML + "<info><ap bssid=\"00:11:22:33:44:55\" connected=\"true\""
                + " enabled=\"true\" liveshot=\"true\" ssid=\"LiveShot: Cam\" state=\"CONNECTED\""
                + " stateDetailed=\"CONNECTED\" stateSupplicant=\"COMPLETED\"/></info>"), events);
    }

    @Test
    public void enableWifiTurnsWifiOnAndOffAndOffForANonBoolean() {
        call("enableWifi", false);
        assertFalse(wifiManager.isWifiEnabled());
        call("enableWifi", true);
        assertTrue(wifiManager.isWifiEnabled());
        // getAsBool throws for a String, yet the call must not fail and must still turn wifi off.
        call("enableWifi", "yes");
        assertFalse(wifiManager.isWifiEnabled());
    }

    @Test
    public void scanResultsListOnlyLiveShotAccessPoints() {
        call("init");
        events.clear();
        call("scanWifi");
        // At 0.5 every access point reports level_pct 50, so the level field does not change the
        // output.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // Security comes from the capabilities: PSK wins over EAP and WEP for A, WEP over EAP for
        // B, EAP alone gives eap for C, and no key type gives open for D; Office lacks the prefix
        // and is dropped.
        device.setScanResults(Arrays.asList(
                scanResult("\"LiveShot: A\"", "[WPA2-PSK-CCMP][WPA2-EAP-CCMP][WEP]"),
                scanResult("LiveShot: B", "[WEP][WPA2-EAP-CCMP]"),
                scanResult("LiveShot: C", "[WPA2-EAP-CCMP]"),
                scanResult("LiveShot: D", "[ESS]"),
                scanResult("Office", "[ESS]")));

        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // All entries share BSSID, frequency and level, so only security and ssid differ; the
        // quotes around A's SSID are stripped in the output.
        String ap = "<ap bssid=\"00:11:22:33:44:55\" frequency=\"5180\" level_pct=\"50\" security=\"";
        assertEquals(Arrays.asList("wifiScanResults " + XML + "<scan>"
                + ap + "psk\" ssid=\"LiveShot: A\"/>" + ap + "wep\" ssid=\"LiveShot: B\"/>"
                + ap + "eap\" ssid=\"LiveShot: C\"/>" + ap + "open\" ssid=\"LiveShot: D\"/></scan>"), events);
    }

    @Test
    public void connectWifiAddsPskOrOpenNetworksAndReusesAMatch() {
        // Three calls end with three saved networks: the first connect adds a PSK entry beside
        // this one, the second adds an open entry, and the third reuses the PSK entry, which
        // becomes the last enabled.
        saveNetwork("\"LiveShot: Cam\"", WifiConfiguration.Status.ENABLED);
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55", "secret");
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55");
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55", "secret");

        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(3, saved.size());
        WifiConfiguration psk = saved.get(1);
        assertEquals("\"LiveShot: Cam\"", psk.SSID);
        assertEquals("00:11:22:33:44:55", psk.BSSID);
        assertEquals("\"secret\"", psk.preSharedKey);
        assertEquals(-100, psk.priority);
        assertTrue(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(saved.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(Integer.valueOf(psk.networkId), device.getLastEnabledNetwork().first);
        assertTrue(device.getLastEnabledNetwork().second);
        assertTrue(events.isEmpty());
    }

    @Test
    public void connectWifiReportsTooFewArgumentsARefusedNetworkAndAFailure() {
        call("init");
        events.clear();
        // A single argument is too few, and it is reported as connect failed.
        call("connectWifi", "LiveShot: Cam");
        // A saved network with a null SSID makes the next connect report connect failed once.
        int unnamed = saveNetwork(null, WifiConfiguration.Status.ENABLED);
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55");
        // Removed first so that the last call fails only because addNetwork does.
        wifiManager.removeNetwork(unnamed);
        // With addNetwork failing, one connect yields two events: add network failed, then connect
        // failed.
        device.setAddNetworkFailure();
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55", "secret");

        String error = "error " + XML + "<error code=\"connectWifi\" descr=\"";
        assertEquals(Arrays.asList(error + "connect failed\"/>", error + "connect failed\"/>",
                error + "add network failed\"/>", error + "connect failed\"/>"), events);
    }

    @Test
    public void pickWifiStartsTheSystemPicker() {
        call("pickWifi");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void deinitRestoresInitialStateAndIgnoresLaterCalls() {
        int connected = saveNetwork("\"Home\"", WifiConfiguration.Status.CURRENT);
        int enabled = saveNetwork("\"Office\"", WifiConfiguration.Status.ENABLED);
        call("init");
        call("connectWifi", "LiveShot: Cam", "00:11:22:33:44:55", "secret");
        call("enableWifi", false);

        // deinit undoes the wifi-off and enables both networks that init saw, the connected one
        // and the enabled one.
        call("deinit");

        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(device.isNetworkEnabled(connected));
        assertTrue(device.isNetworkEnabled(enabled));
        // After deinit these calls must be ignored: wifi stays on and the count stays at three,
        // the two saved here plus the one connect added.
        call("enableWifi", false);
        call("connectWifi", "LiveShot: Other", "66:77:88:99:aa:bb", "secret");
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(3, wifiManager.getConfiguredNetworks().size());
    }

    @Test
    public void monitorReportsAuthenticationFailuresAndConnectivityChanges() {
        call("init");
        events.clear();

        // Three broadcasts yield two events: the first, from the authentication error, carries
        // authFailed and the second does not.
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(2, events.size());
        assertTrue(events.get(0).contains(" authFailed=\"true\""));
        assertFalse(events.get(1).contains("authFailed"));
    }

    @Test
    public void disposeUnregistersMonitorAndRestoresInitialState() {
        call("init");
        call("enableWifi", false);

        // Disposing the extension alone, without deinit or disposing the context, must remove the
        // receiver and switch wifi back on.
        extension.dispose();

        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(wifiManager.isWifiEnabled());
    }
}
