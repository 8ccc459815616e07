package com.seltevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

/**
 * Receives the battery and connectivity broadcasts that MainActivity.startTracking registers:
 * keeps the battery level and scale, and passes network changes on to the engine.
 */
public class DownloadEntry extends BroadcastReceiver {
	public volatile int batteryLevel = -1;
	public volatile int batteryScale = -1;
	public volatile int batteryPercent = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (batteryLevel >= 0 && batteryScale > 0) {
				batteryPercent = batteryLevel * 100 / batteryScale;
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (MainActivity.instance != null) {
				MainActivity.instance.updateWifiState();
				MainActivity.instance.reportNetworkState();
			}
		}
	}
}
