/*
 * Checks SettingsActivity's preference screen under Robolectric: its keys, the defaults it stores,
 * the summaries it shows, and how clicks and value changes act on the preferences and on the
 * activity's lifecycle. Tests open the screen with open(), reach each preference by key, use
 * click() or setValue to act on it, and then read the default preferences or a freshly bound row
 * from row(). SettingsActivity keeps static lists (entries, entryValues, defaultValues,
 * navigationApp, musicApp) that outlast one activity. clearStaticLists resets them after every
 * test, and the app picker test fills them through AppListLoader before it opens the screen.
 * Confirmation dialogs need the main looper idled before their results can be read.
 */
package com.norderia.torvoDor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lamerman.FileDialog;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.XmlIds;
import com.norderia.torvoDor.background.AppListLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Every key the main preference screen must contain. DEVELOPER_KEYS only exist after
	 * XmlIds.developerPreferences has been added by hand.
	 */
	static final String[] MAIN_KEYS = { "yellow_alert", "red_alert", "bubble_alert", "bubble_alert_time", "speed_limit",
			"ldw_alert", "active_sound", "use_speaker", "max_volume", "restore_alerts_defaults", "list_speed_units",
			"list_temperature_scale", "list_car_info", "show_levels", "show_isa", "opposite_display", "list_phone_app",
			"list_navigation_app", "list_music_app", "list_gallery_app", "save_parking", "parking_notification",
			"auto_run_service", "auto_run_app", "auto_close_app", "bg_enabled", "bg_when_mounted", "summary_notification",
			"battery_level_high", "battery_level_low", "restore_battery_defaults", "snapshot_folder", "burst_mode",
			"video_folder", "video_resolution", "video_quality", "video_max_size", "video_max_duration",
			"share_on_facebook", "never_share", "dont_send_stats", "notifications_reader", "visual_calibration",
			"test_mode", "upgrade_app", "about_screen", "app_version", "email_account", "total_drive_time",
			"total_safety_points" };
	static final String[] DEVELOPER_KEYS = { "debug_mode", "show_fps", "verbose_log_mode", "dist_change",
			"initial_bearing", "manual_calibration", "mc_camera_height", "mc_horizon_x", "mc_self_vehicle_width",
			"mc_track_cars", "mc_supress_non_car_on_night", "mc_bike_mode" };

	/**
	 * The temporary folder serves as BackendServer's storage root and is deleted after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit creates a new instance for each test method, so this field is set again for every
	 * test.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * These statics keep their values beyond one activity, so a list loaded or set in one test
	 * would otherwise carry into the next. The two app strings go back to empty strings, not null.
	 */
	@After
	public void clearStaticLists() {
		SettingsActivity.entries = null;
		SettingsActivity.entryValues = null;
		SettingsActivity.defaultValues = null;
		SettingsActivity.navigationApp = SettingsActivity.musicApp = "";
	}

	SettingsActivity open() {
		// setup() runs create, start and resume, so the preferences are inflated and their
		// defaults written before the method returns.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	static void click(SettingsActivity activity, String key) {
		// Clicking through the screen runs the same click handling as a tap in the list, including
		// the activity's listeners.
		activity.getPreferenceScreen().findPreference(key).performClick(activity.getPreferenceScreen());
	}

	/** The row view of a preference, bound as the list binds it. */
	static View row(SettingsActivity activity, String key) {
		// A null convert view makes a new row on every call, so after a value changes a caller
		// must call this again to see the new text.
		return activity.getPreferenceScreen().findPreference(key).getView(null, activity.getListView());
	}

	@Test
	public void opensWithEveryKeyAndStoresTheDocumentedDefaults() {
		SettingsActivity activity = open();
		for (String key : MAIN_KEYS)
			assertNotNull(key, activity.getPreferenceScreen().findPreference(key));
		// Not a known device: the developer settings are not added.
		assertNull(activity.getPreferenceScreen().findPreference("debug_mode"));
		// These are the defaults written on first open: a yellow alert of 2.5, a bubble time of
		// 0.7 and a high battery level of 20.
		assertEquals(2.5f, prefs.getFloat("yellow_alert", 0), 0);
		assertEquals(0.7f, prefs.getFloat("bubble_alert_time", 0), 0.0001f);
		assertEquals(20, prefs.getInt("battery_level_high", 0));
		assertEquals(activity.getString(StringIds.saveParkingAsk), prefs.getString("save_parking", ""));
		assertEquals(activity.getString(StringIds.saveParkingAsk), activity.getPreferenceScreen().findPreference("save_parking").getSummary());
		// With no app list loaded the phone picker is disabled and shows "<not specified>". With
		// defaultValues null the resolution list is disabled too.
		assertEquals("<not specified>", activity.getPreferenceScreen().findPreference("list_phone_app").getSummary());
		assertFalse(activity.getPreferenceScreen().findPreference("list_phone_app").isEnabled());
		assertFalse(activity.getPreferenceScreen().findPreference("video_resolution").isEnabled());

		// The developer resource inflates with its keys and numeric defaults.
		activity.addPreferencesFromResource(XmlIds.developerPreferences);
		for (String key : DEVELOPER_KEYS)
			assertNotNull(key, activity.getPreferenceScreen().findPreference(key));
		assertEquals(0, prefs.getInt("dist_change", 1));
		assertEquals(0.5f, prefs.getFloat("initial_bearing", 0), 0);
		// This width is stored as a string, so it is parsed before it is compared.
		assertEquals(1.55f, Float.parseFloat(prefs.getString("mc_target_vehicle_width", "")), 0);
		// The distance correction bar reaches down to its negative minimum.
		View row = row(activity, "dist_change");
		((SeekBar) ((ViewGroup) row.findViewById(ViewIds.seekBarContainer)).getChildAt(0)).setProgress(0);
		assertEquals(-50, prefs.getInt("dist_change", 0));
		assertEquals("-50", ((TextView) row.findViewById(ViewIds.seekBarValue)).getText().toString());
	}

	/**
	 * Registers a fake launcher activity with the package manager for the MAIN/LAUNCHER query.
	 * Picker values take the form label|package|activity.
	 */
	static void addLauncherApp(String label, String packageName, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		info.activityInfo.nonLocalizedLabel = label;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Test
	public void appPickersAreFilledByAppListLoaderAndPreselectByLabel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server is stopped in finally, so a failed assertion does not leave it running.
		BackendServer server = BackendServer.start(folder.getRoot());
		try {
			addLauncherApp("Navigation", "com.example.nav", "com.example.nav.Main");
			addLauncherApp("Music", "com.example.music", "com.example.music.Player");
			addLauncherApp("Atlas", "com.example.atlas", "com.example.atlas.Main");
			// The app's own launcher entry is registered as well, so the test can show that the
			// picker drops it.
			addLauncherApp(app.getString(StringIds.appName), app.getPackageName(), "com.norderia.torvoDor.torvoDor");
			// A report that was cached while the phone was offline.
			File cached = new File(app.getDir("data", Context.MODE_PRIVATE), "Statistics-1.dat");
			try (FileOutputStream out = new FileOutputStream(cached)) {
				out.write("<Statistics/>".getBytes());
			}
			// Running the returned task synchronously scans the launcher apps. The navigation and
			// music defaults are chosen by the labels "Navigation" and "Music", and the cached
			// upload is triggered.
			AppListLoader.startLoading(app).run();
			// The driving screen's defaults while no app is chosen.
			assertEquals("Navigation|com.example.nav|com.example.nav.Main", SettingsActivity.navigationApp);
			assertEquals("Music|com.example.music|com.example.music.Player", SettingsActivity.musicApp);
			// awaitUpload waits up to 5000 ms for a report named Statistics.
			assertNotNull(server.awaitUpload("Statistics", 5000));
			assertFalse(cached.exists());
			// The next start has the list from the cache before its own scan.
			SettingsActivity.entries = null;
			// The returned task is not run here, so the screen can only get its entries from the
			// cache.
			AppListLoader.startLoading(app);

			// Opening the screen with entries present enables the pickers and stores navigationApp
			// and musicApp as their values.
			SettingsActivity activity = open();
			ListPreference picker = (ListPreference) activity.getPreferenceScreen().findPreference("list_music_app");
			assertTrue(picker.isEnabled());
			// Sorted by label, without this app's own entry.
			assertArrayEquals(new CharSequence[] { "Atlas", "Music", "Navigation" }, picker.getEntries());
			// The stored value is the full label|package|activity string, while the summary shows
			// only the label.
			assertEquals("Music|com.example.music|com.example.music.Player", prefs.getString("list_music_app", ""));
			assertEquals("Music", picker.getSummary());
			assertEquals("Navigation|com.example.nav|com.example.nav.Main", prefs.getString("list_navigation_app", ""));
			// No app is labelled Phone, so that picker stays unset.
			assertEquals("<not specified>", activity.getPreferenceScreen().findPreference("list_phone_app").getSummary());
		} finally {
			server.stop();
		}
	}

	@Test
	public void speedLimitBarStoresAWholeNumberAndShowsTheChosenUnits() {
		SettingsActivity activity = open();
		View row = row(activity, "speed_limit");
		// The bar is the first child of the row's seekBarContainer.
		SeekBar bar = (SeekBar) ((ViewGroup) row.findViewById(ViewIds.seekBarContainer)).getChildAt(0);
		// Snapped to the interval of 5.
		bar.setProgress(87);
		// Progress 87 is stored as 85, and the row shows it with the current units.
		assertEquals(85, prefs.getInt("speed_limit", 0));
		assertEquals("85 km/h", ((TextView) row.findViewById(ViewIds.seekBarValue)).getText().toString());

		ListPreference units = (ListPreference) activity.getPreferenceScreen().findPreference("list_speed_units");
		// Changing the units leaves the stored limit at 85 and changes only the suffix.
		units.setValue(activity.getString(StringIds.speedUnitsImperial));
		assertEquals(activity.getString(StringIds.speedUnitsImperial), units.getSummary());
		// The old row still holds its old text, so the row is bound again to see "85 mph".
		row = row(activity, "speed_limit");
		assertEquals("85 mph", ((TextView) row.findViewById(ViewIds.seekBarValue)).getText().toString());
	}

	@Test
	public void saveParkingOffDisablesTheParkingNotification() {
		SettingsActivity activity = open();
		ListPreference saveParking = (ListPreference) activity.getPreferenceScreen().findPreference("save_parking");
		Preference notification = activity.getPreferenceScreen().findPreference("parking_notification");
		// The value the car locator stores when the user declines saving.
		saveParking.setValue(activity.getString(StringIds.saveParkingOff));
		assertEquals(activity.getString(StringIds.saveParkingOff), saveParking.getSummary());
		assertFalse(notification.isEnabled());
		saveParking.setValue(activity.getString(StringIds.saveParkingAlways));
		// The chosen string itself is stored, and choosing "always" enables the notification
		// again.
		assertEquals(activity.getString(StringIds.saveParkingAlways), prefs.getString("save_parking", ""));
		assertTrue(notification.isEnabled());
	}

	@Test
	public void testModeAndVisualCalibrationSetTheirFlagAndClose() {
		SettingsActivity activity = open();
		// A click on test_mode stores the flag and closes settings.
		click(activity, "test_mode");
		assertTrue(prefs.getBoolean("test_mode", false));
		assertTrue(activity.isFinishing());

		// calibrated is set so the test can show that visual_calibration clears it.
		prefs.edit().putBoolean("calibrated", true).commit();
		activity = open();
		// Opening the screen clears test_mode again.
		assertFalse(prefs.getBoolean("test_mode", true));
		click(activity, "visual_calibration");
		assertFalse(prefs.getBoolean("calibrated", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsVersionAccountDriveTimeAndPoints() {
		// The drive time is stored as 3725 seconds, which is 3600 + 120 + 5, so it is shown as
		// 1:02:05.
		prefs.edit().putString("email_account", "driver@example.com").putInt("total_drive_time", 3725)
				.putInt("total_safety_points", 42).commit();
		SettingsActivity activity = open();
		click(activity, "about_screen");
		assertEquals("1.0", activity.getPreferenceScreen().findPreference("app_version").getSummary());
		assertEquals("driver@example.com", activity.getPreferenceScreen().findPreference("email_account").getSummary());
		assertEquals("1:02:05", activity.getPreferenceScreen().findPreference("total_drive_time").getSummary());
		assertEquals("42", activity.getPreferenceScreen().findPreference("total_safety_points").getSummary());
	}

	@Test
	public void leavingClosesTheScreenUnlessTheUpgradeLinkWasOpened() {
		// A settings screen that is paused on its own finishes.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().pause().get();
		assertTrue(activity.isFinishing());

		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// upgrade_app opens upgradeAppUrl with ACTION_VIEW, and after that a pause leaves the
		// screen open.
		click(controller.get(), "upgrade_app");
		Intent link = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(controller.get().getString(StringIds.upgradeAppUrl), link.getDataString());
		controller.pause();
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void restoreBatteryDefaultsAsksThenResetsTheBars() {
		// The battery levels are set away from their defaults so that the reset has something to
		// change.
		prefs.edit().putInt("battery_level_high", 40).putInt("battery_level_low", 30).commit();
		SettingsActivity activity = open();
		click(activity, "restore_battery_defaults");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(StringIds.restoreDefaultsMessage), shadowOf(dialog).getMessage().toString());
		// The positive button's listener only runs after the looper is idled. It restores 20 and
		// 10.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, prefs.getInt("battery_level_high", 0));
		assertEquals(10, prefs.getInt("battery_level_low", 0));
		// The bars are refreshed: a rebound bar shows the restored level.
		View row = row(activity, "battery_level_low");
		assertEquals("10", ((TextView) row.findViewById(ViewIds.seekBarValue)).getText().toString());
		assertEquals("%", ((TextView) row.findViewById(ViewIds.seekBarUnitsRight)).getText().toString());
	}

	@Test
	public void restoreAlertDefaultsAsksThenResetsTheBars() {
		// Each alert bar is set away from its default before the reset.
		prefs.edit().putFloat("yellow_alert", 3.5f).putFloat("red_alert", 2f).putFloat("bubble_alert_time", 1.2f)
				.putInt("speed_limit", 90).commit();
		SettingsActivity activity = open();
		click(activity, "restore_alerts_defaults");
		// Confirming restores 2.5, 1.5 and 0.7 for the alerts and 0 for the speed limit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2.5f, prefs.getFloat("yellow_alert", 0), 0);
		assertEquals(1.5f, prefs.getFloat("red_alert", 0), 0);
		assertEquals(0.7f, prefs.getFloat("bubble_alert_time", 0), 0);
		assertEquals(0, prefs.getInt("speed_limit", -1));
		assertEquals("2.5", ((TextView) row(activity, "yellow_alert").findViewById(ViewIds.seekBarValue)).getText().toString());
	}

	@Test
	public void facebookLoginWithTheStandInLeavesSharingOff() {
		SettingsActivity activity = open();
		CheckBoxPreference share = (CheckBoxPreference) activity.getPreferenceScreen().findPreference("share_on_facebook");
		// Clicking does not turn sharing on. Reading with a default of true shows that false was
		// actually stored.
		click(activity, "share_on_facebook");
		assertFalse(share.isChecked());
		assertFalse(prefs.getBoolean("share_on_facebook", true));
	}

	@Test
	public void notificationsReaderChecksTheSpeechData() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		click(activity, "notifications_reader");
		// The check is started for a result with request code 12321, and keepOpen is set so that
		// pausing for the check does not finish settings.
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());
		assertEquals(12321, check.requestCode);
		assertTrue(activity.keepOpen);

		// The data is there and the narrator was set up meanwhile: the check's result opens the
		// accessibility settings, and settings stay open behind them.
		controller.pause();
		prefs.edit().putBoolean("has_tts", true).commit();
		shadowOf(activity).receiveResult(check.intent, 1, null);
		controller.resume();
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		controller.pause();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void folderChosenInThePickerIsStored() throws Exception {
		// The picker starts in media, which holds a single Snapshots folder, so that folder is the
		// only row after "..".
		File start = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
		new File(start, "Snapshots").mkdirs();
		prefs.edit().putString("snapshot_folder", start.getPath()).commit();
		SettingsActivity activity = open();
		click(activity, "snapshot_folder");
		// Clicking the folder preference starts FileDialog for a result.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileDialog.class.getName(), pick.intent.getComponent().getClassName());

		// The file dialog runs from the captured intent. Under the content root, child 1 is the
		// Select button and child 2 is the folder list.
		Activity dialog = Robolectric.buildActivity(FileDialog.class, pick.intent).setup().get();
		ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		ListView folders = (ListView) layout.getChildAt(2);
		// Row 0 is "..", row 1 the Snapshots folder; then the Select button.
		folders.performItemClick(null, 1, 1);
		layout.getChildAt(1).performClick();
		// The dialog's result code and intent are handed to settings by hand through
		// receiveResult.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		String chosen = new File(start, "Snapshots").getAbsolutePath();
		// The absolute path is stored and also shown as the summary.
		assertEquals(chosen, prefs.getString("snapshot_folder", ""));
		assertEquals(chosen, activity.getPreferenceScreen().findPreference("snapshot_folder").getSummary());
	}

	@Test
	public void videoResolutionsListTheCameraSizes() {
		// Set before opening, because the screen reads the sizes while it builds the list.
		SettingsActivity.defaultValues = new CharSequence[] { "320x240", "640x480" };
		ListPreference resolution = (ListPreference) open().getPreferenceScreen().findPreference("video_resolution");
		assertTrue(resolution.isEnabled());
		// With two sizes given, the list is enabled and 640x480, the later entry, is selected.
		assertEquals("640x480", resolution.getEntry());
	}
}
