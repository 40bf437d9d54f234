/*
 * Turns Wi-Fi on or off as the app asks, taking the state from the first argument. The result is
 * only logged and the call returns null.
 */
package com.alnetec.wifi.functions;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alnetec.wifi.WifiExtension;

public class EnableWifiFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
        Log.i(TAG, "called wifienable func");

        if (WifiExtension.mShuttingDown) {
            return null;
        }
		
		Context appBaseContext = context.getActivity().getBaseContext();
		WifiManager wfManager = null;
		
		try {
			wfManager = (WifiManager)appBaseContext.getSystemService(Context.WIFI_SERVICE);
		} catch (Exception e) {
			Log.i(TAG, "context exception " + e.toString());
		}
		
		// A missing or unreadable argument leaves enable false, so the call then switches Wi-Fi
		// off.
		Boolean enable = false;
		try {
			enable = args[0].getAsBool();
		} catch (Exception e) {

		}
		
        try {
        	// A WifiManager that could not be obtained throws here and is caught and logged like
        	// any other failure.
        	if (wfManager.setWifiEnabled(enable)) {
        		Log.i(TAG, "setWifiEnabled returned true");
        	} else {
        		Log.i(TAG, "setWifiEnabled returned false");
        	}
		} catch (Exception e) {
			Log.i(TAG, "setWifiEnabled exception " + e.toString());
		}

		return null;
	}
}
