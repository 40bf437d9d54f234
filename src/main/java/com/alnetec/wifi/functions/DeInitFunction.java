package com.alnetec.wifi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alnetec.wifi.WifiExtension;

public class DeInitFunction implements FREFunction {
	public static final String TAG = "WifiExtension";

    /**
     * Puts wifi back to the state saved at init. After the flag is set, the connect and enable
     * calls return early.
     */
    public FREObject call(FREContext context, FREObject[] args) {
    	WifiExtension.restoreInitialState();
        //now that we've restored initial state
        //set shutting down mode so further calls from the app are ignored
        WifiExtension.mShuttingDown = true;
    	return null;
    }
}
