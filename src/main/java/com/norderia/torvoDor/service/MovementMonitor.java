/*
 * Decides whether the device is mounted in a moving vehicle from pitch, proximity, call state,
 * battery state and GPS speed. In onOrientation, a pitch that holds within threshold for 3 s sets
 * moving. When conditions allow, it then registers with GpsLocator and calls onAlertStart. A fix
 * over 20 km/h, or any fix while the callback reports GPS available, then mounts through
 * onMounted. Losing the upright pitch, or checkTimeout seeing 3 min without an angle and 4 min
 * without motion, unmounts and unregisters GPS. stop reverses the registrations that start made,
 * and CallStateListener writes inCall directly.
 */
package com.norderia.torvoDor.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.SoundPlayer;
import com.norderia.torvoDor.background.GpsLocator;

public final class MovementMonitor implements SensorEventListener, LocationListener, OrientationListener {
	/**
	 * Package-visible so CallStateListener can pass call changes on; it is null until start runs.
	 */
	MountCallback listener;
	private OrientationSensor orientationSensor;
	private boolean started;
	private boolean mounted;
	private boolean moving;
	private boolean hasSpeed;
	private boolean upright;
	private boolean disabled;
	/**
	 * Written by CallStateListener; blocks GPS activation during a call that has no audio route.
	 */
	boolean inCall;
	private boolean alerting;
	/**
	 * Set once GPS has been requested for this moving episode, or by stopGps; unmount clears it so
	 * the conditions are checked again.
	 */
	private boolean gpsRequested;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneListener = new CallStateListener(this);
	private SensorManager sensorManager;
	/**
	 * Milliseconds of the last stopGps call; GPS is not requested again within 10 s of it.
	 */
	private long gpsStopTime;
    /**
     * Only isBatteryOk is used, as one of the conditions that gate GPS.
     */
    private BatteryReceiver batteryReceiver;
    private boolean proximityClose;
	private long lastSensorTime; // last time the GPS state was refreshed
	private long stableSince; // time since current state last stopped changing
	private long lastAngleTime; // last time an angle event was received
	private long lastMovingTime; // last time in motion	
	
	public MovementMonitor(OrientationSensor sensor, BatteryReceiver battery) {
		orientationSensor = sensor;
		batteryReceiver = battery;
	}
	

	/**
	 * A true testMode disables the monitor, making stop, checkTimeout and stopGps no-ops too;
	 * a second start is ignored.
	 */
	public final void start(MountCallback callback, Context ctx, boolean testMode) {
		disabled = testMode;
		if (started || disabled)
			return;
		
		started = true;
		inCall = false;
		mounted = false;
		alerting = false;
		gpsRequested = false;
		listener = callback;
		sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);

    	orientationSensor.addListener(this);
    	// stop's unregisterListener(this) removes this proximity registration along with any other
    	// sensors.
    	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);

	    // Get initial status
    	updateGpsState();
		
	    // Register for phone state events
    	telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    	DebugLog.log("C,started");
	}

	public final void stop() {
		// stop clears call, mount and alert state, but keeps moving, upright, hasSpeed and the
		// timestamps, so a restart picks up from the previous angle state.
		if (disabled || !started)
			return;
		
	    sensorManager.unregisterListener(this);
    	orientationSensor.removeListener(this);
    	GpsLocator.getInstance().unregister(this);
	    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	    inCall = false;
		mounted = false;
		alerting = false;
		started = false;
    	DebugLog.log("C,stopped");		
	}
	
	public final void checkTimeout(long now) {
		if (disabled)
			return;
		// Example: if the last angle event was 200 s ago and the last GPS motion 250 s ago, moving
		// and upright are forced false and the monitor unmounts. If lastMovingTime is still 0
		// because there was never a moving fix, nothing happens.
		if (lastAngleTime > 0 && now - lastAngleTime > 180000) {
			if (lastMovingTime > 0 && now - lastMovingTime > 240000) {
				DebugLog.log("C,check_failed");
				this.moving = false;
				upright = false;
				unmount();
			}
		}			
	}
	
	public final boolean isReady(boolean travelling) {
		// When travelling is true, the pitch must also be upright; otherwise moving alone is
		// enough.
		return moving && (!travelling || upright);
	}

	public final long stableSince() {
		return stableSince;
	}

	public final boolean isAlerting() {
		return alerting;
	}

	public final boolean isMounted() {
		return mounted;
	}

	/**
	 * Forces moving true and sets gpsRequested, so onOrientation won't register GPS again until an
	 * unmount clears the flag and a later check passes the 10 s gap measured from gpsStopTime.
	 */
	public final void stopGps() {
		if (disabled)
			return;
		DebugLog.log("C,stop_gps");
		moving = true;
		gpsRequested = true;
		if (!DetectorService.debugMode)
			GpsLocator.getInstance().unregister(this);
		alerting = false;
		if (listener != null)
			listener.onAlertStop();
		gpsStopTime = System.nanoTime()/1000000;
	}
	
