/*
 * Carries one callback for GpsEventHandler: the listener to call and its payload, a Location or a
 * provider name depending on the message code.
 */
package com.norderia.torvoDor.background;

import android.location.LocationListener;

final class ListenerEvent 
{
	final GpsLocator owner;
	public LocationListener listener;
	public Object payload;
	
	public ListenerEvent(GpsLocator owner, LocationListener listener, Object payload)
	{
		this.owner = owner;
		this.listener = listener;
		this.payload  = payload;
	}
}
