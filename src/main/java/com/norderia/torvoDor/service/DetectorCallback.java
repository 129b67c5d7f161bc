package com.norderia.torvoDor.service;

import android.content.Context;

/**
 * Receives recording, location, angle and detection-state changes, and supplies a Context.
 */
public interface DetectorCallback {
	void setRecording(boolean status);
	void onLocationFix(double latitude, double longitude, float accuracy, float altitude, float movingSpeed, boolean valid);
	void onAngleChanged(float pitch, float roll);
	void addDetectionState(SmoothingState state);
	void setMuted(boolean muted);
	void startDetection();
	void removeDetectionState(SmoothingState state);
	void stopDetection();
	void setAlertsEnabled(boolean alerts);
	Context getContext();
}
