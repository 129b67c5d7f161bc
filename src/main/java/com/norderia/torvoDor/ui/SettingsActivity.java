/*
 * Settings screen built from preference XML, with a developer section added first when DebugLog
 * recognises the user id. Static arrays that must be filled before the screen is created supply
 * the choices for the four app pickers and the video resolution list; while they are null, those
 * pickers are disabled. Summaries are set once in onCreate and then kept current by the
 * shared-preference listener, which is registered only between onResume and onPause and also
 * reports every change to analytics. Clicks are dispatched by key in onPreferenceClick, and the
 * screens they open report back by request code to onActivityResult. The screen finishes itself
 * when paused unless back was pressed, the orientation changed, or keepOpen was set by an action
 * that opens another screen.
 */
package com.norderia.torvoDor.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.XmlIds;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.service.FacebookSharer;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	
	/**
	 * Created in onCreate. The notifications_reader click calls its checkTtsData, and
	 * onActivityResult passes it the result for request code 12321.
	 */
	public TextToSpeechHelper ttsHelper;
	
	private ListPreference saveParkingPref;
	private ListPreference carInfoPref;
	private ListPreference temperatureScalePref;
	private ListPreference speedUnitsPref;
	private Preference appVersionPref;
	private ListPreference phoneAppPref;
	private ListPreference navigationAppPref;
	private ListPreference musicAppPref;
	private ListPreference galleryAppPref;
	private FolderSelectorPreference snapshotFolderPref;
	private FolderSelectorPreference videoFolderPref;
	private Preference emailAccountPref;
	private Preference totalDriveTimePref;
	private Preference totalSafetyPointsPref;
	
	
	/**
	 * Labels and stored values shared by all four app pickers; both must be non-null or the
	 * pickers are disabled. A stored value may hold several parts split by '|', and only the part
	 * before the first '|' is shown as the summary.
	 */
	public static CharSequence[] entries;
	public static CharSequence[] entryValues;
	
	/**
	 * Used as both the labels and the stored values of the video_resolution list.
	 */
	public static CharSequence[] defaultValues;
	
	/**
	 * Only tested for emptiness here. When it is empty, the navigation picker defaults to the
	 * entry labelled Maps; otherwise it defaults to the one labelled Navigation.
	 */
	public static String navigationApp = "";
	public static String mapsApp = "";
	public static String musicApp = "";
	public static String galleryApp = "";
	
	/**
	 * Fetched from DetectorService on the first About click and reused for later clicks on the
	 * same instance.
	 */
	private String versionText;
	/**
	 * Rotation seen at resume; onPause compares against it to tell an orientation change apart
	 * from leaving the screen.
	 */
	private int initialRotation;
	
	/**
	 * Set by onKeyDown for the back key and cleared on each resume. When it is true, onPause only
	 * sets the exit animation.
	 */
	public boolean backPressed = false;
	/**
	 * Set by clicks that open another screen (upgrade link, folder dialogs, text-to-speech check),
	 * so the pause they cause keeps this screen; onPause resets it.
	 */
	public boolean keepOpen = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EasyTracker.getTracker().setContext(this);
		
		String userId = DetectorService.getUserId(this, PreferenceManager.getDefaultSharedPreferences(this));
		// Developer preferences are added before the main ones, so they appear at the top of the
		// screen.
		if (DebugLog.isKnownDevice(userId)) {
			addPreferencesFromResource(XmlIds.developerPreferences);
		}
		
		addPreferencesFromResource(XmlIds.preferences);
		
		// These casts and the calls that follow assume the XML declares each key with this type;
		// findPreference returns null for a missing key.
		saveParkingPref = (ListPreference)getPreferenceScreen().findPreference("save_parking");
		carInfoPref = (ListPreference)getPreferenceScreen().findPreference("list_car_info");
		temperatureScalePref = (ListPreference)getPreferenceScreen().findPreference("list_temperature_scale");
		speedUnitsPref = (ListPreference)getPreferenceScreen().findPreference("list_speed_units");
		phoneAppPref = (ListPreference)getPreferenceScreen().findPreference("list_phone_app");
		navigationAppPref = (ListPreference)getPreferenceScreen().findPreference("list_navigation_app");
		musicAppPref = (ListPreference)getPreferenceScreen().findPreference("list_music_app");
		galleryAppPref = (ListPreference)getPreferenceScreen().findPreference("list_gallery_app");
		
		snapshotFolderPref = (FolderSelectorPreference)getPreferenceScreen().findPreference("snapshot_folder");
		snapshotFolderPref.setOnPreferenceClickListener(this);
		
		videoFolderPref = (FolderSelectorPreference)getPreferenceScreen().findPreference("video_folder");
		videoFolderPref.setOnPreferenceClickListener(this);
		
		appVersionPref = getPreferenceScreen().findPreference("app_version");
		emailAccountPref = getPreferenceScreen().findPreference("email_account");
		totalDriveTimePref = getPreferenceScreen().findPreference("total_drive_time");
		totalSafetyPointsPref = getPreferenceScreen().findPreference("total_safety_points");
		
		// Both arrays must be set for the app pickers to be usable.
		boolean appListsValid = (entries != null && entryValues != null);
		
		phoneAppPref.setEnabled(appListsValid);
		navigationAppPref.setEnabled(appListsValid);
		musicAppPref.setEnabled(appListsValid);
		galleryAppPref.setEnabled(appListsValid);
		
		// selectDefaultEntry reads entries.length, so it is only called when the arrays are
		// present.
		if (appListsValid) {
			selectDefaultEntry(phoneAppPref, "Phone");
			selectDefaultEntry(navigationAppPref, navigationApp.equals("") ? "Maps" : "Navigation");
			selectDefaultEntry(musicAppPref, "Music");
			selectDefaultEntry(galleryAppPref, "Gallery");
		}
		
		// The video sizes the camera supports, listed by VideoRecorder.queryResolutions. Without
		// them the picker is disabled.
		ListPreference videoResolutionPref = (ListPreference)getPreferenceScreen().findPreference("video_resolution");
		videoResolutionPref.setEnabled(defaultValues != null);
		// When defaultValues is null the list gets no entries, which matches its disabled state.
		videoResolutionPref.setEntries(defaultValues);
		videoResolutionPref.setEntryValues(defaultValues);
		
		// Created before any click can reach notifications_reader.
		ttsHelper = new TextToSpeechHelper(this);
		
		// Initial summaries come from saved values; later changes arrive through
		// onSharedPreferenceChanged.
		saveParkingPref.setSummary(saveParkingPref.getValue());
		carInfoPref.setSummary(carInfoPref.getValue());
		temperatureScalePref.setSummary(temperatureScalePref.getValue());
		speedUnitsPref.setSummary(speedUnitsPref.getValue());
		refreshSpeedLimitSummary();
		
		// Runs after selectDefaultEntry, so a default chosen there is already the value shown.
		updateSummary(phoneAppPref);
		updateSummary(navigationAppPref);
		updateSummary(musicAppPref);
		updateSummary(galleryAppPref);
		
		// test_mode is reset to false each time the screen is created, so it only reads true after
		// a test_mode click, which sets it and closes the screen.
		getPreferenceManager().getSharedPreferences().edit().putBoolean("test_mode", false).commit();
		
		// All of these clicks go to onPreferenceClick, which dispatches by key.
		getPreferenceScreen().findPreference("test_mode").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("about_screen").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("restore_battery_defaults").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("restore_alerts_defaults").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("share_on_facebook").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("notifications_reader").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("visual_calibration").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("upgrade_app").setOnPreferenceClickListener(this);
	}
	
	/**
	 * Shows '<not specified>' when no value is saved, and otherwise the text before the first '|'.
	 * For example, 'Music|x' shows 'Music', and a value without '|' is shown whole.
	 */
	private static void updateSummary(ListPreference preference) {
		String value = preference.getValue();
		if (value == null) {
			preference.setSummary("<not specified>");
		} else {
			preference.setSummary(value.split("\\|")[0]);
		}
	}
	
	/**
	 * Called from onCreate and whenever list_speed_units changes, so the speed_limit suffix
	 * follows the chosen units.
	 */
	private void refreshSpeedLimitSummary() {
		// Refresh the units text for the Speed limit preference 
		String units = getPreferenceManager().getSharedPreferences().getString("list_speed_units", "");
		// Any units value other than the metric label, including an unset key read as '', gets the
		// imperial short label.
		boolean metric = units.equals(getString(StringIds.speedUnitsMetric));
		String unitsSummary = " " + getString(metric ? StringIds.speedUnitsMetricShort : StringIds.speedUnitsImperialShort);
		((IntSeekBarPreference)getPreferenceScreen().findPreference("speed_limit")).setSummarySuffix(unitsSummary);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The tracker and Flurry session start here and end in onStop, so each visible period
		// forms one session.
		EasyTracker.getTracker().trackActivityStart(this);
		FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
		
		TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.startedName, "");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is returned unchanged; the override only notifies the tracker.
		Object result = super.onRetainNonConfigurationInstance();
		
		EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
		
		return result;
	}

	@Override
	protected void onStop() {
		// The stop event and session end run in the reverse order of onStart.
		TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.stoppedName, "");
		
		EasyTracker.getTracker().trackActivityStop(this);
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}

	protected void onResume() {
		// Cleared so that a back press from an earlier visit cannot affect the next pause.
		backPressed = false;
		
		// The listener is active only while the screen is resumed; onPause unregisters it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Check the current screen orientation
		WindowManager wm = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
		initialRotation = wm.getDefaultDisplay().getRotation();
		
		super.onResume();
	}
	
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		boolean rotationChanged = false;
		
		// Close the settings screen when leaving it, unless the back key was
		// pressed, another screen was opened from it or the orientation changed
		WindowManager wm = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
		int currentRotation = wm.getDefaultDisplay().getRotation();
		// Compared with the value saved in onResume. For example, 0 at resume and 1 now counts as
		// a rotation, so the screen stays open.
		if (currentRotation != initialRotation) {
			rotationChanged = true;
		}
		
		if (backPressed) {
			// Finishing is left to the back-key handling reached through onKeyDown; this only sets
			// the exit animation.
			overridePendingTransition(AnimIds.transitionEnter, AnimIds.transitionExit);
		} else if (!keepOpen && !rotationChanged) {
			finish();
		}
		// Cleared here and not on resume, so a result that arrives just before the resume still
		// keeps the screen open at the next pause.
		keepOpen = false;
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press overwrites the flag, so only the most recent key counts. For example,
		// back followed by a volume key leaves it false.
		backPressed = (keyCode == KeyEvent.KEYCODE_BACK);
		
		return super.onKeyDown(keyCode, event);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch refreshes one summary using the same rule as onCreate; keys not listed here
		// only reach the tracking call below.
		if (key.equals("save_parking")) {
			String value = sharedPreferences.getString(key, "");
			saveParkingPref.setSummary(value);
			// parking_notification is enabled for any save_parking value except the off label.
			getPreferenceScreen().findPreference("parking_notification").setEnabled(!value.equals(getString(StringIds.saveParkingOff)));
		} else if (key.equals("list_car_info")) {
			carInfoPref.setSummary(sharedPreferences.getString(key, ""));
		} else if (key.equals("list_temperature_scale")) {
			temperatureScalePref.setSummary(sharedPreferences.getString(key, ""));
		} else if (key.equals("list_speed_units")) {
			speedUnitsPref.setSummary(sharedPreferences.getString(key, ""));
			// A units change also updates the speed_limit suffix.
			refreshSpeedLimitSummary();
		} else if (key.equals("list_phone_app")) {
			// Only the text before the first '|' is shown, as in updateSummary. A removed key
			// reads as '' and shows an empty summary.
			phoneAppPref.setSummary(sharedPreferences.getString(key, "").split("\\|")[0]);
		} else if (key.equals("list_navigation_app")) {
			navigationAppPref.setSummary(sharedPreferences.getString(key, "").split("\\|")[0]);
		} else if (key.equals("list_music_app")) {
			musicAppPref.setSummary(sharedPreferences.getString(key, "").split("\\|")[0]);
		} else if (key.equals("list_gallery_app")) {
			galleryAppPref.setSummary(sharedPreferences.getString(key, "").split("\\|")[0]);
		}
		
		// Every change is tracked, with the key as the action and its value as text.
		TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, key, preferenceValueAsString(sharedPreferences, key));
	}
	
	/**
	 * Reads a value of unknown type as text. Booleans give 'True' or 'False', strings are returned
	 * as stored, and anything else gives ''.
	 */
	private static String preferenceValueAsString(SharedPreferences sharedPreferences, String key) {
		String result = "";
		
		try {
		
			try {
				// getBoolean throws a ClassCastException when the key holds another type, which
				// sends strings to the fallback below. A missing key returns the default and gives
				// 'False'.
				boolean bool = sharedPreferences.getBoolean(key, false);
				result = bool ? "True" : "False";
			} catch (Exception e1) {
				// If this read also throws, for example for an int value, the outer catch leaves
				// the result as ''.
				String str = sharedPreferences.getString(key, "");
				result = str;
			}
			
		} catch (Exception e) {
			
		}
		
		return result;
	}

	/**
	 * Gives the picker the shared arrays and, only when nothing is saved yet, selects the first
	 * entry whose label equals appName. For example, labels {Phone, Music} with 'Music' select
	 * index 1 and store entryValues[1]. If no label matches, the value stays unset. Requires
	 * entries to be non-null.
	 */
	private static void selectDefaultEntry(ListPreference pref, String appName) {
		pref.setEntries(SettingsActivity.entries);
		pref.setEntryValues(SettingsActivity.entryValues);
		
		String currentValue = pref.getValue();
		if (currentValue == null || currentValue.equals("")) {
		
			for (int i = 0; i < SettingsActivity.entries.length; i++) {
				if (SettingsActivity.entries[i].equals(appName)) {
					pref.setValueIndex(i);
					break;
				}
			}
			
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("test_mode")) {
			TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.testModeName, "");
			
			// Set to true before the screen closes; onCreate sets it back to false the next time.
			getPreferenceManager().getSharedPreferences().edit().putBoolean("test_mode", true).commit();
			finish();
		} else if (preference.getKey().equals("about_screen")) {
			TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.aboutScreenName, "");
			
			// Display the current application version on the screen
			if (versionText == null) {
				versionText = DetectorService.getAppVersion(this);
			}
			appVersionPref.setSummary(versionText);
			emailAccountPref.setSummary(emailAccountPref.getSharedPreferences().getString("email_account", ""));
			int totalTime = totalDriveTimePref.getSharedPreferences().getInt("total_drive_time", 0);
			// The total is treated as seconds and shown as h:mm:ss, with unpadded hours. For
			// example, 3725 gives 1:02:05.
			totalDriveTimePref.setSummary(String.format("%d:%02d:%02d", totalTime / 3600, (totalTime / 60) % 60, totalTime % 60));
			totalSafetyPointsPref.setSummary(Integer.toString(totalSafetyPointsPref.getSharedPreferences().getInt("total_safety_points", 0)));
		} else if (preference.getKey().equals("upgrade_app")) {
			TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.upgradeAppName, "");
			
			// Open the upgrade link
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.upgradeAppUrl)));
			startActivity(intent);
			
			// Keeps the screen open through the pause caused by the browser opening.
			keepOpen = true;
		} else if (preference.getKey().equals("restore_battery_defaults")) {
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleIds.alertDialogTheme));
			adb.setTitle(preference.getTitle());
			adb.setMessage(StringIds.restoreDefaultsMessage);
			// The reset runs only on the positive button; the negative button has no listener and
			// just closes the dialog.
			adb.setPositiveButton(StringIds.positiveButtonText, new BatteryLevelResetListener(this));
			adb.setNegativeButton(StringIds.negativeButtonText, null);
			adb.show();
		} else if (preference.getKey().equals("restore_alerts_defaults")) {
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleIds.alertDialogTheme));
			adb.setTitle(preference.getTitle());
			adb.setMessage(StringIds.restoreDefaultsMessage);
			adb.setPositiveButton(StringIds.positiveButtonText, new AlertDefaultsResetListener(this));
			adb.setNegativeButton(StringIds.negativeButtonText, null);
			adb.show();
		} else if (preference.getKey().equals("share_on_facebook")) {
			// Only a checked box starts the login; unchecking does nothing here.
			if (((CheckBoxPreference)preference).isChecked()) {
				TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.shareOnFacebookName, TrackingLabels.authorizeName);
				
				// Activity results with request codes not listed in onActivityResult are forwarded
				// to FacebookSharer there.
				FacebookSharer.getInstance(this).login(this, (CheckBoxPreference)preference);
			}
		} else if (preference.getKey().equals("notifications_reader")) {
			ttsHelper.checkTtsData();
			keepOpen = true;
		} else if (preference.getKey().equals("visual_calibration")) {
			TrackingLabels.trackEvent(TrackingLabels.settingsScreenName, TrackingLabels.visualCalibrationName, "");
			
			// Clears the calibrated flag before closing the screen.
			getPreferenceManager().getSharedPreferences().edit().putBoolean("calibrated", false).commit();
			finish();
		} else if (preference.getKey().equals("snapshot_folder")) {
			// The request codes 876431 and 876432 pair each folder dialog with its branch in
			// onActivityResult.
			snapshotFolderPref.openFileDialog(this, 876431);
			keepOpen = true;
		} else if (preference.getKey().equals("video_folder")) {
			videoFolderPref.openFileDialog(this, 876432);
			keepOpen = true;
		}
		
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The text-to-speech result decides whether the next pause keeps the screen open.
		if (requestCode == 12321) {
			keepOpen = ttsHelper.handleOption(resultCode);
		} else if (requestCode == 876431) {
			snapshotFolderPref.onFileDialogResult(resultCode, data);
		} else if (requestCode == 876432) {
			videoFolderPref.onFileDialogResult(resultCode, data);
		} else {
			// Every other request code goes to the superclass and then to FacebookSharer.
			super.onActivityResult(requestCode, resultCode, data);
			FacebookSharer.getInstance(this).onActivityResult(requestCode, resultCode, data);
		}
	}
}
