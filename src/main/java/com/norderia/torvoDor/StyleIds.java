/*
 * Style resource ids kept as literal numbers rather than taken from R.
 */
package com.norderia.torvoDor;

/**
 * Style resources: the window style of the custom dialogs and the theme of the alert dialogs.
 */
public final class StyleIds {
	public static final int dialogWindow = 2131492864;
	public static final int alertDialogTheme = 2131492865;
}
