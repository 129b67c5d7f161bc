/*
 * Static helpers that put the Robolectric device into the state the car locator tests need, and
 * then act on it the way a user or the system would. They cover a registered user with storage and
 * location, GPS fixes, photo files, taps on choice dialogs, and a media store provider for the
 * camera flow. Most helpers end with idle(0), so the work they post to the main looper has run
 * before the test asserts. newUser should run before any screen is opened, because the screens
 * read the preferences, storage and provider it sets up.
 */
package com.norderia.torvoDor.carlocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.service.DetectorService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The phone of a user of the car locator, as the tests need it. */
final class ParkingTestSupport {
	/**
	 * Coordinates of the parked car; the tests feed them in with fix and expect them back in the
	 * saved parking.
	 */
	static final double CAR_LAT = 32.0853, CAR_LON = 34.7818;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new user who accepted the terms in the app: SD card mounted, location allowed, and the 5
	 * credits that DetectorService.getUserId gives a new user id.
	 */
	static SharedPreferences newUser() {
		// Grants both location permissions, so the screens can ask for fixes without a prompt.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		prefs.edit().putBoolean("eula_agreed", true).commit();
		// Called only for its side effect of creating and storing a user id; the returned id is
		// discarded.
		DetectorService.getUserId(app(), prefs);
		torvoDor.initDisplaySize(app());
		// Registers MediaProvider under the media store authority, so the calls the camera flow
		// makes to it get an answer.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		return prefs;
	}

	/** A GPS fix, delivered to the location listeners. */
	static void fix(double latitude, double longitude) {
		// The fix carries the current wall-clock time and elapsed time, as a live GPS fix would.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the location is simulated, so listeners registered for
		// GPS receive the fix.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		idle(0);
	}

	/**
	 * Advances the main looper's clock by millis and runs every task due by then; with 0 it runs
	 * only the tasks already due.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static File parkingFile(String name) {
		// Resolves to where the app keeps its parking files, such as lastparking.dat and
		// tempsnapshot.jpg.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.norderia.torvoDor/Parkings/" + name);
	}

	/** A JPEG of the given size, the top-left quarter marked yellow, with an EXIF orientation. */
	static void writePhoto(File file, int width, int height, int exifOrientation) throws Exception {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		// Fills the whole frame with the base colour first.
		canvas.drawColor(0xff3366aa);
		// Clips to the top-left quarter, e.g. 800x450 of a 1600x900 photo, so the next fill marks
		// only that corner.
		canvas.clipRect(0, 0, width / 2, height / 2);
		canvas.drawColor(0xffffcc00);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation tag is written into the saved file afterwards; ExifInterface works on an
		// existing file, so this step has to follow the compress.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
		exif.saveAttributes();
	}

	static Dialog dialog() {
		// Returns the dialog most recently shown, which the choice helpers below act on.
		return ShadowDialog.getLatestDialog();
	}

	static String dialogTitle() {
		return ((TextView) dialog().findViewById(ViewIds.choiceTitleText)).getText().toString();
	}

	/** Taps a choice dialog's first (yes) or second (no) button. */
	static void answer(boolean yes) {
		dialog().findViewById(yes ? ViewIds.primaryButton : ViewIds.secondaryButton).performClick();
		// Idling lets the work the button posted run before the caller checks the outcome.
		idle(0);
	}

	/**
	 * The platform's media store, which the host lacks: when an app hands the camera a file Uri,
	 * Android scans the file and passes on the Uri it gets back; this gives back the file Uri.
	 */
	public static final class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers any call with a file Uri for the path in arg, under EXTRA_STREAM; the method
		 * name and extras are ignored.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * The tests never query or change the store, so these methods return null or zero.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The class holds only static helpers, so it is never instantiated.
	 */
	private ParkingTestSupport() {
	}
}
