package com.norderia.torvoDor;

/**
 * Fixed settings of the app.
 */
public final class AppConfig {
	// CPU clock in kHz: a single-core CPU slower than this gets the weak-CPU warning of the
	// full introduction. No value was given; 800 MHz is chosen here.
	public static final int minCpuSpeed = 800000;
}
