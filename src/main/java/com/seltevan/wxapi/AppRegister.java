/*
 * On every broadcast it receives, it gets an object from d_2.a using the context and null, then
 * calls c on it with a fixed string.
 */
package com.seltevan.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import j7.a_2;
import j7.d_2;

public class AppRegister extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		a_2 api = d_2.a(context, null);
		
		api.c("YOUR_WECHAT_APP_ID");

	}
}
