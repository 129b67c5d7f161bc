/*
 * Drive states, each mapped by ServiceNotifier to a notification icon level.
 */
package com.norderia.torvoDor.service;

public enum DriveState {
	Idle,
	Detecting_Drive,
	Active,
	No_GPS
}
