/*
 * Callbacks a detection client implements: recording, mute and alert toggles, location and angle
 * updates, adding or removing SmoothingState objects, starting and stopping detection, and
 * supplying a Context.
 */
package com.norderia.torvoDor.service;

import android.content.Context;

public interface DetectorCallback {
	void setRecording(boolean status);
	void onLocationFix(double longitude, double latitude, float bearing, float bearingRate, float speed, boolean speeding);
	void onAngleChanged(float pitch, float tilt);
	void addDetectionState(SmoothingState state);
	void setMuted(boolean muted);
	void startDetection();
	void removeDetectionState(SmoothingState state);
	void stopDetection();
	void setAlertsEnabled(boolean alerts);
	Context getContext();
}
