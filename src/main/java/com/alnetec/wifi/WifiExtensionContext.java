/*
 * Exposes the Wi-Fi operations to ActionScript. getFunctions maps seven call names to function
 * objects, and dispose only logs.
 */
package com.alnetec.wifi;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.alnetec.wifi.functions.ConnectWifiFunction;
import com.alnetec.wifi.functions.DeInitFunction;
import com.alnetec.wifi.functions.EnableWifiFunction;
import com.alnetec.wifi.functions.GetWifiStateFunction;
import com.alnetec.wifi.functions.InitFunction;
import com.alnetec.wifi.functions.PickWifiFunction;
import com.alnetec.wifi.functions.ScanWifiFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * WifiExtensionContext contains all AS3 callable functions.
 */
public class WifiExtensionContext extends FREContext 
{
    /**
     * Uses the same tag as WifiExtension, so its log lines group with the extension's.
     */
    public static final String TAG = "WifiExtension";

    @Override
    public void dispose()
    {
        Log.d(TAG, "Context disposed.");
    }

    /**
     * Initialize AS3 entry points.
     */
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map is built on each call. The keys are the exact names ActionScript passes to
        // call, and reusing a key would replace the earlier function.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("init", new InitFunction());
        functions.put("deinit", new DeInitFunction());
        functions.put("getState", new GetWifiStateFunction());
        functions.put("enableWifi", new EnableWifiFunction());
        functions.put("scanWifi", new ScanWifiFunction());
        functions.put("connectWifi", new ConnectWifiFunction());
        functions.put("pickWifi", new PickWifiFunction());
        return functions;
    }
 
}
