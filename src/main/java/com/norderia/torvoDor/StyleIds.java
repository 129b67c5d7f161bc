package com.norderia.torvoDor;

/**
 * Style resources.
 */
public final class StyleIds {
	public static final int dialogTheme = ResIdsTwo.secondResId;
}
