package com.norderia.torvoDor;

/**
 * Holds one compile-time constant. Callers get the value inlined, so changing it requires
 * rebuilding them.
 */
public final class ResIdsOne {
	
	public static final int resId = 2131623936;
}
