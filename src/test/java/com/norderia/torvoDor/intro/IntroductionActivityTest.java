/*
 * Drives IntroductionActivity under Robolectric to check three things: the licence gate on the
 * start screen, the three driving buttons, and the mount link. Each test builds the activity and
 * lets the main looper run for two seconds, so the disclaimer's delayed step happens. It then
 * either answers the EULA dialog or has already stored eula_agreed in the default shared
 * preferences. Button tests use press to click a button and check which wizard starts.
 * finishWizard then runs that wizard to its end and passes its result code back, after which
 * detector checks the intent for the driving screen.
 */
package com.norderia.torvoDor.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ui.DetectorClientActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
	/**
	 * These are the same default preferences the activity writes, so asserts see what it stored;
	 * Robolectric gives each test a fresh application, so nothing carries over between tests.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Opens the intro and lets the disclaimer's two seconds pass. */
	private IntroductionActivity open() {
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
		// Runs main-looper tasks posted with delays of up to two seconds, which is when the EULA
		// dialog or the fade happens; without this the disclaimer still covers the buttons.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return intro;
	}

	@Test
	public void agreeingToTheEulaStoresItAndUncoversTheButtons() {
		// Built without open() because the first click must happen before the two seconds have
		// passed.
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
		// The buttons do nothing while the disclaimer covers them.
		intro.findViewById(ViewIds.smartDrivingButton).performClick();
		assertNull(shadowOf(intro).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the message's start tells the EULA dialog apart from any other dialog the
		// activity could show.
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("END USER LICENSE AGREEMENT"));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets work posted by the click run before the stored flag and the disclaimer's visibility
		// are read.
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("eula_agreed", false));
		assertEquals(View.GONE, intro.findViewById(ViewIds.disclaimer).getVisibility());
		intro.findViewById(ViewIds.smartDrivingButton).performClick();
		// getNextStartedActivity removes the intent from the queue, so the earlier null check
		// cannot hide a start made here.
		assertEquals(SmartIntroActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineBackAndHomeOnTheEulaCloseTheIntro() {
		IntroductionActivity intro = open();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(intro.isFinishing());
		// Each key is tried on a freshly opened intro, because the one before has already
		// finished.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME }) {
			intro = open();
			// The key goes to the dialog, not to the activity, so it is the dialog's own key
			// handling that must finish the intro.
			ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertTrue(intro.isFinishing());
		}
		// None of the three ways out stores agreement.
		assertFalse(prefs.getBoolean("eula_agreed", false));
	}

	@Test
	public void onceAgreedTheDisclaimerJustFades() {
		// commit writes synchronously, so the flag is already stored when the activity reads it
		// during setup.
		prefs.edit().putBoolean("eula_agreed", true).commit();
		IntroductionActivity intro = open();
		assertEquals(View.GONE, intro.findViewById(ViewIds.disclaimer).getVisibility());
		// No dialog is created at all, so the licence is asked for only until it is agreed once.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Presses a button of an agreed intro and checks the wizard it opens. */
	private ShadowActivity.IntentForResult press(IntroductionActivity intro, int button, Class<?> wizard) {
		intro.findViewById(button).performClick();
		// This assert takes the plain started intent off its queue; the for-result queue read next
		// still holds the same start along with the intent needed to route a result back.
		assertEquals(wizard.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
		return started;
	}

	/** Runs the wizard the intro started, as the user finishes it, and hands its result back. */
	private void finishWizard(IntroductionActivity intro, ShadowActivity.IntentForResult started, int next, int pages) throws Exception {
		// The wizard class is resolved from the started intent's component name and built with
		// that same intent, so it sees the extras the intro gave it.
		Activity wizard = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
				.asSubclass(Activity.class), started.intent).setup().get();
		// Each click on next moves one page forward; after pages clicks the wizard must have
		// finished, so pages must equal its page count.
		for (int i = 0; i < pages; i++)
			wizard.findViewById(next).performClick();
		assertTrue(wizard.isFinishing());
		// Passes the wizard's own result code, with no data, to the intro as if the wizard had
		// returned.
		shadowOf(intro).receiveResult(started.intent, shadowOf(wizard).getResultCode(), null);
	}

	private Intent detector(IntroductionActivity intro) {
		Intent intent = shadowOf(intro).getNextStartedActivity();
		assertEquals(DetectorClientActivity.class.getName(), intent.getComponent().getClassName());
		// The RunByIntro extra marks the driving screen as launched from the intro.
		assertTrue(intent.getBooleanExtra("RunByIntro", false));
		return intent;
	}

	@Test
	public void testDriveRunsTheTestIntroThenTheDetectorInTestModeAndStays() throws Exception {
		prefs.edit().putBoolean("eula_agreed", true).commit();
		IntroductionActivity intro = open();
		// The test intro finishes after one click on testNextButton.
		finishWizard(intro, press(intro, ViewIds.testDriveButton, TestIntroActivity.class), ViewIds.testNextButton, 1);
		detector(intro);
		// Only the test-drive path turns on test_mode together with use_camera and display mode 1.
		assertTrue(prefs.getBoolean("test_mode", false) && prefs.getBoolean("use_camera", false));
		assertEquals(1, prefs.getInt("display_mode", 0));
		// Unlike the other two buttons, the test drive leaves the intro open.
		assertFalse(intro.isFinishing());
	}

	@Test
	public void smartDrivingRunsTheSmartIntroThenTheDetector() throws Exception {
		prefs.edit().putBoolean("eula_agreed", true).commit();
		IntroductionActivity intro = open();
		ShadowActivity.IntentForResult started = press(intro, ViewIds.smartDrivingButton, SmartIntroActivity.class);
		// A wizard left with Back keeps the user on the intro.
		shadowOf(intro).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result starts nothing, so the user stays on the intro.
		assertNull(shadowOf(intro).getNextStartedActivity());
		// The smart intro needs two clicks on next to finish.
		finishWizard(intro, press(intro, ViewIds.smartDrivingButton, SmartIntroActivity.class), ViewIds.nextButton, 2);
		detector(intro);
		assertEquals(2, prefs.getInt("display_mode", 0));
		// The default passed here is true, so false proves that the camera setting was actually
		// stored as off.
		assertFalse(prefs.getBoolean("use_camera", true));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void augmentedDrivingRunsTheFullIntroThenTheDetectorInDisplayMode1() throws Exception {
		// display_mode is set to 2 first, so reading 1 afterwards proves the full intro rewrote
		// it.
		prefs.edit().putBoolean("eula_agreed", true).putInt("display_mode", 2).commit();
		IntroductionActivity intro = open();
		finishWizard(intro, press(intro, ViewIds.augmentedDrivingButton, FullIntroActivity.class), ViewIds.nextButton, 4);
		detector(intro);
		assertEquals(1, prefs.getInt("display_mode", 0));
		assertTrue(prefs.getBoolean("use_camera", false));
		// show_full_intro is cleared, and the default true means false can only come from a stored
		// value.
		assertFalse(prefs.getBoolean("show_full_intro", true));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void getMountOpensTheMountPageForTheCountryAndModel() {
		prefs.edit().putBoolean("eula_agreed", true).commit();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country "US" shows up in lower case in the link, followed by the device's
		// Build.MODEL.
		shadowOf(phone).setSimCountryIso("US");
		IntroductionActivity intro = open();
		intro.findViewById(ViewIds.getMountButton).performClick();
		Intent browser = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/mount?type=href&country=us&model=" + Build.MODEL, browser.getDataString());
	}
}
