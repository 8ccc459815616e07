/*
 * Puts the service in the foreground each time it is started, showing an ongoing, low-importance
 * notification, and asks the system to restart it if it is killed.
 */
package com.seltevan.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The foreground service that MainActivity starts so that recording and positions go on while
 * the app is in the background.
 */
public class MainService extends Service {
	static final String CHANNEL_ID = "graze_main";
	static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification.Builder with a channel id needs that channel to exist; creating a channel
		// that already exists changes nothing.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(com.seltevan.graze.R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(com.seltevan.graze.R.string.app_name))
				.setSmallIcon(android.R.drawable.ic_menu_mylocation)
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
		// START_STICKY has the system recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service offers no binding; it is only started.
		return null;
	}
}
