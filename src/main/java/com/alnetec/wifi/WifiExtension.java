/*
 * Keeps process-wide static state for an AIR native extension that manages Wi-Fi: the extension
 * and Android contexts, a registered Wi-Fi monitor receiver, and a snapshot of the device's Wi-Fi
 * setup. The notify methods send results to ActionScript as asynchronous status events through
 * extensionContext. saveInitialState records which configured networks were enabled or connected,
 * skipping LiveShot networks. restoreInitialState replays that snapshot. dispose unregisters the
 * monitor and restores the snapshot before clearing the contexts. Contexts are used without null
 * checks: the notify, save and restore methods catch and log the resulting exception, but dispose
 * does not.
 */
package com.alnetec.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.alnetec.wifi.monitor.WifiMonitor;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WifiExtension implements FREExtension
{
    public static final String TAG = "WifiExtension";

    /**
     * Must have been registered on appContext before dispose runs, because dispose unregisters it
     * there unconditionally.
     */
    public static WifiMonitor mWifiMonitor;

    // The ANE's extension context.
    public static FREContext extensionContext = null;
    // The application context.
    public static Context appContext = null;
    public static Context baseContext = null;

    /**
     * Snapshot fields are filled by saveInitialState; -1 and the empty SSID mean no network was
     * connected, and the SSID keeps the quotes that WifiConfiguration reports.
     */
    public static Boolean mWifiInitiallyEnabled = false;
    public static List<Integer> mInitiallyEnabledNetIds = new ArrayList<Integer>();
    public static int mInitiallyConnectedNetId = -1;
    public static String mInitiallyConnectedSSID = "";

    public static Boolean mShuttingDown = false;
    
    /**
     * Case-sensitive prefix test that includes the colon and space, so "LiveShot: Cam1" matches
     * and "LiveShot:Cam1" does not; a null SSID throws.
     */
    public static Boolean isSSIDLiveShot(String inSsid) {
    	if(inSsid.startsWith("LiveShot: "))
    		return true;

    	return false;
    }

    public static void notifyWifiStateChange(String status)
    {
    	try
    	{
    		// The event code is fixed and the status string becomes the event level.
    		extensionContext.dispatchStatusEventAsync("wifiStateChanged", status);
    	}
    	catch(Exception e)
    	{
    		Log.i(TAG, "exception in notifyConnectionChange " + e.toString());
    	}
    }

    public static void notifyWifiScanResults(String result)
    {
    	try
    	{
    		extensionContext.dispatchStatusEventAsync("wifiScanResults", result);
        }
    	catch(Exception e)
    	{
    		Log.i(TAG, "exception in notifyWifiScanResults " + e.toString());
    	}
    }

	public static void notifyError(String code, String descr)
	{
    	try
    	{
            // Builds a one-element document so the code and description travel as escaped XML
            // attributes rather than raw text.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element e_error = doc.createElement("error");
            doc.appendChild(e_error);
            e_error.setAttribute("code", code);
            e_error.setAttribute("descr", descr);

	        TransformerFactory transfac = TransformerFactory.newInstance();
	        Transformer trans = transfac.newTransformer();
	        StringWriter sw = new StringWriter();
	        StreamResult result = new StreamResult(sw);
	        DOMSource source = new DOMSource(doc);
	        trans.transform(source, result);
	        String xmlString = sw.getBuffer().toString();
	        // Strips line breaks the serializer may emit, so listeners receive the XML as a single
	        // line.
	        xmlString = xmlString.replaceAll("\n|\r", "");

            extensionContext.dispatchStatusEventAsync("error", xmlString);
        }
    	catch(Exception e)
    	{
    		Log.i(TAG, "exception in notifyWifiScanResults " + e.toString());
    	}
	}

    public static void saveInitialState()
    {
    	Log.d(TAG, "Saving initial state");

    	try {

        	WifiManager wfManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);

        	mWifiInitiallyEnabled = wfManager.isWifiEnabled();    // save the WIFI initial enable state

        	Log.i(TAG, "initial wifi enable=" + mWifiInitiallyEnabled.toString());

        	// save the initial Enabled network Ids
        	mInitiallyEnabledNetIds.clear();
        	// Resets the earlier snapshot first, so a second call cannot leave stale ids from a
        	// previous save.
        	mInitiallyConnectedNetId = -1;
        	mInitiallyConnectedSSID = "";
        	// With Wi-Fi off, only the disabled flag is kept and the lists stay empty, so a later
        	// restore just switches Wi-Fi off.
        	if(mWifiInitiallyEnabled) {
        		List<WifiConfiguration> configuredNets = wfManager.getConfiguredNetworks();
        		Iterator<WifiConfiguration> itr = configuredNets.iterator();
        		while(itr.hasNext()) {
        			WifiConfiguration c = itr.next();
        			// SSIDs are usually reported in quotes; stripping them turns "\"LiveShot: A\""
        			// into "LiveShot: A" for the prefix test, and LiveShot networks are left out
        			// so restore never re-enables them.
        			if(isSSIDLiveShot(c.SSID.replaceAll("\"", ""))) {
                		Log.d(TAG, "netId " + c.networkId + " is a LiveShot, not storing this initial state.");                					
        			}
        			else if(c.status == WifiConfiguration.Status.ENABLED) {
                		Log.d(TAG, "netId " + c.networkId + " initially enabled");
        				mInitiallyEnabledNetIds.add(c.networkId);
        			}
        			else if(c.status == WifiConfiguration.Status.CURRENT) {
                		Log.d(TAG, "netId " + c.networkId + " initially connected");
        				mInitiallyConnectedNetId = c.networkId;
        				mInitiallyConnectedSSID = c.SSID;
        			}
        		}
        	}
    	}
    	catch (Exception e) {
    		Log.e(TAG, "saveInitialState exception: " + e.toString());
    	}

    }

    public static void restoreInitialState()
    {
    	Log.d(TAG, "Restoring initial state");

    	try {

        	WifiManager wfManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);

            Log.i(TAG, "restoring initial wifi enable=" + mWifiInitiallyEnabled.toString());
            // restore Wifi enable to initial state
            wfManager.setWifiEnabled(mWifiInitiallyEnabled);

        	// If Wifi was initially on, try to restore the initial connections as much as possible.
        	if(mWifiInitiallyEnabled) {
        		// Enable the previously connected network first to force a disconnect on all others.
        		// if a network was previously connected, re-enable it, disabling others in the process
        		if(mInitiallyConnectedNetId != -1) {
                	Log.d(TAG, "netID " + mInitiallyConnectedNetId + " was initially connected; re-enabling with others disabled");
        			// Passing true disables every other network, so this must come before the
        			// loop; running it afterwards would undo the re-enabling done there.
        			wfManager.enableNetwork(mInitiallyConnectedNetId, true);
        		}

	        	for(Iterator<Integer> iter = mInitiallyEnabledNetIds.iterator(); iter.hasNext(); ) {
	        		int netId = iter.next();
                	Log.d(TAG, "netID " + netId + " was initially enabled; re-enabling");
	        		// Passing false enables this network while leaving the others as they are.
	        		wfManager.enableNetwork(netId, false);
	        	}
        	}
    	}
    	catch (Exception e) {
    		Log.e(TAG, "restoreInitialState exception: " + e.toString());
    	}

    }


	@Override
	public FREContext createContext(String type) 
	{
		// The type argument is ignored, and each call returns a fresh context.
		return new WifiExtensionContext();
	}

	@Override
	public void dispose() 
	{
        Log.d(TAG, "WifiExtension disposed.");

        // Unregistration happens before the restore.
        appContext.unregisterReceiver(mWifiMonitor);
        mWifiMonitor = null;

		// The restore runs while appContext is still set, since it reads it; clearing appContext
		// first would make the restore fail and only log an exception.
		restoreInitialState();

        appContext = null;

        // After this line, any notify call fails inside its try block and is only logged.
        extensionContext = null;
	}

	@Override
	public void initialize() 
	{  
        Log.d(TAG, "WifiExtension initialized.");
	}
}
