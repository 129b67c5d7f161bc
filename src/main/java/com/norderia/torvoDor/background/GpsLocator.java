/*
 * Shares one GPS subscription among several LocationListeners, each with its own minimum update
 * interval. A dedicated looper thread owns the subscription: register and unregister post messages
 * that GpsRequestHandler turns into doRegister and doUnregister on that thread, so the listeners
 * map and currentInterval change there. The system request uses the smallest interval any listener
 * asked for. Each incoming callback is fanned out as one message per listener to GpsEventHandler.
 * shutdown posts a stop message, waits for the thread and drops callbacks not yet delivered.
 */
package com.norderia.torvoDor.background;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.norderia.torvoDor.DebugLog;

import java.util.HashMap;

public final class GpsLocator extends Thread implements LocationListener 
{
  /**
   * Instance from the latest create call; shutdown clears it.
   */
  private static GpsLocator       instance;
  
  LocationManager     locationManager;
  /**
   * Maps each listener to its requested minimum interval in milliseconds; an empty map means no
   * updates are requested.
   */
  HashMap<LocationListener, Integer> listeners = new HashMap<LocationListener, Integer>();
  /**
   * Interval last passed to requestLocationUpdates.
   */
  int currentInterval;
  /**
   * Created in the field initializer, so it binds to the looper of the thread calling create, not
   * to the GPS thread.
   */
  private Handler callbackHandler = new GpsEventHandler(this);
  
  /**
   * Set inside run once the GPS thread's looper is prepared; null until then.
   */
  private Handler handler;
  
  public static GpsLocator create(Context context)
  {
	instance = new GpsLocator(context);
    return instance;
  }
  
  public static GpsLocator getInstance()
  {
	  return instance;
  }
  
  public static void shutdown()
  {
	if (instance != null)
	{
	  GpsLocator me = instance;
	  // 10003: stop all updates and quit the looper thread
	  me.handler.sendEmptyMessage(10003);
	  // Waits up to five seconds for the looper to quit and run to return.
	  try { me.join(5000); } catch (InterruptedException e) { }
	  
	  // drop pending listener callbacks (location, provider enabled, provider disabled)
	  me.callbackHandler.removeMessages(10004);
	  me.callbackHandler.removeMessages(10005);
	  me.callbackHandler.removeMessages(10006);
	  
	  instance = null;
	}
  }
  
  private GpsLocator(Context context)
  {
    locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    // Starts the looper thread; handler exists only after run has executed.
    start();
  }
  
  void stopUpdates()
  {
	// Skips removeUpdates when nothing is registered, since no request is active then.
	if (!listeners.isEmpty())
    {
      locationManager.removeUpdates(this);
      listeners.clear();
    }
  }
  
  public final void run()
  {
	Looper.prepare();
	handler = new GpsRequestHandler(this); 
	Looper.loop();
  }
  
  public final void register(LocationListener listener, int minTime)
  {
	// Gives the new thread one 300 ms pause to create handler when register follows create
	// closely.
	if (handler == null)
	try 
	{
      Thread.sleep(300);
	} catch (Exception e) {}
	// The interval travels in arg1 and the listener in obj.
	handler.sendMessage(handler.obtainMessage(10001, minTime, 0, listener));
  }
  
  final void doRegister(LocationListener listener, int minTime)
  {
	DebugLog.log(String.format("G,reg,%s,%d", listener.getClass().getName(), minTime));
    // Registering the same listener again replaces its interval without changing the map size.
    listeners.put(listener, minTime);
    
    // The first listener starts the GPS request; later ones can only shorten it, e.g. current 5000
    // and new 1000 restarts updates at 1000, while new 8000 changes nothing.
    if (listeners.size() == 1)
    {
  	  DebugLog.log(String.format("G,on,%s,%d", listener.getClass().getName(), minTime));
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, this);
      currentInterval = minTime;
    } else if (minTime < currentInterval) 
      updateInterval(minTime);
    
    // Tells the new listener the current provider state right away, called directly on the GPS
    // thread rather than through callbackHandler.
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	listener.onProviderEnabled(LocationManager.GPS_PROVIDER);
    else
    	listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
  }
  
  public final void unregister(LocationListener listener)
  {
	handler.sendMessage(handler.obtainMessage(10002, listener));
  }

  final void doUnregister(LocationListener listener)
  {
	// remove returns null for a listener that was never registered, making the call a no-op.
	Integer value = listeners.remove(listener);
    if (value != null) 
    {
	  DebugLog.log(String.format("G,unreg,%s,%d", listener.getClass().getName(), value));
      if (listeners.size() == 0)
      {
    	DebugLog.log(String.format("G,off,%s,%d", listener.getClass().getName(), value));
        locationManager.removeUpdates(this);
        return;
      }

      // Finds the smallest interval among the remaining listeners.
      int minValue = Integer.MAX_VALUE;
      for (Integer minTime : listeners.values())
        if (minTime < minValue)
          minValue = minTime;
      
      // The request slows only when the removed listener had the smallest interval, e.g. with 1000
      // and 5000, removing 1000 moves to 5000.
      if (value < minValue)
        updateInterval(minValue);
    }
  }
  
  public final boolean isGpsEnabled()
  {
	  return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private void updateInterval(int minValue)
  {
	DebugLog.log(String.format("G,change,%d", minValue));
    // The request is replaced, not adjusted: updates are removed, then requested again with the
    // new interval.
    locationManager.removeUpdates(this); 
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minValue, 0, this);
    currentInterval = minValue;
  }
  
  @Override
  public final void onLocationChanged(Location location) 
  {
	DebugLog.log("G,location");
    // One message per listener, so each listener receives its own callback through
    // callbackHandler.
    for (LocationListener listener : listeners.keySet())
    	callbackHandler.sendMessage(callbackHandler.obtainMessage(10004, new ListenerEvent(this, listener, location)));
  }

  @Override
  public final void onProviderDisabled(String provider) 
  {
	DebugLog.log("G,disabled");
    for (LocationListener listener : listeners.keySet())
    	callbackHandler.sendMessage(callbackHandler.obtainMessage(10006, new ListenerEvent(this, listener, provider)));
  }

  @Override
  public final void onProviderEnabled(String provider) 
  {
	DebugLog.log("G,enabled");
    for (LocationListener listener : listeners.keySet())
    	callbackHandler.sendMessage(callbackHandler.obtainMessage(10005, new ListenerEvent(this, listener, provider)));
  }
   
  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras)
  {
	DebugLog.log(String.format("G,status,%d", status));
  }
}
