package com.norderia.torvoDor;

/**
 * Animation resources.
 */
public final class AnimIds {
	// shared
	public static final int a = R.anim.hide;
	public static final int f = R.anim.show;
	public static final int transitionEnter = R.anim.transition_enter;
	public static final int transitionExit = R.anim.transition_exit;

	// start
	public static final int backEnter = R.anim.back_enter;
	public static final int backExit = R.anim.back_exit;
	public static final int cancelEnter = R.anim.cancel_enter;
	public static final int cancelExit = R.anim.cancel_exit;
	public static final int disclaimerFadeOut = R.anim.disclaimer_fade_out;
	public static final int finishEnter = R.anim.finish_enter;
	public static final int finishExit = R.anim.finish_exit;
	public static final int forwardEnter = R.anim.forward_enter;
	public static final int forwardExit = R.anim.forward_exit;
	public static final int pageIn = R.anim.page_in;
	public static final int pageOut = R.anim.page_out;

	// ui
	public static final int b = R.anim.launch_enter;
	public static final int e = R.anim.launch_exit;
	public static final int g = R.anim.switch_enter;
	public static final int h = R.anim.switch_exit;

	// carlocator
	public static final int activity_enter = R.anim.transition_enter;
	public static final int activity_exit = R.anim.transition_exit;
	public static final int c = R.anim.panel_slide_out;
	public static final int d = R.anim.panel_slide_in;
}
