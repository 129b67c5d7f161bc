/*
 * Drives the app's small activities under Robolectric and checks what they leave behind: the
 * intents they start, the dialogs they show and the flags they write to the default shared
 * preferences. Each test builds its activity through a Robolectric controller and then acts on it
 * with clicks or lifecycle calls. Dialog button clicks are followed by idle(), so the listener
 * posted to the main looper runs before the assertions. The rating test depends on order: the
 * first launch must persist app_rated before the second launch, because only then does the
 * activity take its other branch.
 */
package com.norderia.torvoDor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norderia.torvoDor.R;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.service.AlertHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The small screens: dialog host, rating, sharing, trip summary, and the narrator setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OtherScreensTest {
	/**
	 * Both fields are set fresh in setUp, so every test reads and writes the same default
	 * preferences that the activities use.
	 */
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Runs every task queued on the main looper. AlertDialog button clicks deliver their listener
	 * through a posted message, so without this call the effects of a click would not be visible
	 * yet.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogActivityHostsTheServiceDialogWhenNoClientIsAttached() {
		// Built on the application context with no client attached, the handler shows its dialog
		// by starting DialogActivity.
		AlertHandler alerts = new AlertHandler(app);
		alerts.handleMessage(Message.obtain(null, ViewIds.batteryWarm, 3, 0));
		Intent host = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), host.getComponent().getClassName());
		// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
		// test requires this flag.
		assertTrue((host.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Building the activity from the captured intent replays the launch, and the dialog it
		// shows becomes the latest AlertDialog.
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, host).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(DialogActivity.message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateActivityOpensTheReviewThenTheAppPage() {
		// On the first launch the activity opens the review URL, records app_rated and finishes.
		Activity first = Robolectric.buildActivity(RateActivity.class).setup().get();
		assertEquals(app.getString(R.string.APP_REVIEW_URL), shadowOf(first).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("app_rated", false));
		assertTrue(first.isFinishing());
		// A second launch sees app_rated already stored, so it opens the app page instead and
		// records app_liked.
		Activity second = Robolectric.buildActivity(RateActivity.class).setup().get();
		assertEquals(app.getString(R.string.APP_PAGE_URL), shadowOf(second).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("app_liked", false));
	}

	@Test
	public void shareActivitySharesTheAppOnceThenCloses() {
		// The static flag is set before setup so that the activity's startup code finds it already
		// true.
		ShareActivity.shareRequested = true;
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.shareAppText), send.getStringExtra(Intent.EXTRA_TEXT));
		// Starting the chooser does not finish the screen on its own.
		assertFalse(controller.get().isFinishing());
		// Coming back from the chooser (pause, then resume) is what finishes the activity.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void summaryShowsTheStoredFiguresSharesAndCloses() {
		// Times carry a " min." suffix, and the speed is joined with the stored units, so 61 and
		// KPH are shown as "61 KPH".
		prefs.edit().putLong("DriveTimeParam", 42).putLong("MovingTimeParam", 35).putLong("StoppingTimeParam", 7)
				.putString("SpeedUnitsParam", "KPH").putInt("AverageSpeedParam", 61).putInt("YellowAlertsParam", 4)
				.putInt("RedAlertsParam", 1).putInt("BubbleAlertsParam", 6).putInt("LDWAlertsParam", 2)
				.putInt("NewPointsParam", 120).putInt("TotalPointsParam", 980).commit();
		SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		// expected and ids are parallel arrays: entry i is the text that must appear in view
		// ids[i].
		String[] expected = { "42 min.", "35 min.", "7 min.", "61 KPH", "4", "1", "6", "2", "120", "980" };
		int[] ids = { ViewIds.driveTimeValue, ViewIds.movingTimeValue, ViewIds.stoppingTimeValue, ViewIds.averageSpeedValue,
				ViewIds.yellowAlertsValue, ViewIds.redAlertsValue, ViewIds.bubbleAlertsValue, ViewIds.ldwAlertsValue,
				ViewIds.newPointsValue, ViewIds.totalPointsValue };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], ((TextView) summary.findViewById(ids[i])).getText().toString());
		}
		summary.findViewById(ViewIds.shareButton).performClick();
		Intent send = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is shareSummaryText formatted with the new points, here 120.
		assertEquals(String.format(app.getString(R.string.shareSummaryText), 120), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(summary.isFinishing());

		// A second summary is closed with the close button, which finishes the activity without
		// starting anything.
		SummaryActivity again = Robolectric.buildActivity(SummaryActivity.class).setup().get();
		again.findViewById(ViewIds.closeButton).performClick();
		assertTrue(again.isFinishing());
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void narratorSetupChecksTheVoiceDataThenInstallsOrOpensAccessibility() {
		// A plain Activity is enough to host the helper, which needs it to start activities and
		// show dialogs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextToSpeechHelper helper = new TextToSpeechHelper(activity);
		helper.checkTtsData();
		// The voice data check is started for a result, not as a plain launch.
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Option -1 shows the install prompt, and its positive button starts INSTALL_TTS_DATA.
		helper.handleOption(-1);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.installTtsMessage), shadowOf(install).getMessage().toString());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());

		// Option 1 stores has_tts and shows a dialog whose neutral button opens the accessibility
		// settings.
		helper.handleOption(1);
		assertTrue(prefs.getBoolean("has_tts", false));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		// Once the voice data is known, the check goes straight to the accessibility settings.
		helper.checkTtsData();
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}
}
