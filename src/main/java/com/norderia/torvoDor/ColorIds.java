package com.norderia.torvoDor;

/**
 * Colour resources.
 */
public final class ColorIds {
	public static final int a = R.color.a;
	public static final int b = R.color.b;
	public static final int d = R.color.d;
	public static final int dialogText = R.color.dialogText;
	public static final int f = R.color.f;
	public static final int g = R.color.g;
	public static final int h = R.color.h;

	public static final int no_note_text = R.color.no_note_text;
	public static final int note_text = R.color.note_text;
	public static final int text_active = R.color.text_active;
	public static final int text_inactive = R.color.text_inactive;
}
