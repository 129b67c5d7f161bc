/*
 * Broadcast receiver that finishes the given activity when the screen turns on or off. register
 * and unregister must be called in pairs; unregistering a receiver that isn't registered throws
 * IllegalArgumentException.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenReceiver extends BroadcastReceiver {
	private IntentFilter filter;
	private Activity activity;
	
	public ScreenReceiver(Activity activity) {
		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	this.activity = activity;
	}
	
	public final void register() {
		activity.registerReceiver(this, filter);
	}
	
	public final void unregister() {
		activity.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
