/*
 * Checks which dialog AlertHandler shows for each message code. Without a client callback, the
 * handler starts DialogActivity from the application and leaves the text and flags in its static
 * fields. With a callback set, it shows an AlertDialog directly. battery sends battery broadcasts,
 * which BatteryReceiver turns into messages for the handler. The licence test runs a local
 * BackendServer in a temporary folder and sets the static DetectorService.serviceRunning, which it
 * resets in finally.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.background.PermissionChecker;
import com.norderia.torvoDor.ui.DialogActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The dialogs that AlertHandler shows for the codes its senders post. */
@RunWith(RobolectricTestRunner.class)
public class AlertHandlerTest {
	/**
	 * BackendServer keeps its files under this folder, which is removed after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	AlertHandler handler;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh handler for each test has no callback, so dialogs go through DialogActivity
		// until setCallback is called.
		handler = new AlertHandler(app);
	}

	/** The dialog text shown without a client, through DialogActivity; null when none is started. */
	String dialogText() {
		// Messages posted to the handler are only processed once the main looper runs.
		ShadowLooper.idleMainLooper();
		// Each call removes one started intent from the queue, so a message that starts nothing
		// leaves it empty and gives null.
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null)
			return null;
		assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
		return DialogActivity.message;
	}

	void battery(int level, int tenthsOfDegree, boolean plugged) {
		// With EXTRA_SCALE at 100 the level is a percentage; the temperature is in tenths of a
		// degree, so 560 appears as 56 °C.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? 1 : 0));
	}

	@Test
	public void batteryBroadcastsGiveTheirDialogs() {
		// With these thresholds, a level at or below 20 is low and 10 is the critical level.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("battery_level_high", 20).putInt("battery_level_low", 10).commit();
		BatteryReceiver receiver = new BatteryReceiver(app, handler);
		receiver.register();
		// The receiver is registered and enabled before the first broadcast, so every broadcast
		// below reaches the handler.
		receiver.setEnabled(true);
		// Charging at 15 % is above the critical level (battery_level_low, 10): no dialog.
		battery(15, 300, true);
		assertNull(dialogText());
		// At 18 %, below the high threshold of 20 and unplugged, the low-battery dialog appears.
		battery(18, 300, false);
		assertEquals("The battery is low (18%). Stop detection to save power?", dialogText());
		// DialogActivity shows it; its first button stops the detector.
		Robolectric.buildActivity(DialogActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop detection", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Stopping detection shows up as a stopService call for DetectorService.
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// At 9 %, below the critical 10, the dialog appears even while charging.
		battery(9, 300, true);
		assertEquals("The battery is low (9%). Stop detection to save power?", dialogText());
		// 560 tenths is 56 °C: a warning only, and dismissing it does not stop detection.
		battery(50, 560, true);
		assertEquals("The phone is getting warm (56 °C). Keep it out of direct sunlight.", dialogText());
		assertEquals(false, DialogActivity.stopOnDismiss);
		// At 58 °C the dialog asks to stop, and dismissing it stops detection.
		battery(50, 580, true);
		assertEquals("The phone is too hot (58 °C). Stop detection to let it cool down?", dialogText());
		assertEquals(true, DialogActivity.stopOnDismiss);
	}

	@Test
	public void errorAndLicenceCodesGiveTheirDialogs() {
		// The error code is carried in arg2 and appears in the text; this code also stops the
		// service.
		handler.sendMessage(handler.obtainMessage(ViewIds.errorWithCode, 0, 1911));
		assertEquals("Detection cannot run and the detector has stopped. Error code: 1911", dialogText());
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		handler.sendEmptyMessage(ViewIds.errorWithoutCode);
		assertEquals("Detection is not available on this device. The detector has stopped.", dialogText());
		handler.sendEmptyMessage(ViewIds.permissionDenied);
		assertEquals("Your licence is not valid or has expired, so the detector has stopped. Visit the website to renew it.", dialogText());
		assertEquals(true, DialogActivity.showRate);
		// The days left are carried in arg1, so 3 gives "3 days".
		handler.sendMessage(handler.obtainMessage(ViewIds.licenseExpiring, 3, 0));
		assertEquals("Your licence expires in 3 days. Visit the website to renew it.", dialogText());
		// Cancelling the expiry warning does not close the app, unlike the failed check below.
		assertEquals(false, DialogActivity.exitOnCancel);

		// With the driving screen attached the dialog shows on it: an update request with the website button.
		DetectorServiceTest.Client client = new DetectorServiceTest.Client();
		handler.setCallback(client);
		handler.sendEmptyMessage(ViewIds.updateRequest);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of the app is available. Visit the website to update it.", shadowOf(dialog).getMessage());
		assertEquals("Website", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// The neutral button opens the website link in the browser.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://www.example.com/torvodor", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/**
	 * The checker's own retry code starts a check. The key generation refuses first, so no licence
	 * request is sent and no answer comes.
	 */
	void checkLicence() throws InterruptedException {
		handler.sendEmptyMessage(ViewIds.permissionRetry);
		ShadowLooper.idleMainLooper();
		// The check runs on another thread, so this waits up to 300 × 50 ms, 15 s, until
		// PermissionChecker.running clears.
		for (int i = 0; i < 300 && PermissionChecker.running; i++)
			Thread.sleep(50);
	}

	@Test
	public void aLicenceCheckWithoutAnAnswerStopsTheDetector() throws Exception {
		// The server runs for the whole test and is stopped in finally even if an assert fails.
		BackendServer server = BackendServer.start(tmp.getRoot());
		try {
			// While the service is not running, nothing is reported.
			checkLicence();
			// With serviceRunning false, a check that gets no answer starts no dialog.
			assertNull(dialogText());
			// The static flag stands for a running service, and finally clears it so later tests
			// do not see it.
			DetectorService.serviceRunning = true;
			checkLicence();
			// The second check must have ended within the wait before its result is read.
			assertFalse(PermissionChecker.running);
			assertEquals("Your licence could not be checked, so the detector has stopped. Connect to the internet and start again.", dialogText());
			// Cancelling this dialog also closes the app, unlike the expiry warning.
			assertTrue(DialogActivity.exitOnCancel);
			assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			DetectorService.serviceRunning = false;
			server.stop();
		}
	}
}
