package com.example.sonixvideostream;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the camera's Wi-Fi through Android's WifiManager.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * type 0 gives an open network; type 1 a WEP network whose key is the 5 or 13 characters
	 * that the camera's settings hold.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String key, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		if (type == 1) {
			config.wepKeys[0] = "\"" + key + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}
		return config;
	}

	/**
	 * Adds the network and asks the phone to join it.
	 */
	public void addNetwork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		mWifiManager.enableNetwork(netId, true);
	}

	public void disableNetwork(String SSID) {
		WifiConfiguration config = getConfiguration(SSID);
		if (config != null)
			mWifiManager.disableNetwork(config.networkId);
	}

	public void enableNetwork(String SSID) {
		WifiConfiguration config = getConfiguration(SSID);
		if (config != null)
			mWifiManager.enableNetwork(config.networkId, true);
	}

	private WifiConfiguration getConfiguration(String SSID) {
		for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
			if (config.SSID.equals("\"" + SSID + "\""))
				return config;
		}
		return null;
	}
}
