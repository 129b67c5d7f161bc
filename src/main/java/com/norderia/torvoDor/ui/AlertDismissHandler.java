/*
 * Handler that, on a dismissAlert message, clears AlertActivity's static instance and finishes the
 * activity it was given; it ignores every other message.
 */
package com.norderia.torvoDor.ui;

import android.os.Handler;
import android.os.Message;

import com.norderia.torvoDor.ViewIds;

final class AlertDismissHandler extends Handler {
	
	final AlertActivity activity;
	
	AlertDismissHandler(AlertActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage (Message msg) {
		if (msg.what == ViewIds.dismissAlert) {
			AlertActivity.instance = null;
			activity.finish();
		}
	}
}