// OrientationListener
	@Override
	public final void onOrientation(float azimuth, float pitch, float roll) {
        long now = System.nanoTime()/1000000;
        
        // Update GPS status every 3 seconds 
        if (lastSensorTime == 0 || now - lastSensorTime > 3000) {
        	// Provider status is polled at most every 3 s and reported through onProviderEnabled
        	// or onProviderDisabled.
        	lastSensorTime = now;
        	updateGpsState();
        }

        boolean changed = false;
        
        // Angle readings beyond 90 degrees are ignored
		if (!(Math.abs(pitch) > 90)) {
	        // Use a looser threshold while the vehicle is moving
			int thres;
	        // Thresholds are in degrees: 45 once GPS speed is non-zero, 30 otherwise, and 15 while
	        // not moving. So becoming upright from rest needs a pitch under 15°, while leaving it
	        // at speed needs more than 45°.
	        if (hasSpeed)
	        	thres = 45;
	        else
	        	thres = 30;
	        
	        // Require a lower angle before the upright state is confirmed
	        if(!moving)
	    		thres = 15;
	        
	        // Only readings within 90° refresh lastAngleTime, which is what checkTimeout watches.
	        lastAngleTime = now;

			// Each flip of upright restarts stableSince, so the 3 s timer measures how long the
			// current value has held.
			if (upright) {
				if (Math.abs(pitch) > thres) {
					upright = false;
					stableSince = now;
				}
			}
			else {
				if (Math.abs(pitch) < thres) {
					upright = true;
					stableSince = now;
				}			
			}
			
			// Require a minimum time of change 
			if (now - stableSince >= 3000 && moving != upright) {
				// Example: if upright flips true at t=0 and the pitch stays steady, moving becomes
				// true on the first reading at t≥3000 ms.
				moving = upright;
				DebugLog.log("C,O," + String.format("%3.2f", Math.abs(pitch)));
				changed = true;
			}
		}
				
		// While moving without GPS requested, every reading checks the gating conditions again and
		// returns early if they fail. Activation happens on the first reading where all of them
		// pass. In every other state, the code continues only if moving just changed.
		if (moving && !gpsRequested) {
			// Don't activate gps unless conditions are good and not too soon
			if (proximityClose || (inCall && SoundPlayer.isNoAudioRouteActive()) || !batteryReceiver.isBatteryOk() ||
				(now - gpsStopTime) < 10000) {
				return;
			}
			else {
				gpsRequested = true;
				DebugLog.log("C,conditions_good");
			}
		}
		else if (!changed)
			return;
		
		if (moving) {
			// In debugMode, GPS is skipped and the monitor mounts at once with a nominal 60 km/h.
			if (DetectorService.debugMode) {
				lastMovingTime = now;
				setMounted(60.0f);				
			}
			else {
				if (GpsLocator.getInstance() != null)
					GpsLocator.getInstance().register(MovementMonitor.this, 30000);
				// alerting stays true until a fix mounts, stopGps runs or the monitor stops
				// moving.
				alerting = true;
				if (this.listener != null)
					this.listener.onAlertStart();
			}
		}
		else {
			// Losing moving calls unmount even if the monitor never mounted, so onUnmounted is
			// always sent.
			unmount();
			alerting = false;
			if (listener != null)
				listener.onAlertStop();
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		boolean newClose;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY:
			// Close means the reading is below the sensor's maximum range.
			newClose = event.values[0] < event.sensor.getMaximumRange();
			if (newClose != proximityClose) {
				DebugLog.log("C,proximity," + (newClose ? "close" : "far"));
			}
			proximityClose = newClose;
			break;
		default:
			break;
		}
	}
	
// LocationListener
	@Override
	public final void onLocationChanged(Location location) {
		// Fixes without speed are ignored entirely, leaving hasSpeed and lastMovingTime unchanged.
		if (location != null && location.hasSpeed()) {
			float speedKmh = location.getSpeed()*3.6f;
			// Readings over 250 km/h are discarded before hasSpeed is touched.
			if (speedKmh > 250)
				return;
			// Mounting needs more than 20 km/h, unless the callback reports GPS available, in
			// which case any speed mounts.
			if (speedKmh > 20 || (listener != null && listener.isGpsAvailable())) {
				setMounted(speedKmh);		
			}
			// hasSpeed selects the 45° threshold, and lastMovingTime feeds checkTimeout.
			hasSpeed = speedKmh > 0;		
			if (hasSpeed)
				lastMovingTime = System.nanoTime()/1000000;
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (listener != null)
			listener.onProviderChanged(false);
	}

	@Override
	public final void onProviderEnabled(String provider) {
		if (listener != null)
			listener.onProviderChanged(true);
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void setMounted(float speedKmh) {
		// Only the first qualifying fix after an unmount reaches onMounted.
		if (mounted == true)
			return;
		mounted = true;
		DebugLog.log("C,mounted");
		// Mounting ends the alert phase that onOrientation started.
		alerting = false;
		if (listener != null) {
			listener.onAlertStop();
		}
		listener.onMounted(true, speedKmh);
	}
	
	private void unmount() {
		DebugLog.log("C,unmounted," + (hasSpeed ? "moving" : "stopped"));
		hasSpeed = false;
		if (!DetectorService.debugMode && GpsLocator.getInstance() != null)
			GpsLocator.getInstance().unregister(MovementMonitor.this);
		// Clearing this lets the next moving episode request GPS again.
		gpsRequested = false;
		mounted = false;
		listener.onUnmounted(true);
    }
    
	private void updateGpsState() {
	    // With no GpsLocator instance, neither provider callback fires.
	    if (GpsLocator.getInstance() != null) {
	    	if (GpsLocator.getInstance().isGpsEnabled())
	    		onProviderEnabled("gps");
	    	else
	    		onProviderDisabled("gps");
	    }		
	}
}
