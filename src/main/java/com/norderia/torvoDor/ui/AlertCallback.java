/*
 * Receives notice when an alert turns on or off, and when it is dismissed.
 */
package com.norderia.torvoDor.ui;

public interface AlertCallback {

	void onAlertStateChanged(boolean active);
	
	void onAlertDismissed();
}
