/*
 * Listens for telephony updates and keeps only the latest service state and signal strength for
 * other code to read; call state changes are ignored.
 */
package com.seltevan.android;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

class PhoneStateMonitor extends PhoneStateListener {
	ServiceState serviceState = new ServiceState();
	/**
	 * Null until the first signal strength callback, whereas serviceState starts as an empty
	 * ServiceState.
	 */
	SignalStrength signalStrength = null;

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		this.serviceState = serviceState;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		this.signalStrength = signalStrength;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
	}
}
