/*
 * Tests VoucherActivity under Robolectric, with a BackendServer started in a temporary folder
 * before each test and stopped after it, which also restores the proxy properties it set. Each
 * test gets its own ActivityController, because JUnit makes a new instance per test. submit() sets
 * the activity up, types a voucher and clicks Submit. The tests cover the Submit button following
 * the input, a failed check leaving the screen open with nothing stored, the progress dialog
 * closing when the activity stops, and a stored voucher starting torvoDor at once.
 */
package com.torvodor.mysafedrive.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.norderia.torvoDor.torvoDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private BackendServer server;
	/**
	 * The default preferences of the Robolectric application, where the voucher is kept under
	 * ask_for_voucher: one test seeds the key here, another checks it stays empty.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final ActivityController<VoucherActivity> controller = Robolectric.buildActivity(VoucherActivity.class);

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(folder.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens the screen, types the voucher and presses Submit. */
	private VoucherActivity submit(String voucher) {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// before they are looked up.
		VoucherActivity activity = controller.setup().get();
		((TextView) activity.findViewById(ViewIds.voucherInputId)).setText(voucher);
		activity.findViewById(ViewIds.submitButtonId).performClick();
		return activity;
	}

	@Test
	public void hintNamesTheAppAndSubmitWaitsForAVoucher() {
		VoucherActivity activity = controller.setup().get();
		TextView input = (TextView) activity.findViewById(ViewIds.voucherInputId);
		Button submit = (Button) activity.findViewById(ViewIds.submitButtonId);
		assertTrue(input.getHint().toString().contains(activity.getString(Strings.appName)));
		assertFalse(submit.isEnabled());
		input.setText("A1B2");
		assertTrue(submit.isEnabled());
		input.setText("");
		assertFalse(submit.isEnabled());
	}

	@Test
	public void aRefusedCheckShowsItsMessageAndStoresNothing() throws Exception {
		VoucherActivity activity = submit("A1B2");
		Dialog dialog = null;
		// Polls for up to 200 × 50 ms = 10 s, idling the main looper each round, until the latest
		// dialog exists and is not the progress dialog; if that never happens, the assertions
		// below fail.
		for (int i = 0; i < 200 && (dialog == null || dialog instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			dialog = ShadowDialog.getLatestDialog();
		}
		// The licence key is never made here, so the request is not sent: the network error.
		assertEquals(activity.getString(Strings.networkError), shadowOf((AlertDialog) dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		assertEquals("", prefs.getString("ask_for_voucher", ""));
	}

	@Test
	public void leavingDuringTheCheckClosesItsProgressDialog() throws Exception {
		submit("A1B2");
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is already the latest dialog and showing right after the click,
		// before any looper idling.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		controller.pause().stop();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void aStoredVoucherGoesStraightToTheLauncher() {
		// commit() writes synchronously, so the value is in place before setup() creates the
		// activity.
		prefs.edit().putString("ask_for_voucher", "A1B2").commit();
		VoucherActivity activity = controller.setup().get();
		assertEquals(torvoDor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
