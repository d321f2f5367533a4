/*
 * Joins a named Wi-Fi network and reports the outcome as app-wide broadcast intents and, when a
 * Handler was given, as MSG_TYPE_STATUS_CODE messages carrying success or fail under "State".
 * Constructing it registers an inner receiver for connectivity and supplicant-state changes, and
 * close() unregisters it. connect() stores the target SSID. If the device is already on that
 * network, it reports success at once; otherwise it sets the connecting flag and adds a network
 * configuration. The receiver then compares each new SSID with the target and, while an attempt is
 * pending, reports connected or failed.
 */
package com.example.sonixvideostream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WiFiReceiver
{

	Context gl_context;
	Receiver gl_receiver;
	WifiAdmin gl_WiFiAdmin;

	/**
	 * The message what code; the next two constants are the success and fail values placed in its
	 * bundle.
	 */
	int MSG_TYPE_STATUS_CODE = 0x65;
	int MSG_TYPE_STATUS_SUCCESS = 0x3E9;
	int MSG_TYPE_STATUS_FAIL = 0x3EA;

	Handler gl_Handler = null;

	String gl_strTargetSSID = "";
	/**
	 * Set by connect() when a new attempt starts and cleared only on success, so after a failure
	 * later events for the target can still report.
	 */
	boolean gl_bConnecting = false;

	/**
	 * Without a handler, results go out only as broadcasts, since every PostMessage call is
	 * guarded by a null check.
	 */
	public WiFiReceiver(Context context)
	{
		gl_context = context;
		gl_receiver = new Receiver();
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		gl_context.registerReceiver(gl_receiver, filter);
	}

	public WiFiReceiver(Context context, Handler handler)
	{
		gl_context = context;
		gl_Handler = handler;
		gl_receiver = new Receiver();
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		gl_context.registerReceiver(gl_receiver, filter);
	}

	/**
	 * Balances registerReceiver in the constructor; unregistering the same receiver twice makes
	 * Android throw IllegalArgumentException.
	 */
	public void close()
	{
		gl_context.unregisterReceiver(gl_receiver);
	}

	public void connect(String strTargetSSID, String strPWD, int keyPwd)
	{
		gl_strTargetSSID = strTargetSSID;
		WifiManager wifiManager = (WifiManager) gl_context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Check current connection state
		String strSSID = wifiInfo.getSSID();
		if (strSSID == null || strSSID.equals("") == true)
		{
			// Do Nothing
		} else
		{
			// getSSID() can return the name wrapped in double quotes. Dropping the first and last
			// character turns "\"Cam\"" into "Cam", which can then match the plain target name.
			if (strSSID.substring(0, 1).equals("\""))
				strSSID = strSSID.substring(1, strSSID.length() - 1);

			// Already on the target: report success and return without setting gl_bConnecting, so
			// the receiver will not report a second time.
			if (strSSID.equals(this.gl_strTargetSSID) == true)
			{
				Intent i = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
				gl_context.sendBroadcast(i);
				if(gl_Handler!=null)
					PostMessage(MSG_TYPE_STATUS_SUCCESS);

				return;
			}
		}

		// Set before the network is added, so the connectivity change that follows is treated by
		// the receiver as a pending attempt.
		gl_bConnecting = true;
		WifiConfiguration wifiInfoConfiguration = gl_WiFiAdmin
				.CreateWifiInfo(strTargetSSID, strPWD, keyPwd);
		gl_WiFiAdmin.addNetwork(wifiInfoConfiguration);
	}
	/**
	 * The callers check gl_Handler before calling, because this method has no null guard of its
	 * own.
	 */
	public void PostMessage(int  iStatus){
		Message msg = gl_Handler.obtainMessage(MSG_TYPE_STATUS_CODE);
		Bundle b = new Bundle();//存入資料
		b.putInt("State", iStatus);
		msg.setData(b);
		gl_Handler.sendMessage(msg);
	}

	class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int supplicantError = 0;
			// Only supplicant-state intents carry this extra, and others default to 0. An
			// authentication error therefore broadcasts connect-error whether or not an attempt is
			// pending.
			supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
			if (supplicantError == WifiManager.ERROR_AUTHENTICATING)
			{
				Intent i1 = new Intent("BROADCAST_WIFI_CONNECT_ERROR");
				gl_context.sendBroadcast(i1);
			}
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION))
			{
				String strSSID = "";
				WifiManager wifiManager = (WifiManager) gl_context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				// Check current connection state
				strSSID = wifiInfo.getSSID();
				// Not on any Wi-Fi network yet, so wait for a later event.
				if (strSSID == null || strSSID.equals("") == true)
				{
					return;
				}

				if (strSSID.substring(0, 1).equals("\""))
					strSSID = strSSID.substring(1, strSSID.length() - 1);
				// Events for other networks, and events arriving when no connect() attempt is
				// pending, are ignored.
				if (gl_bConnecting == true
						&& strSSID.equals(gl_strTargetSSID) == true)
				{
					int retStateConnectError = 0;

                    ConnectivityManager  connMgr =  (ConnectivityManager) gl_context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// The SSID can match before the link is up, so the Wi-Fi NetworkInfo decides
					// between success and failure. A fail report leaves the flag set, so a later
					// event can still yield success.
					if (netInfo.isConnected())
					{
						Intent i1 = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");
						gl_context.sendBroadcast(i1);
						if(gl_Handler!=null)
							PostMessage(MSG_TYPE_STATUS_SUCCESS);
						gl_bConnecting = false;
					} else
					{
						retStateConnectError = 1;
					}

					if (retStateConnectError == 1)
					{
						Intent i1 = new Intent("BROADCAST_WIFI_CONNECT_FAIL");
						gl_context.sendBroadcast(i1);
						if(gl_Handler!=null)
							PostMessage(MSG_TYPE_STATUS_FAIL);
					}
				}
			}
		}
	};
}
