/*
 * Listens for Wi-Fi and connectivity broadcasts and turns them into single-line XML strings passed
 * to WifiExtension. onReceive routes scan-done broadcasts to parseScanResults and state changes to
 * sendStateChange. Both build a DOM document, serialize it with a Transformer, strip line breaks
 * and hand the text to a WifiExtension notify method. They read managers that initContext fills,
 * which InitFunction calls after registering the receiver. Exceptions while building XML are
 * caught and logged, so a failed report produces no event.
 */
package com.alnetec.wifi.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnetec.wifi.WifiExtension;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WifiMonitor extends BroadcastReceiver {
	
	private String TAG = "WifiExtension";
	/**
	 * These fields are null until initContext runs, and while either is null sendStateChange logs
	 * and sends nothing.
	 */
	private WifiManager wfManager = null;
	private ConnectivityManager cManager = null;




	/**
	 * Builds a scan element with one ap child per scan result whose cleaned SSID
	 * WifiExtension.isSSIDLiveShot accepts, then sends it through notifyWifiScanResults. Each ap
	 * carries ssid, bssid, security, frequency and level_pct. When no result is accepted, an empty
	 * scan element is still sent.
	 */
	public void parseScanResults() {


		Log.i(TAG, "Scan results available: " + wfManager.getScanResults().toString());

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element root = doc.createElement("scan");
			doc.appendChild(root);
		
			String ssidcleaned;
			for (ScanResult result : wfManager.getScanResults()) {
				// Literal quotes and &quot; entities are stripped before filtering and reporting,
				// e.g. "Cam1" becomes Cam1.
				ssidcleaned = result.SSID.replaceAll("\"|&quot;", "");
                Log.d(TAG,"parseScanResults original ssid:" + result.SSID + "   cleaned:" + ssidcleaned);

				if (WifiExtension.isSSIDLiveShot(ssidcleaned)) {
					Element e = doc.createElement("ap");
					e.setAttribute("ssid", ssidcleaned);
					e.setAttribute("bssid", result.BSSID);
					// The checks run in the order PSK, WEP, EAP. So capabilities such as
					// [WPA2-PSK-CCMP][ESS] give psk, a string holding both PSK and EAP also gives
					// psk, and one with none of the three gives open.
					if (result.capabilities.contains("PSK")) {
						e.setAttribute("security", "psk");
					} else if (result.capabilities.contains("WEP")) {
						e.setAttribute("security", "wep");
					} else if (result.capabilities.contains("EAP")) {
						e.setAttribute("security", "eap");
					} else {
						e.setAttribute("security", "open");
					}
					e.setAttribute("frequency", String.format("%d", result.frequency));
					// calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, which is
					// used here as a percentage.
					e.setAttribute("level_pct", String.format("%d", WifiManager.calculateSignalLevel(result.level, 101)));
					root.appendChild(e);
				}
			}
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			// Line breaks are removed so the event carries the XML on one line.
			String xml = writer.getBuffer().toString().replaceAll("\n|\r", "");
            Log.i(TAG, "scan results in XML: " + xml);
            
            WifiExtension.notifyWifiScanResults(xml);
		} catch (Exception e) {
            Log.e(TAG,"parseScanResults exception: " + e.toString());
		}
	}

    /**
     * Reports the current connection as an info element holding one ap through
     * notifyWifiStateChange, and sends nothing when a manager or the connection info is null.
     * Every report holds enabled, connected, ssid, liveshot, bssid and stateSupplicant. state and
     * stateDetailed appear only when there is Wi-Fi NetworkInfo, and authFailed appears, as true,
     * only when isAuthFailed is true.
     */
    public void sendStateChange(Boolean isAuthFailed)
    {

        SupplicantState supState = null;
        WifiInfo info = null;

        try {



            if ((wfManager != null) && (cManager != null)) {

                info = wfManager.getConnectionInfo();

                if (info != null) {
                    supState = info.getSupplicantState();
                    NetworkInfo netInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
                    Document doc = docBuilder.newDocument();
                    Element root = doc.createElement("info");
                    doc.appendChild(root);

                    String ssidCleaned = info.getSSID();
                    // A null SSID becomes an empty ssid attribute.
                    if (ssidCleaned == null) {
                        ssidCleaned = "";
                    }
                    else {
                        ssidCleaned = ssidCleaned.replaceAll("\"|&quot;", "");
                    }
                    Log.d(TAG,"sendStateChange original ssid:" + info.getSSID() + "   cleaned:" + ssidCleaned);


                    Element e = doc.createElement("ap");
                    e.setAttribute("enabled", String.valueOf(wfManager.isWifiEnabled()));
                    // connected is false when there is no Wi-Fi NetworkInfo and otherwise follows
                    // isConnected.
                    e.setAttribute("connected", String.valueOf((netInfo != null) && netInfo.isConnected()));

                    if ((info != null) && (ssidCleaned != null)) {
                        e.setAttribute("ssid", ssidCleaned);
                        e.setAttribute("liveshot", String.valueOf(WifiExtension.isSSIDLiveShot(ssidCleaned)));
                    } else {
                        e.setAttribute("ssid", "");
                        e.setAttribute("liveshot", "false");
                    }

                    if ((info != null) && (info.getBSSID() != null)) {
                        e.setAttribute("bssid", info.getBSSID());
                    } else {
                        e.setAttribute("bssid", "");
                    }


                    if (netInfo != null) {

                        e.setAttribute("state", netInfo.getState().name());
                        e.setAttribute("stateDetailed", netInfo.getDetailedState().name());

                    }

                    // SupplicantState names such as COMPLETED are written as they are, and a null
                    // state gives an empty attribute.
                    if ((supState != null) && (supState.toString() != null)) {
                        e.setAttribute("stateSupplicant", supState.toString());
                    } else {
                        e.setAttribute("stateSupplicant", "");
                    }

                    if (isAuthFailed) {
                        e.setAttribute("authFailed", isAuthFailed.toString());
                    }

                    root.appendChild(e);

                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer transformer = tf.newTransformer();
                    StringWriter writer = new StringWriter();
                    transformer.transform(new DOMSource(doc), new StreamResult(writer));
                    String xml = writer.getBuffer().toString().replaceAll("\n|\r", "");
                    WifiExtension.notifyWifiStateChange(xml);
                    Log.i(TAG, "sendStateChange: " + xml);


                } else {
                    Log.e(TAG, "sendStateChange: info is null");
                }


            }
            else {
                if (wfManager == null)
                    Log.e(TAG, "sendStateChange: wfManager is null");
                if (cManager == null)
                    Log.e(TAG, "sendStateChange:cfManager is null");
            }

        } catch (Exception e) {

            Log.e(TAG, "sendStateChange exception: " + e.toString());

        }

    }

    /**
     * Fetches each manager only while its field is null, so later calls keep the first managers.
     * It must run before sendStateChange can report anything.
     */
    public void initContext(Context context)
    {
        if (wfManager == null) {
            wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        if (cManager == null)
        {
            cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    // Scan results are reported as scan XML, other wifi and connectivity changes as state XML
    @Override
    public void onReceive(Context c, Intent intent) {

            // Other registered actions, such as NETWORK_STATE_CHANGED_ACTION, match none of the
            // branches below and are only logged.
            Log.i(TAG, "entered wifimonitor with action " + intent.getAction());
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                parseScanResults();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()) ||
                    WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()) ||
                    ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                sendStateChange(false);
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                // Only an authentication error sends a report, with authFailed set; any other
                // supplicant state change is ignored here.
                int supError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                if (supError == WifiManager.ERROR_AUTHENTICATING) {
                   sendStateChange(true);
                }

            }

    }
}
