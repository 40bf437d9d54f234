/*
 * Implements the connect call: it reads an SSID, a BSSID and an optional key from the call's
 * arguments, then makes the device join that network. call checks the shutdown flag and parses the
 * arguments. It hands them to connect, which reuses a saved configuration matching SSID, BSSID and
 * security mode or else adds a new one, then enables it. Failures reach the app through
 * WifiExtension.notifyError under the name connectWifi, and the FREObject result is always null.
 */
package com.alnetec.wifi.functions;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alnetec.wifi.WifiExtension;

import java.util.ArrayList;
import java.util.List;

public class ConnectWifiFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

	/**
	 * Returns enableNetwork's result, or false when no network id could be found or added. A saved
	 * entry matches only with the same quoted SSID, a non-null equal BSSID, and WPA_PSK key
	 * management when a key is given or NONE when not. An entry matching only by SSID and BSSID is
	 * passed over and the search goes on.
	 */
	private Boolean connect(WifiManager wfManager, String ssid, String bssid, String key, Boolean useKey) {

		// Saved configurations hold the SSID in double quotes, so Cam1 becomes "Cam1" before it is
		// compared and stored.
		String ssid_quoted = "\"" + ssid + "\"";
		int id = -1;
		boolean found = false;
		
		Log.i(TAG, "connect requested to ssid=" + ssid + ", bssid=" + bssid);
		if (useKey) Log.i(TAG, "wpa key specified");

		Log.i(TAG, "searching supplicant list for ssid/bssid match");
		List<WifiConfiguration> list = wfManager.getConfiguredNetworks();
		// A null list is treated as empty, so a new network is added.
		if (list == null) list = new ArrayList<WifiConfiguration>();
		for (WifiConfiguration w : list) {
			Log.d(TAG, "Supplicant ID "+w.networkId+": comparing " + ssid_quoted + " to " + w.SSID + " && " + bssid + " to " + w.BSSID);
			if (w.SSID.equals(ssid_quoted) && 
				(w.BSSID != null) && w.BSSID.equals(bssid)) {

				if (useKey && w.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
				{
					id = w.networkId;
        	           		found = true;
				}
				else if (!useKey && w.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
				{
					id = w.networkId;
        	           		found = true;

				}

				if (found)
				{
					Log.i(TAG, "found in supplicant list: " + w.toString());
					break;
				}
			}
		}

		if (found == false) {
			Log.i(TAG, "not found in list, adding network ssid=" + ssid);
			WifiConfiguration conf = new WifiConfiguration();
			
			conf.SSID = ssid_quoted;
			conf.BSSID = bssid;
			conf.priority = -100;

			if (useKey)
			{
                // The key is wrapped in quotes, which Android reads as an ASCII passphrase rather
                // than a hex key.
                conf.preSharedKey = "\"" + key + "\"";
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);		// Set up for WPA2 Security
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			}
			else
			{
				// An open network gets NONE key management and an empty authentication algorithm
				// set, with the same protocol and cipher bits as the key branch.
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				conf.allowedAuthAlgorithms.clear();

				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			}


			
			// On failure id stays -1, so after this error connect returns false and call reports
			// connect failed as well.
			id = wfManager.addNetwork(conf);
			if (id == -1) {
				Log.e(TAG, "add network failed");
                  WifiExtension.notifyError("connectWifi", "add network failed");
			}
		}
		
		Boolean conn = false;
		if (id != -1) {
			Log.i(TAG, "connecting to supplicant networkId=" + String.valueOf(id));
			// Passing true disables the other saved networks. The result says whether the request
			// was accepted, not that the link is up.
			conn = wfManager.enableNetwork(id, true);
		}
		
		return conn;
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
        Log.i(TAG, "called connect func");

        // DeInitFunction sets this flag, and once it is true connect calls do nothing and report
        // nothing.
        if (WifiExtension.mShuttingDown) {
            return null;
        }
		
		/* argument requirements:
		 * [0] = ssid of connection to join
		 * [1] = bssid of connection to join
		 * [2] (optional) = key
		 */
		if (args.length >= 2) {
			Context appBaseContext = context.getActivity().getBaseContext();

			try {
				WifiManager wfManager = (WifiManager)appBaseContext.getSystemService(Context.WIFI_SERVICE);
			

				String ssid = "";
                String bssid = "";
				String key = "";
				Boolean useKey = false;
				
				try {
					ssid = args[0].getAsString();
                    bssid = args[1].getAsString();
					// Any third argument switches to WPA-PSK, even an empty key.
					if (args.length > 2) {
						useKey = true;
						key = args[2].getAsString();
					}
				} catch (Exception e) {
                    Log.e(TAG, "exception " + e.toString());
					return null;
				}
			

                Boolean retVal = connect(wfManager, ssid, bssid, key, useKey);
                if (!retVal)
                {
                    WifiExtension.notifyError("connectWifi", "connect failed");
                }

			} catch (Exception e) {
				Log.e(TAG, "setWifiEnabled exception " + e.toString());
				WifiExtension.notifyError("connectWifi", "connect failed");
			}
			
		}
		else
		{
            Log.e(TAG, "not enough arguments for connect function");
            WifiExtension.notifyError("connectWifi", "connect failed");
		}
		
		return null;
	}
}
