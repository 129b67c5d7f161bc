/*
 * A background service that takes location fixes other apps request, through the passive provider,
 * and records them into a LocationData trip while DetectorService is not detecting. onCreate fills
 * the trip's user and device fields, from the current Statistics when one exists. It then
 * registers for passive updates and schedules a timeoutWhat message on a LocationCheckHandler
 * three hours ahead. onDestroy unregisters, cancels that message and sends the trip. Samples are
 * kept only between 50 and 250 km/h, and at most one per 5 s.
 */
package com.norderia.torvoDor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.data.LocationData;
import com.norderia.torvoDor.data.LocationSample;
import com.norderia.torvoDor.data.Statistics;

public class PassiveLocationService extends Service implements LocationListener {

	private final IBinder binder = new PassiveLocationBinder(this);
	private LocationManager locationManager;
	private Handler timeoutHandler = new LocationCheckHandler(this);
	/**
	 * 3600*3*1000 is 10,800,000 ms, well within int range.
	 */
	static int restartIntervalMs = 3600*3*1000; // every 3 hours
	static int timeoutWhat = 9803;
	/**
	 * Millisecond clock derived from nanoTime, used only for the 5 s sampling gate; it starts at
	 * 0.
	 */
	long lastSampleTime;

	/**
	 * Fixes below this speed, in km/h, are dropped.
	 */
	private static int minSpeedKmh = 50;
	/**
	 * Set to null once onDestroy has sent it.
	 */
	LocationData trip;

	@Override
	public void onCreate() {
		DebugLog.initLogger(this);
		DebugLog.log("PLS,Created");
		
		trip = new LocationData();
		// Reuses identity fields from a live Statistics session when one exists; otherwise derives
		// them directly.
		Statistics session = Statistics.getCurrent();
		if (session != null) {
			trip.userId = session.userId;
			trip.appVersion = session.appVersion;
			trip.cpu = session.cpu;
			trip.memorySize = session.memorySize;
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			trip.userId = DetectorService.getUserId(this, prefs);
			trip.appVersion = DetectorService.getAppVersion(this);
			trip.cpu = torvoDor.getCpuInfo();
			trip.memorySize = Runtime.getRuntime().maxMemory();
		}
		trip.model = Build.MODEL;
		trip.firmwareVersion = Build.VERSION.RELEASE;
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		// minTime and minDistance of 0 take every passive fix; onLocationChanged does the
		// throttling.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
		// onDestroy removes this delayed message so it cannot fire after shutdown.
		timeoutHandler.sendEmptyMessageDelayed(timeoutWhat, restartIntervalMs);
	}
	
	@Override
	public void onDestroy() {
		DebugLog.log("PLS,Destroyed");
		DebugLog.closeLogger();
		locationManager.removeUpdates(this);
		timeoutHandler.removeMessages(timeoutWhat);
		// Clearing trip after sending means it is sent at most once.
		if (trip != null) {
			trip.send(this);
			trip = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix needs both speed and bearing, and fixes are skipped while DetectorService is
		// detecting.
		if (!DetectorService.detecting && location != null && location.hasSpeed() && location.hasBearing()) {
			if (DebugLog.verboseLogging) {
				DebugLog.log(String.format("PLS,%f,%f,%f,%f,%d,%f", location.getSpeed(), location.getBearing(),
						location.getLongitude(), location.getLatitude(), (int)location.getAltitude(), location.getAccuracy()));
			}
			
			// Converts m/s to km/h: 20 m/s gives 72 km/h, which is kept, while 13 m/s gives 46.8
			// and is dropped.
			float speedKmh = location.getSpeed()*3.6f;
			if (speedKmh < minSpeedKmh || speedKmh > 250) {
				return;
			}
			
			// Take only 1 sample every 5 seconds
			long now = System.nanoTime()/1000000;
			// A fix 3 s after the last kept one is dropped without moving lastSampleTime, so the
			// gate counts from the last kept sample.
			if (now - lastSampleTime < 5000)
				return;
			lastSampleTime = now;
			
			LocationData track = trip;
			// The sample is built against this trip and appended before its fields are filled.
			LocationSample sample = new LocationSample(track);
			track.locations.add(sample);			
			// Wall-clock time is stored here, unlike the monotonic value used for the gate.
			sample.time = System.currentTimeMillis();
			sample.speed = speedKmh;
			sample.bearing = location.getBearing();
			sample.longitude = location.getLongitude();
			sample.latitude = location.getLatitude();
			// Altitude is truncated to whole metres; a missing altitude or accuracy leaves the
			// sample's default.
			if (location.hasAltitude())
				sample.altitude = (int)location.getAltitude();
			if (location.hasAccuracy())
				sample.accuracy = location.getAccuracy();
		}
		else {
			if (DebugLog.verboseLogging)
				DebugLog.log(String.format("PLS,Dumped,%d,%d,%d,%d", DetectorService.detecting ? 1 : 0, 
					location == null ? 1 : 0, !location.hasSpeed() ? 1 : 0, location.hasBearing() ? 0 : 1));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
