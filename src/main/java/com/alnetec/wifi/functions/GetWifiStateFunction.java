/*
 * Asks the WifiMonitor that InitFunction created to send the current Wi-Fi state to the app as a
 * state event without the auth failure flag.
 */
package com.alnetec.wifi.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alnetec.wifi.WifiExtension;

public class GetWifiStateFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.i(TAG, "called getwifistate func");
		WifiExtension.mWifiMonitor.sendStateChange(false);
		
		return null;
	}
}
