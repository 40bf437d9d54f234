/*
 * Opens the system Wi-Fi network picker for the user and returns nothing to the app.
 */
package com.alnetec.wifi.functions;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PickWifiFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
        Log.i(TAG, "called pick wifi func");

		Context appBaseContext = context.getActivity().getBaseContext();

		try {
			Intent pickVisIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
			// The base context is not an Activity, and starting an activity from such a context
			// requires FLAG_ACTIVITY_NEW_TASK.
			pickVisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appBaseContext.startActivity(pickVisIntent);
		} catch (Exception e)
		{
			Log.e(TAG, "PickWifi exception " + e.toString());
		}

		return null;
	}
}
