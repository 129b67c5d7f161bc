/*
 * Runs on GpsLocator's looper thread and turns posted messages into calls on it: 10001 registers a
 * listener with the interval in arg1, 10002 unregisters one, and 10003 stops all updates and quits
 * the looper, which ends GpsLocator.run.
 */
package com.norderia.torvoDor.background;

import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class GpsRequestHandler extends Handler 
{
	final GpsLocator owner;

	GpsRequestHandler(GpsLocator owner)
	{
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) 
	{
		switch(msg.what) 
		{
		case 10001: owner.doRegister((LocationListener)msg.obj, msg.arg1); break;
		case 10002: owner.doUnregister((LocationListener)msg.obj); break;
		case 10003: 
			owner.stopUpdates();
			Looper.myLooper().quit();
			break;
		}
	}
}
