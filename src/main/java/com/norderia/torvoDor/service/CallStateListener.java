/*
 * Copies the telephony call state into the owning MovementMonitor's inCall flag, true while
 * ringing or off-hook. If a MountCallback is set, it also passes the new value on to it.
 */
package com.norderia.torvoDor.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener {
	final MovementMonitor owner;

	CallStateListener(MovementMonitor movementmonitor) {
		super();
		owner = movementmonitor;
	}

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		owner.inCall = state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
		if (owner.listener != null)
			owner.listener.onCallStateChanged(owner.inCall);
	}
}
