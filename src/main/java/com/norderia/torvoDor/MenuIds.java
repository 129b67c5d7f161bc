/*
 * Holds the main menu resource id as a literal, not from R.
 */
package com.norderia.torvoDor;

/**
 * Menu resources.
 */
public final class MenuIds {
	
	public static final int mainMenu = 2131623936;
}
