/*
 * Runs one scripted session against WifiExtension under Robolectric and prints a transcript
 * instead of asserting anything. run builds an activity, hands it to a context from the extension,
 * and sends status events to standard output. call then looks each function up in the map cached
 * in functions. Between calls the device is driven through ShadowWifiManager, for example by
 * setting scan results and announcing them with a broadcast.
 */
package com.alnetec.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Plays the AIR runtime and the device: loads the extension, calls each function by name as an
 * app would and prints the status events and the Wi-Fi manager's state. Started from the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiExtensionExample {

    /**
     * Filled in by run from the context's map; call throws a NullPointerException if it is used
     * before then or with a name the map lacks.
     */
    private Map<String, FREFunction> functions;
    private FREContext context;

    /**
     * Wraps each raw value in an FREObject in the same order, so values[0] becomes args[0], and
     * echoes the call before making it.
     */
    private void call(String name, Object... values) {
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = FREObject.newObject(values[i]);
        }
        System.out.println("> " + name + Arrays.toString(values));
        functions.get(name).call(context, args);
    }

    /**
     * Builds a fake access point whose frequency is fixed; only the SSID, BSSID, capabilities and
     * level vary.
     */
    private static ScanResult scanResult(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.frequency = 2437;
        result.level = level;
        return result;
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager device = shadowOf(wifiManager);

        WifiExtension extension = new WifiExtension();
        extension.initialize();
        context = extension.createContext("");
        // Set before the first call so that functions can reach system services and any event they
        // dispatch is printed at once.
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> System.out.println("  event " + code + ": " + level));
        functions = context.getFunctions();

        call("init");
        call("getState");
        call("enableWifi", false);
        System.out.println("  wifi enabled: " + wifiManager.isWifiEnabled());
        call("enableWifi", true);
        System.out.println("  wifi enabled: " + wifiManager.isWifiEnabled());

        call("scanWifi");
        System.out.println("< device: scan results for two access points");
        // The first SSID is quoted the way Android stores network names and the second is not; the
        // later connect passes the first name without quotes.
        device.setScanResults(Arrays.asList(
                scanResult("\"LiveShot: Camera 1\"", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60),
                scanResult("Office", "66:77:88:99:aa:bb", "[ESS]", -45)));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast to registered receivers; without it no
        // scan results event would print.
        shadowOf(Looper.getMainLooper()).idle();

        call("connectWifi", "LiveShot: Camera 1", "00:11:22:33:44:55", "secret123");
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks()) {
            System.out.println("  saved network " + c.networkId + ": SSID=" + c.SSID + " BSSID=" + c.BSSID
                    + " key=" + c.preSharedKey + " priority=" + c.priority
                    + " enabled=" + device.isNetworkEnabled(c.networkId));
        }
        System.out.println("  last enabled network: " + device.getLastEnabledNetwork());
        // Only an SSID is given, which the test class expects to be reported as a connect failed
        // event.
        call("connectWifi", "LiveShot: Camera 1");

        call("pickWifi");
        // pickWifi starts an activity instead of returning data, so the transcript prints the
        // intent Robolectric recorded.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("  started activity: " + started);

        call("deinit");
        System.out.println("  wifi enabled: " + wifiManager.isWifiEnabled());

        context.dispose();
        extension.dispose();
        System.out.println("> disposed");
    }
}
