package com.norderia.torvoDor;

/**
 * Compile-time constants. Callers get the values inlined, so changing them requires rebuilding
 * users.
 */
public final class ResIdsThree {
	public static final int firstResId = 2131034112;
	public static final int secondResId = 2131034113;
}
