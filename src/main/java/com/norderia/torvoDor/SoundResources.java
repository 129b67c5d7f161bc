/*
 * Copies the R.raw ids of the app's sound clips under short names; eula sits among them but is the
 * licence text, to be read rather than played.
 */
package com.norderia.torvoDor;

/**
 * Raw resources: the sounds, and the EULA text.
 */
public final class SoundResources {
	public static final int alert = R.raw.alert;
	public static final int beep = R.raw.beep;
	public static final int camera = R.raw.camera;
	public static final int eula = R.raw.eula;
	public static final int lane = R.raw.lane;
	public static final int speed = R.raw.speed;
	public static final int startup = R.raw.startup;
	public static final int stop = R.raw.stop;
	public static final int turn = R.raw.turn;
	public static final int warning = R.raw.warning;
}
