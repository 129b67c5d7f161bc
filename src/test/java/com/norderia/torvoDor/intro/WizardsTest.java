/*
 * Runs the intro wizards on their own, without the start screen: the full intro, the test intro
 * and the smart intro. The tests check paging, the Back key, the voice-data check round trip and
 * the preferences that the controls write. assertPage requires exactly one of the four page views
 * to be visible. back calls the activity's onKeyDown directly, so only the activity's own Back
 * handling is tested.
 */
package com.norderia.torvoDor.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norderia.torvoDor.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WizardsTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * A page's position in this array is the index assertPage takes; the smart intro uses only the
	 * views at positions 2 and 3.
	 */
	private static final int[] fullPages = { ViewIds.introPageOne, ViewIds.introPageTwo, ViewIds.introPageThree, ViewIds.introPageFour };

	/**
	 * For an index outside 0 to 3, every page must be GONE.
	 */
	private static void assertPage(Activity wizard, int page) {
		for (int p = 0; p < fullPages.length; p++)
			assertEquals(p == page ? View.VISIBLE : View.GONE, wizard.findViewById(fullPages[p]).getVisibility());
	}

	private static void back(Activity wizard) {
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void fullIntroShowsOnePageAtATimeAndStoresItsToggles() {
		// The RunByMain extra makes the full intro behave as when it is opened from the driving
		// screen's menu.
		Intent fromMain = new Intent().putExtra("RunByMain", true);
		FullIntroActivity full = Robolectric.buildActivity(FullIntroActivity.class, fromMain).setup().get();
		// Page 0 is checked before any click, and each later pass clicks next once before
		// checking.
		for (int page = 0; page < 4; page++) {
			if (page > 0)
				full.findViewById(ViewIds.nextButton).performClick();
			assertPage(full, page);
		}
		// Both toggles sit on the last page; the defaults passed to the reads below are the
		// opposite of the expected values, so only stored values pass.
		full.findViewById(ViewIds.autoRunToggle).performClick();
		full.findViewById(ViewIds.speakerToggle).performClick();
		assertTrue(prefs.getBoolean("auto_run_service", false));
		assertFalse(prefs.getBoolean("use_speaker", true));
		// Next on the last page ends the wizard with RESULT_OK instead of moving on.
		full.findViewById(ViewIds.nextButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
		// Opened from the driving screen's menu, it sets the camera display mode itself.
		assertEquals(1, prefs.getInt("display_mode", 0));
	}

	@Test
	public void backStepsBackAndLeavesFromTheFirstPage() {
		FullIntroActivity full = Robolectric.buildActivity(FullIntroActivity.class).setup().get();
		full.findViewById(ViewIds.nextButton).performClick();
		// Back on the second page returns to the first page and keeps the wizard open.
		back(full);
		assertPage(full, 0);
		assertFalse(full.isFinishing());
		// Back on the first page finishes with RESULT_CANCELED.
		back(full);
		assertTrue(full.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());
		TestIntroActivity test = Robolectric.buildActivity(TestIntroActivity.class).setup().get();
		back(test);
		assertTrue(test.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(test).getResultCode());
		// Leaving the test intro by Back never writes test_mode.
		assertFalse(prefs.contains("test_mode"));
	}

	@Test
	public void theVoiceCheckReturnsToPageThree() {
		FullIntroActivity full = Robolectric.buildActivity(FullIntroActivity.class).setup().get();
		// Three clicks reach the fourth page, index 3, where the voice check button is.
		for (int i = 0; i < 3; i++)
			full.findViewById(ViewIds.nextButton).performClick();
		full.findViewById(ViewIds.ttsCheckButton).performClick();
		Intent check = shadowOf(full).getNextStartedActivity();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
		// Whatever result code the check returns (here 0), the wizard shows index 2, the third
		// page, and not the fourth page the button was on.
		shadowOf(full).receiveResult(check, 0, null);
		assertPage(full, 2);
	}

	@Test
	public void theSpeedLimitIsStoredAsTypedInTheChosenUnits() {
		// The units preference holds the string resource's title text, and the page shows "mph"
		// for it.
		prefs.edit().putString("list_speed_units", RuntimeEnvironment.getApplication().getString(com.norderia.torvoDor.R.string.unit_speed_mph_title)).commit();
		SmartIntroActivity smart = Robolectric.buildActivity(SmartIntroActivity.class).setup().get();
		// The smart intro opens on the third page view and reaches the fourth with a single click
		// on next.
		assertEquals(View.VISIBLE, smart.findViewById(ViewIds.introPageThree).getVisibility());
		smart.findViewById(ViewIds.nextButton).performClick();
		assertEquals(View.VISIBLE, smart.findViewById(ViewIds.introPageFour).getVisibility());
		assertEquals("mph", ((TextView) smart.findViewById(ViewIds.speedUnitsText)).getText().toString());
		TextView limit = (TextView) smart.findViewById(ViewIds.speedLimitInput);
		// Setting the text is enough for the typed number to be stored; no button press is needed.
		limit.setText("80");
		assertEquals(80, prefs.getInt("speed_limit", -1));
		// Text that does not parse as a number stores 0 rather than keeping the previous 80.
		limit.setText("8a");
		assertEquals(0, prefs.getInt("speed_limit", -1));
	}
}
