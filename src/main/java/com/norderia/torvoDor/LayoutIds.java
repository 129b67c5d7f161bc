/*
 * Collects the layout resource ids from R.layout under the names the screens and dialogs use.
 */
package com.norderia.torvoDor;

/**
 * Layout resources.
 */
public final class LayoutIds {
	public static final int fullIntro = R.layout.full_intro;
	public static final int introduction = R.layout.introduction;
	public static final int smartIntro = R.layout.smart_intro;
	public static final int testIntro = R.layout.test_intro;

	public static final int alert_activity = R.layout.alert_activity;
	public static final int detectorClient = R.layout.detector_client;
	public static final int shareDialog = R.layout.share_dialog;
	public static final int summaryLayout = R.layout.summary;

	public static final int alarmTimeDialog = R.layout.alarm_time_dialog;
	public static final int car_locator = R.layout.car_locator;
	public static final int choiceDialog = R.layout.choice_dialog;
	public static final int getCredits = R.layout.get_credits;
	public static final int noteDialog = R.layout.note_dialog;
	public static final int save_parking = R.layout.save_parking;

	/**
	 * IntSeekBarPreference inflates this for each row and then looks up seekBarContainer,
	 * seekBarValue, seekBarUnitsLeft and seekBarUnitsRight in it, so the layout must keep all four
	 * views.
	 */
	public static final int float_seek_bar_preference = R.layout.float_seek_bar_preference;
}
