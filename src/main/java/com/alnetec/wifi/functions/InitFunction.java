/*
 * Sets up the extension. It stores the FRE context and the activity's application and base
 * contexts in WifiExtension and saves the initial Wi-Fi state, which DeInitFunction later
 * restores. It then creates a WifiMonitor, registers it for Wi-Fi, supplicant and connectivity
 * broadcasts, gives it its system services and sends the first state event.
 */
package com.alnetec.wifi.functions;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alnetec.wifi.WifiExtension;
import com.alnetec.wifi.monitor.WifiMonitor;

public class InitFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

    public FREObject call(FREContext context, FREObject[] args) {
    	Context appContext;
    	Context baseContext;
    	
    	// GetWifiStateFunction uses the monitor created below through these shared statics, so
    	// init must run before it.
    	WifiExtension.extensionContext = context;
		appContext = WifiExtension.extensionContext.getActivity().getApplicationContext();
        baseContext = WifiExtension.extensionContext.getActivity().getBaseContext();

        WifiExtension.appContext = appContext;
        WifiExtension.baseContext = baseContext;

        Log.i(TAG, "called init");
        	        
        try {
        	WifiExtension.saveInitialState();
        	
        	WifiExtension.mWifiMonitor = new WifiMonitor();
        	IntentFilter filters = new IntentFilter();
    		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    		filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    		filters.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    		filters.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    		
    		WifiExtension.appContext.registerReceiver(WifiExtension.mWifiMonitor, filters);

            // initContext gives the monitor its managers, and without them sendStateChange only
            // logs null managers. That is why this call comes before the first state event.
            WifiExtension.mWifiMonitor.initContext(appContext);
            WifiExtension.mWifiMonitor.sendStateChange(false);
            
        } catch (Exception e) {
            Log.i(TAG, "register rcvr exception " + e.toString());

        }
        
        return null;
    }
}
