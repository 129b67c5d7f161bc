// Stand-in for Google Maps v1 MyLocationOverlay: the device's fix from LocationManager (GPS and
// network), the heading from the accelerometer and magnetic field sensors, and a dot on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps overlay, which itself implements LocationListener and SensorListener, this one
 * keeps private listener fields, so it cannot be registered as a listener.
 */
public class MyLocationOverlay extends Overlay {

	private final MapView mapView;
	private final LocationManager locationManager;
	private final SensorManager sensorManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;
	private float orientation;
	private float[] gravity;
	private float[] geomagnetic;

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A network fix does not replace a GPS fix younger than 30 s.
			if (lastFix == null || LocationManager.GPS_PROVIDER.equals(location.getProvider())
					|| !LocationManager.GPS_PROVIDER.equals(lastFix.getProvider())
					|| location.getTime() - lastFix.getTime() > 30000) {
				setFix(location);
			}
		}
		// Abstract before API 30, so kept.
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
	};

	private final SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values.clone();
			} else {
				geomagnetic = event.values.clone();
			}
			float[] rotation = new float[9];
			float[] values = new float[3];
			if (gravity != null && geomagnetic != null
					&& SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
				SensorManager.getOrientation(rotation, values);
				float azimuth = (float) Math.toDegrees(values[0]);
				if (!Float.isNaN(azimuth) && !Float.isInfinite(azimuth)) {
					orientation = azimuth;
				}
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		paint.setColor(0xFF2080FF);
	}

	/** Call on the UI thread, where the updates then arrive. False when no provider could be used. */
	public boolean enableMyLocation() {
		boolean enabled = false;
		List<String> providers = locationManager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!providers.contains(provider)) continue;
			try {
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
					setFix(known);
				}
				locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
				enabled = true;
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(locationListener);
	}

	public boolean enableCompass() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer == null || magnetometer == null) return false;
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
		return true;
	}

	public void disableCompass() {
		sensorManager.unregisterListener(sensorListener);
	}

	public GeoPoint getMyLocation() {
		if (lastFix == null) return null;
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	public Location getLastFix() {
		return lastFix;
	}

	/** Azimuth in degrees (-180..180), 0 until the sensors have given a reading. */
	public float getOrientation() {
		return orientation;
	}

	/** Runs the task now if a fix exists (returns true); otherwise on the UI thread at the first fix. */
	public boolean runOnFirstFix(Runnable task) {
		if (lastFix != null) {
			task.run();
			return true;
		}
		firstFixTasks.add(task);
		return false;
	}

	private void setFix(Location location) {
		lastFix = location;
		for (Runnable task : firstFixTasks) {
			handler.post(task);
		}
		firstFixTasks.clear();
		mapView.postInvalidate();
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		GeoPoint point = getMyLocation();
		if (point == null) return;
		Point p = mapView.toPixels(point);
		// Only a 10-pixel dot is drawn; the Maps overlay also draws an accuracy circle and, when
		// enabled, a compass.
		canvas.drawCircle(p.x, p.y, 10, paint);
	}
}
