package com.belnolia.mitone;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiUtils {
	/** connectWifi type of a network without password */
	public static final int TYPE_OPEN = 2;

	private final WifiManager wifiManager;

	public WifiUtils(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiInfo getConnectedWifiInfo() {
		return wifiManager.getConnectionInfo();
	}

	/** The connected network's SSID without quotes, "" when none. */
	public String getCurConnectName() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		return info.getSSID().replace("\"", "");
	}

	public void startScan() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();
	}

	public List<ScanResult> getScanResult() {
		return wifiManager.getScanResults();
	}

	/** Joins ssid: an open network for TYPE_OPEN, else WPA with password. */
	public boolean connectWifi(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == TYPE_OPEN) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		int id = wifiManager.addNetwork(config);
		return id != -1 && wifiManager.enableNetwork(id, true);
	}
}
