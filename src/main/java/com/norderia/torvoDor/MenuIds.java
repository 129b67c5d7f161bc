package com.norderia.torvoDor;

/**
 * Menu resources.
 */
public final class MenuIds {
	public static final int resId = R.menu.main_menu;
}
