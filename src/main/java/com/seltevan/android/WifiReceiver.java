package com.seltevan.android;

/**
 * Whether Wi-Fi is connected, as MainActivity.updateWifiState last found it.
 */
public class WifiReceiver {
	public static volatile boolean connected = false;
}
