/*
 * Delivers GpsLocator's callbacks to each listener on the thread whose looper this handler was
 * created on. Codes 10004, 10005 and 10006 select location changed, provider enabled and provider
 * disabled; other codes are ignored.
 */
package com.norderia.torvoDor.background;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

final class GpsEventHandler extends Handler
{
	final GpsLocator owner;
  
	GpsEventHandler(GpsLocator owner)
	{
		this.owner = owner;
	}
	
    @Override
    public final void handleMessage(Message msg) 
    {
      ListenerEvent event = (ListenerEvent)msg.obj;
      switch (msg.what) 
      {
        case 10004 : event.listener.onLocationChanged((Location)event.payload); break;
        case 10006 : event.listener.onProviderDisabled((String)event.payload); break;
        case 10005 : event.listener.onProviderEnabled((String)event.payload); break;
      }
    }
}
