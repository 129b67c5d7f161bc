/*
 * Gathers the app's animation resource ids under camel-case names, each copied from the generated
 * R.anim class, so callers depend on these names rather than on R.anim directly.
 */
package com.norderia.torvoDor;

/**
 * Animation resources.
 */
public final class AnimIds {
	public static final int hide = R.anim.hide;
	public static final int show = R.anim.show;
	public static final int transitionEnter = R.anim.transition_enter;
	public static final int transitionExit = R.anim.transition_exit;

	/**
	 * Most of these come as Enter/Exit pairs sharing a prefix, such as backEnter and backExit;
	 * keep both ids of a pair when renaming or removing one.
	 */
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

	public static final int launchEnter = R.anim.launch_enter;
	public static final int launchExit = R.anim.launch_exit;
	public static final int switchEnter = R.anim.switch_enter;
	public static final int switchExit = R.anim.switch_exit;

	public static final int panelSlideOut = R.anim.panel_slide_out;
	public static final int panelSlideIn = R.anim.panel_slide_in;
}
