/*
 * Asks the system for a Wi-Fi scan. Results are not returned here; they arrive later as
 * SCAN_RESULTS_AVAILABLE_ACTION, which WifiMonitor turns into scan XML for the app.
 */
package com.alnetec.wifi.functions;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ScanWifiFunction  implements FREFunction {
	public static final String TAG = "WifiExtension";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.i(TAG, "called wifi scan func");

        try {
            Context appBaseContext = context.getActivity().getBaseContext();

            WifiManager wfManager = (WifiManager)appBaseContext.getSystemService(Context.WIFI_SERVICE);
            // startScan only reports whether the request was accepted, and either way the outcome
            // is just logged.
            if (wfManager.startScan())
            {
                Log.i(TAG, "ScanWifiFunction: scan started successfully");
            }
            else
            {
                Log.i(TAG, "ScanWifiFunction: scan failed to start");
            }

        } catch (Exception e)
        {
            Log.i(TAG, "ScanWifiFunction exception " + e.toString());
        }

        return null;
	}
}
