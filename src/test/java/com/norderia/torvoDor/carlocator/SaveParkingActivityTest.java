/*
 * Exercises the save-parking screen against the backend from ParkingTest. open builds the activity
 * through resume and idles; each test then sets up location, photo or drive state, taps buttons
 * and checks what was stored. A finished save spends one credit through PriceFetcher and writes a
 * parking that a new ParkingData reads back with checkSavedParking, whose status tells whether a
 * snapshot and a location came with it. A screen opened with a RunEndTime extra runs the
 * after-drive flow, which asks about autosave or about asking again. fix must come before the save
 * tap for the location to be recorded.
 */
package com.norderia.torvoDor.carlocator;

import static com.norderia.torvoDor.carlocator.ParkingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class SaveParkingActivityTest extends ParkingTest {
	private ActivityController<SaveParkingActivity> open(Intent intent) {
		// setup runs create, start, post-create, resume and visible; idle then runs what those
		// steps posted.
		ActivityController<SaveParkingActivity> controller = Robolectric.buildActivity(SaveParkingActivity.class, intent).setup();
		idle(0);
		return controller;
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test public void savesTheParkingWithTheLocationAndSpendsOneCredit() throws Exception {
		// The fix comes before the screen opens, so the screen already has a location when the
		// save is tapped.
		fix(CAR_LAT, CAR_LON);
		Activity activity = open(new Intent()).get();
		// These are the five credits newUser provides.
		assertEquals("5", text(activity, ViewIds.remaining_count_text));

		activity.findViewById(ViewIds.save_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(4, PriceFetcher.getStoredCount(activity));
		assertTrue(parkingFile("lastparking.dat").exists());
		ParkingData saved = new ParkingData();
		// No photo was taken, so only the snapshot is reported missing.
		assertEquals(ParkingLoadStatus.NoSnapshot, saved.checkSavedParking());
		assertEquals(CAR_LAT, saved.latitude, 1e-6);
		assertEquals(CAR_LON, saved.longitude, 1e-6);
	}

	@Test public void photoFromTheCameraIsScaledTurnedCroppedAndStored() throws Exception {
		ActivityController<SaveParkingActivity> controller = open(new Intent());
		Activity activity = controller.get();
		activity.findViewById(ViewIds.note_button).performClick();
		((EditText) dialog().findViewById(ViewIds.note_dialog_input)).setText("By the exit");
		dialog().findViewById(ViewIds.note_dialog_save_button).performClick();
		activity.findViewById(ViewIds.photo_button).performClick();
		// The camera is started for a result, with a file Uri as its output.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File output = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A landscape 1600x900 frame taken with the phone held upright (EXIF: turn 90 degrees).
		writePhoto(output, 1600, 900, ExifInterface.ORIENTATION_ROTATE_90);
		// Pausing before the result and resuming after it mirrors the screen being covered by the
		// camera app.
		controller.pause();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();

		// Decoded at a quarter (400x225), cropped to 313x225 (1.39), then turned upright.
		Bitmap stored = BitmapFactory.decodeFile(output.getPath());
		// 225 x 1.39 is 312.75, which gives the 313 width; the turn then swaps width and height to
		// 225 by 313.
		assertEquals(225, stored.getWidth());
		assertEquals(313, stored.getHeight());
		// The marked top-left corner is now top-right.
		assertTrue(Color.red(stored.getPixel(215, 10)) > 200 && Color.blue(stored.getPixel(215, 10)) < 100);
		// The top-left now holds the base colour, which came from the original bottom-left.
		assertTrue(Color.blue(stored.getPixel(10, 10)) > 150);
		assertEquals(android.view.View.VISIBLE, activity.findViewById(ViewIds.snapshot_image).getVisibility());

		// The location arrives only now, after the photo, and still reaches both the saved parking
		// and the photo's EXIF.
		fix(CAR_LAT, CAR_LON);
		activity.findViewById(ViewIds.save_button).performClick();
		assertTrue(activity.isFinishing());
		ParkingData saved = new ParkingData();
		assertEquals(ParkingLoadStatus.AllOK, saved.checkSavedParking());
		// The turned photo is taller than it is wide and is recorded as portrait.
		assertTrue("portrait photo", saved.portrait);
		assertEquals("the note taken before the photo", "By the exit", saved.note);
		// A positive latitude such as CAR_LAT is written as N in the stored photo's GPS tags.
		assertEquals("N", new ExifInterface(saved.snapshotPath).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
	}

	@Test public void withoutALocationItAsksAndSavesWithoutOne() {
		Activity activity = open(new Intent()).get();
		// No fix was given, so saving first asks whether to save without a location.
		activity.findViewById(ViewIds.save_button).performClick();
		assertEquals(activity.getString(StringIds.noLocationQuestion), dialogTitle());
		assertFalse(activity.isFinishing());

		answer(true);

		assertTrue(activity.isFinishing());
		// Saving without a location still spends a credit.
		assertEquals(4, PriceFetcher.getStoredCount(activity));
		assertEquals(ParkingLoadStatus.NoSnapshotAndLocation, new ParkingData().checkSavedParking());
	}

	@Test public void noteAndMeterAreSavedWithTheParkingAndTheMeterAlarmIsSet() {
		fix(CAR_LAT, CAR_LON);
		Activity activity = open(new Intent()).get();
		activity.findViewById(ViewIds.note_button).performClick();
		((EditText) dialog().findViewById(ViewIds.note_dialog_input)).setText("Level 2, row C");
		dialog().findViewById(ViewIds.note_dialog_save_button).performClick();
		idle(0);
		assertEquals("Level 2, row C", text(activity, ViewIds.status_text));
		assertEquals(android.view.View.VISIBLE, activity.findViewById(ViewIds.note_edit_button).getVisibility());

		activity.findViewById(ViewIds.expiry_button).performClick();
		// The alarm dialog's set button accepts the time it proposes; idle lets the screen take
		// that time in.
		dialog().findViewById(ViewIds.setAlarmButton).performClick();
		idle(0);
		activity.findViewById(ViewIds.save_button).performClick();

		ParkingData saved = new ParkingData();
		saved.checkSavedParking();
		assertEquals("Level 2, row C", saved.note);
		assertTrue(saved.expiryTime > System.currentTimeMillis());
		// The end time text shows only the time of day, with the AM/PM marker capitalized where
		// the locale uses one.
		assertEquals(DateUtils.formatDateTime(activity, saved.expiryTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM),
				text(activity, ViewIds.end_time_text));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The meter alarm fires exactly at the saved expiry and targets CarLocatorAlarm with the
		// parking's savedTime, the same extra that CarLocatorAlarmTest reads.
		assertEquals(saved.expiryTime, alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CarLocatorAlarm.class.getName(), fired.getComponent().getClassName());
		assertEquals(saved.savedTime, fired.getLongExtra("ParkingTime", 0));
	}

	@Test public void afterADriveItShowsTheFrameSavesNotifiesAndAsksAboutAutosave() throws Exception {
		// What the service does when a drive ends: store the camera frame, open this screen.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 640x480 JPEG is stored as the frame taken when the drive ended.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		assertTrue(new ParkingData().saveTempSnapshot(jpeg.toByteArray()));
		fix(CAR_LAT, CAR_LON);
		// The RunEndTime extra opens the screen in its after-drive form, which shows the stored
		// frame.
		Activity activity = open(new Intent().putExtra("RunEndTime", System.currentTimeMillis())).get();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(ViewIds.snapshot_image).getVisibility());

		activity.findViewById(ViewIds.save_button).performClick();
		assertEquals(activity.getString(StringIds.autosaveQuestion), dialogTitle());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is already posted while the autosave question is still open.
		assertNotNull(shadowOf(notifications).getNotification(ViewIds.carLocatorNotification));
		answer(true);

		assertTrue(activity.isFinishing());
		// Answering yes switches saving to always and stops the question from coming back.
		assertEquals(activity.getString(StringIds.saveParkingAlways), prefs.getString("save_parking", null));
		assertFalse(prefs.getBoolean("ask_autosave_parking", true));
		assertEquals(ParkingLoadStatus.AllOK, new ParkingData().checkSavedParking());
	}

	@Test public void afterADriveWithoutAFrameThePhotoHintStays() {
		Activity activity = open(new Intent().putExtra("RunEndTime", System.currentTimeMillis())).get();
		// Without a stored frame, the image stays hidden and the hint asking for a photo is shown.
		assertEquals(android.view.View.GONE, activity.findViewById(ViewIds.snapshot_image).getVisibility());
		assertEquals(android.view.View.VISIBLE, activity.findViewById(ViewIds.snapshot_hint).getVisibility());
	}

	@Test public void cancelAfterADriveAsksAndDropsTheFrame() throws Exception {
		// Any bytes will do here, because the frame is only checked for deletion and is never
		// decoded.
		new ParkingData().saveTempSnapshot(new byte[] { 1, 2, 3 });
		Activity activity = open(new Intent().putExtra("RunEndTime", System.currentTimeMillis())).get();
		activity.findViewById(ViewIds.cancel_button).performClick();
		assertEquals(activity.getString(StringIds.keepAskingQuestion), dialogTitle());

		answer(false);

		assertTrue(activity.isFinishing());
		// Answering no turns saving off.
		assertEquals(activity.getString(StringIds.saveParkingOff), prefs.getString("save_parking", null));
		assertFalse(parkingFile("tempsnapshot.jpg").exists());
		// Cancelling spends no credit.
		assertEquals(5, PriceFetcher.getStoredCount(activity));
	}

	@Test public void closesAtOnceWithoutCredits() {
		// Five decrements use up the five credits newUser provides.
		for (int i = 0; i < 5; i++)
			PriceFetcher.decrementStoredCount(app());
		// With no credits the screen finishes during setup.
		assertTrue(open(new Intent()).get().isFinishing());
		// A count whose signature does not match is no credit either.
		prefs.edit().putString("clc", "100-0123456789abcdef").commit();
		assertTrue(open(new Intent()).get().isFinishing());
	}
}
