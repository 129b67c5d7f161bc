/*
 * Copies the app's colour resource ids from R.color under the names callers use; the first group
 * is renamed to camel case.
 */
package com.norderia.torvoDor;

/**
 * Colour resources.
 */
public final class ColorIds {
	public static final int white = R.color.white;
	public static final int black = R.color.black;
	public static final int darkGrey = R.color.darkGrey;
	public static final int dialogText = R.color.dialogText;
	public static final int lightBlue = R.color.lightBlue;
	public static final int red = R.color.red;
	public static final int lightYellow = R.color.lightYellow;

	/**
	 * These four keep their resource names, underscores included, exactly as in R.color.
	 */
	public static final int no_note_text = R.color.no_note_text;
	public static final int note_text = R.color.note_text;
	public static final int text_active = R.color.text_active;
	public static final int text_inactive = R.color.text_inactive;
}
