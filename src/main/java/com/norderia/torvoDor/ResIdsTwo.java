package com.norderia.torvoDor;

/**
 * Compile-time constants. Callers get the values inlined, so changing them requires rebuilding
 * users.
 */
public final class ResIdsTwo {
	public static final int firstResId = 2131492864;
	public static final int secondResId = 2131492865;
}
