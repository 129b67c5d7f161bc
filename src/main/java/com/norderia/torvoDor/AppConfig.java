package com.norderia.torvoDor;

/**
 * Fixed settings of the app.
 */
public final class AppConfig {
	// CPU clock in kHz (800 MHz): a single-core CPU slower than this gets the weak-CPU warning
	// of the full introduction.
	public static final int minCpuSpeed = 800000;
}
