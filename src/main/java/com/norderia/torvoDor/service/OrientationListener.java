/*
 * Receives azimuth, pitch and roll in degrees from OrientationSensor.
 */
package com.norderia.torvoDor.service;

public interface OrientationListener {
	
	void onOrientation(float azimuth, float pitch, float roll);
}
