/*
 * Exercises CarLocatorActivity under Robolectric with the parking helpers of ParkingTest and
 * ParkingTestSupport. Each test stores a parking through park, or none, then opens the screen and
 * feeds it sensor events, GPS locations, clicks and dialog answers. It then checks the texts,
 * dialogs, started activities and stored data that follow: pointing at the car, noticing arrival,
 * reporting a bad or missing parking, swapping photo and map, saving notes and meter times, the
 * panel's buttons and the terms check.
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
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.service.ServiceNotifier;
import com.norderia.torvoDor.ui.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class CarLocatorActivityTest extends ParkingTest {
	/**
	 * Kept so a test can pause and resume the activity it opened.
	 */
	private ActivityController<CarLocatorActivity> controller;

	/** The parking as the save screen stores it, with a photo when photo is true. */
	private void park(boolean located, boolean photo) throws Exception {
		ParkingData parking = new ParkingData();
		// Without a location the coordinates are 0, which the screen reports as a parking with no
		// location, as tellsWhatIsWrongWithTheSavedParking shows.
		parking.latitude = located ? CAR_LAT : 0;
		parking.longitude = located ? CAR_LON : 0;
		parking.savedTime = System.currentTimeMillis();
		File temp = parkingFile("tempsnapshot.jpg");
		temp.getParentFile().mkdirs();
		if (photo)
			writePhoto(temp, 300, 200, 0);
		// No other save call follows, so adoptSnapshot is what stores the parking that the screen
		// later finds; with photo false, nothing is written to the temporary file first.
		assertEquals(ParkingSaveStatus.AllOK, parking.adoptSnapshot(temp));
	}

	private CarLocatorActivity open() {
		return open(new Intent());
	}

	private CarLocatorActivity open(Intent intent) {
		controller = Robolectric.buildActivity(CarLocatorActivity.class, intent).setup();
		// Lets the tasks posted during setup run before the test looks at the screen.
		idle(0);
		return controller.get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private float arrowDegrees(Activity activity) {
		float[] m = new float[9];
		((ImageView) activity.findViewById(ViewIds.compass_arrow)).getImageMatrix().getValues(m);
		// For a rotation matrix, scaleX is the cosine and skewY the sine of the angle, so atan2 of
		// the two returns the angle: a quarter turn has 0 and 1, giving 90.
		return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
	}

	@Test public void opensFromTheNotificationAndPointsToTheCar() throws Exception {
		park(true, false);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceNotifier.showCarLocatorNotification(app(), notifications, System.currentTimeMillis());
		// The notification's PendingIntent gives back the intent it wraps, so the screen opens
		// exactly as a tap on the notification would open it.
		Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(ViewIds.carLocatorNotification).contentIntent).getSavedIntent();
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		Activity activity = open(fromNotification);
		// Opening the screen removes the car locator notification.
		assertNull(shadowOf(notifications).getNotification(ViewIds.carLocatorNotification));

		// Lying flat, the top edge pointing west (magnetic north along the phone's x axis); the car
		// is 0.001 degrees (111 m) due north.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 30, 0, -40 }).build());
		// 0.001 degrees of latitude, about 111 m, south of the car, so the car lies due north, to
		// the phone's right, a quarter turn from its top, hence the 90-degree arrow.
		fix(CAR_LAT - 0.001, CAR_LON);
		idle(250);

		assertEquals("111m", text(activity, ViewIds.distance_text));
		assertEquals(90, arrowDegrees(activity), 0.5);

		// Pausing and resuming makes the screen read the new unit; the same distance of about 111
		// m then reads 364ft, at about 3.28 feet per metre.
		prefs.edit().putString("list_speed_units", "MPH").commit();
		controller.pause().resume();
		idle(250);
		assertEquals("364ft", text(activity, ViewIds.distance_text));
	}

	@Test public void saysArrivedWithin10mAfterBeingFartherThan15m() throws Exception {
		park(true, false);
		// 0.00004 degrees is about 4 m, which is within 10 m, but with no earlier reading beyond
		// 15 m no arrival question appears.
		fix(CAR_LAT - 0.00004, CAR_LON);
		Activity activity = open();
		idle(250);
		assertEquals("4m", text(activity, ViewIds.distance_text));
		assertNull("not before having been away", dialog());

		// Fixes a second apart, as the GPS gives them.
		idle(1000);
		// About 111 m away, beyond 15 m, which arms the arrival check for the next reading at 4 m.
		fix(CAR_LAT - 0.001, CAR_LON);
		idle(1000);
		fix(CAR_LAT - 0.00004, CAR_LON);
		idle(250);
		assertEquals(activity.getString(StringIds.arrivedQuestion), dialogTitle());

		// Answering yes opens the main app and closes this screen.
		answer(true);
		assertEquals(torvoDor.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test public void tellsWhatIsWrongWithTheSavedParking() throws Exception {
		// Unmounted storage is reported even when no parking is stored.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity activity = open();
		assertEquals(activity.getString(StringIds.sdNotMountedMessage), dialogTitle());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A parking with a photo but no location: the photo is shown, the location panel is hidden
		// and the screen asks about the missing location.
		park(false, true);
		activity = open();
		assertEquals(activity.getString(StringIds.noLocationQuestion), dialogTitle());
		assertEquals(View.VISIBLE, activity.findViewById(ViewIds.photo_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(ViewIds.location_panel).getVisibility());

		// Overwriting the stored parking with text makes it unreadable, which gives the
		// corrupted-data message.
		try (FileOutputStream out = new FileOutputStream(parkingFile("lastparking.dat"))) {
			out.write("not a parking".getBytes());
		}
		activity = open();
		assertEquals(activity.getString(StringIds.dataCorruptedMessage), dialogTitle());
	}

	@Test public void withoutAParkingOpensTheSaveScreenThenCloses() {
		Activity activity = open();
		// With no parking, the save screen is started while this one stays open; coming back to it
		// with still no parking closes it.
		assertEquals(SaveParkingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());
		controller.pause().resume();
		assertTrue(activity.isFinishing());
	}

	@Test public void tappingThePhotoSwapsItWithTheMap() throws Exception {
		park(true, true);
		Activity activity = open();
		View photo = activity.findViewById(ViewIds.photo_view);
		View map = activity.findViewById(ViewIds.map_view);
		ViewGroup.LayoutParams photoPlace = photo.getLayoutParams(), mapPlace = map.getLayoutParams();
		// At first the photo has the smaller place.
		assertTrue(photoPlace.width < mapPlace.width || mapPlace.width == ViewGroup.LayoutParams.MATCH_PARENT);

		// Taps swap the LayoutParams objects of the two views, so two taps restore the starting
		// layout.
		photo.performClick();
		assertSame(mapPlace, photo.getLayoutParams());
		assertSame(photoPlace, map.getLayoutParams());
		photo.performClick();
		assertSame(photoPlace, photo.getLayoutParams());
	}

	@Test public void noteAndMeterChangesAreSavedAtOnce() throws Exception {
		park(true, false);
		Activity activity = open();
		// Tapping the address text opens the note dialog.
		activity.findViewById(ViewIds.address_text).performClick();
		((EditText) dialog().findViewById(ViewIds.note_dialog_input)).setText("Near the lift");
		dialog().findViewById(ViewIds.note_dialog_save_button).performClick();
		idle(0);
		assertEquals("Near the lift", text(activity, ViewIds.address_text));

		activity.findViewById(ViewIds.meter_button).performClick();
		dialog().findViewById(ViewIds.setAlarmButton).performClick();
		idle(0);

		// A fresh ParkingData read back from storage shows that both changes were saved without
		// leaving the screen.
		ParkingData saved = new ParkingData();
		saved.checkSavedParking();
		assertEquals("Near the lift", saved.note);
		assertTrue(saved.expiryTime > System.currentTimeMillis());
		// The alarm is scheduled for the saved expiry time.
		assertEquals(saved.expiryTime, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
		assertNotEquals(activity.getString(StringIds.meter_not_set), text(activity, ViewIds.expiry_text));
	}

	@Test public void panelSavesSharesAndOpensCreditsAccessoriesAndSettings() throws Exception {
		park(true, false);
		Activity activity = open();
		View panel = activity.findViewById(ViewIds.panel);
		activity.findViewById(ViewIds.panel_toggle).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		activity.findViewById(ViewIds.panel_share_button).performClick();
		// The share goes through a chooser whose EXTRA_INTENT holds the text: a maps link with
		// both coordinates given to six decimals.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://maps.google.com/?q=32.085300,34.781800&mrt=loc&z=17&t=m&iwloc=A", share.getStringExtra(Intent.EXTRA_TEXT));

		// The two arrays pair up by index, giving each button and the screen it should start.
		int[] buttons = { ViewIds.panel_save_button, ViewIds.panel_credits_button, ViewIds.panel_settings_button };
		String[] screens = { SaveParkingActivity.class.getName(), GetCreditsActivity.class.getName(), SettingsActivity.class.getName() };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(ViewIds.panel_accessories_button).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(activity.getString(StringIds.mountLinkBaseUrl)));

		// Without credits, saving a new parking offers to get some.
		for (int i = 0; i < 5; i++)
			PriceFetcher.decrementStoredCount(activity);
		activity.findViewById(ViewIds.panel_save_button).performClick();
		assertEquals(activity.getString(StringIds.noCreditsQuestion), dialogTitle());
		answer(true);
		assertEquals(GetCreditsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void untilTheTermsAreAcceptedItOnlyOffersToOpenTheApp() throws Exception {
		park(true, false);
		// Withdrawing the terms agreement, though a parking is stored, reduces the screen to the
		// terms question and leaves the time text empty.
		prefs.edit().putBoolean("eula_agreed", false).commit();
		Activity activity = open();
		assertEquals(activity.getString(StringIds.acceptTermsQuestion), dialogTitle());
		assertEquals("", text(activity, ViewIds.time_text));

		answer(true);
		assertEquals(torvoDor.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
