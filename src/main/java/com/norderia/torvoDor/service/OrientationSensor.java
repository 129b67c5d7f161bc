/*
 * Combines accelerometer and magnetic field readings into orientation angles for registered
 * listeners. It registers with the sensor manager when the first listener is added and unregisters
 * when the last is removed. Magnetic events only cache the latest reading; each accelerometer
 * event recomputes the rotation once both readings exist and passes the angles, converted from
 * radians to degrees, to every listener.
 */
package com.norderia.torvoDor.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public final class OrientationSensor implements SensorEventListener {
	
	private SensorManager sensorManager;
	private List<OrientationListener> listeners;
	private float[] gravity, geomagnetic;

	public OrientationSensor(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
		listeners = new ArrayList<OrientationListener>();
	}
	
	public void addListener(OrientationListener listener) {
		// Both sensors are registered only on the transition from zero listeners, so adding
		// further listeners does not register again.
		if (listeners.isEmpty()) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
		}
		listeners.add(listener);
	}
	
	public void removeListener(OrientationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			sensorManager.unregisterListener(this);
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracyChanged) {
		// Do nothing
		
	}

	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// The values are cloned because the framework may reuse the event's array.
			gravity = event.values.clone();
			if (gravity != null && geomagnetic != null) {
				float[] rotation = new float[9];
				// getRotationMatrix returns false when the readings cannot produce a matrix, for
				// example in free fall, and then nothing is delivered.
				if (SensorManager.getRotationMatrix(rotation, new float[9], gravity, geomagnetic)) {
					float[] orientations = new float[3];
					SensorManager.getOrientation(rotation, orientations);
					// Iterating over a copy lets a listener remove itself during the callback.
					for (OrientationListener listener : new ArrayList<OrientationListener>(listeners)) {
						listener.onOrientation((float)Math.toDegrees(orientations[0]),
								(float)Math.toDegrees(orientations[1]),
								(float)Math.toDegrees(orientations[2]));
					}
				}
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagnetic = event.values.clone();
			break;
		}
	}

}
