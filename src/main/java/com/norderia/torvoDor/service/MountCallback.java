/*
 * Notifications from MovementMonitor about call state, GPS provider changes, alert start and stop,
 * and mount results, plus a query for GPS availability.
 */
package com.norderia.torvoDor.service;

public interface MountCallback {
	public boolean isGpsAvailable();
	public void onCallStateChanged(boolean inCall);
	public void onProviderChanged(boolean gpsEnabled);
	public void onAlertStart();
	public void onAlertStop();
	public void onMounted(boolean result, float speedKmh);
	public void onUnmounted(boolean result);
}
