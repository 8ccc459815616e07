/*
 * Activity that reports a payment result to the static callback. On create it gets api from d_2.a,
 * calls c with a fixed string, then passes the launching intent and this activity, as a b_2, to
 * api.b. onNewIntent repeats that last step for each later intent. onResp finishes the activity
 * and reports whether resp.a equals 0.
 */
package com.seltevan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pay.PayCallback;
import j7.a_2;
import j7.b_2;
import j7.d_2;

public class WXPayEntryActivity extends Activity implements b_2{
	public static PayCallback callback=null;
	/**
	 * The callback is cleared after the first report, so a later response reports nothing unless a
	 * new callback is set. When it is null, nothing is reported.
	 */
	void doResult(boolean s){
		if(callback!=null)
			callback.onResult(s);
		callback=null;
	}
	    
	private a_2 api;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = d_2.a(this, null);
		api.c("YOUR_WECHAT_APP_ID");
		api.b(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that a later getIntent returns it rather than the one that
		// first launched the activity.
		setIntent(intent);
        api.b(intent, this);
	}
    
    @Override
	public void onReq(f7.a_2 req) {
	}

	@Override
	public void onResp(f7.b_2 resp) {
		finish();
		doResult(resp.a==0);
	}
}
