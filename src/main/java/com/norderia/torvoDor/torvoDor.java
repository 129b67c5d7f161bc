/*
 * The launcher activity. It records the screen size, starts loading the app list, stores default
 * snapshot and video folder paths the first time, and picks the next screen. When the intro is
 * due, it presets speed and temperature units from the SIM or network country and opens the intro;
 * otherwise it opens the detector client. In both cases it finishes itself. It also opens and
 * closes a Flurry session with the activity's start and stop. getCpuInfo builds a short CPU
 * description from sysfs files that it reads by running cat.
 */
package com.norderia.torvoDor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.background.AppListLoader;
import com.norderia.torvoDor.intro.IntroductionActivity;
import com.norderia.torvoDor.ui.DetectorClientActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class torvoDor extends TrackedActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before anything else, so that code using DebugLog.screenWidth and screenHeight sees
		// real values.
		initDisplaySize(this);
		AppListLoader.startLoading(getApplicationContext()).start();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showIntro = prefs.getBoolean("show_intro", true);
		
        File externalDir = Environment.getExternalStorageDirectory();
    	File snapshotDir = new File(externalDir, "/Android/data/com.norderia.torvoDor/torvoDor Snapshots");
    	// Writes the default only if the key is missing, so a folder the user chose is kept.
    	if (!prefs.contains("snapshot_folder")) {
    		prefs.edit().putString("snapshot_folder", snapshotDir.getPath()).commit();
    	}

    	File videoDir = new File(externalDir, "/Android/data/com.norderia.torvoDor/torvoDor Videos");
    	if (!prefs.contains("video_folder")) {
    		prefs.edit().putString("video_folder", videoDir.getPath()).commit();
    	}

		if (showIntro) {
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (manager != null) {
				String country = manager.getSimCountryIso();
				// Prefers the SIM country and falls back to the network country when the SIM gives
				// null or an empty string.
				if (country == null || country.equals("")) {
					country = manager.getNetworkCountryIso();
				}

				// Units are only preset when the country is known
				if (country != null && !country.equals("")) {
					// Only "us", in any case, selects mph and Fahrenheit; every other known
					// country gets km/h and Celsius. Because this runs on every launch while
					// show_intro is true, it overwrites the unit settings each time.
					boolean imperial = country.toLowerCase().equals("us");

					prefs.edit().putString("list_speed_units",
									imperial ? getString(R.string.unit_speed_mph_title) : getString(R.string.unit_speed_kmh_title)
							).commit();

					prefs.edit().putString("list_temperature_scale",
									imperial ? getString(R.string.unit_temperature_fahrenheit_title) : getString(R.string.unit_temperature_celsius_title)
							).commit();
				}
			}

			launchActivity(IntroductionActivity.class.getName());
		} else {
			launchActivity(DetectorClientActivity.class.getName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		 
		FlurryAgent.onEndSession(this);
	 }

	/**
	 * Starts the target by explicit class name, then finishes this activity so Back does not
	 * return to it.
	 */
	private void launchActivity(String target) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, target);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Queries the display only while screenWidth is not yet positive, so later calls keep the
	 * first values. It then swaps the sides if needed, so width is the longer one: a 480x800
	 * display is stored as 800x480.
	 */
	public static void initDisplaySize(Context ctx) {
		if (DebugLog.screenWidth <= 0) {
			WindowManager mgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = mgr.getDefaultDisplay();
			DebugLog.screenWidth = display.getWidth();
			DebugLog.screenHeight = display.getHeight();
			if (DebugLog.screenWidth < DebugLog.screenHeight) {
				DebugLog.screenWidth = display.getHeight();
				DebugLog.screenHeight = display.getWidth();
			}
		}
	}

	/**
	 * Appends a core count to the max frequency. For example, "1200000" with present "0-3" gives
	 * "1200000x4", and "0-11" gives "1200000x12". A single-core "0" leaves the text unchanged.
	 */
	public static String getCpuInfo() {
		String raw = readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		String num = readSysFile("/sys/devices/system/cpu/present");
		
		// Tracks the largest number in the "present" text and resets at each non-digit. For "0-3"
		// this gives 3, and the count is n + 1 = 4.
		int n = 0;
		int value = 0;
		for (int i=0; i<num.length(); i++) {
			char c = num.charAt(i);
			if ((c >= '0') && (c <='9')) {
				value = value * 10 + (c - '0');
				if (value > n)
					n = value;
			} else
				value = 0;
		}
		
		// When the files cannot be read, both strings are empty and n stays 0, so the result is
		// the (possibly empty) frequency text unchanged.
		if (n > 0)
			raw = String.format(Locale.US, "%sx%d", raw, n + 1);
				
		return raw;
	}

	/**
	 * Runs cat on the path and makes a single read of at most 16 bytes, so longer content is cut
	 * off. An IOException yields an empty string.
	 */
	private static String readSysFile(String path) {
		String raw = "";
		try {
			String args[] = {
					"/system/bin/cat",
					path
			};
			Process p = new ProcessBuilder(args).start();
			InputStream s = p.getInputStream();
			byte b[] = new byte[16];
			try {
				// new String(b) converts the whole 16-byte buffer, including any unused zero bytes
				// after the text.
				raw = (s.read(b) == -1 ? "" : new String(b));
			} finally {
				s.close();
				p.destroy();
			}
			
			// Removes leading newlines one at a time, then cuts at the first newline, which also
			// drops the zero bytes that follow. For example "0-3\n" followed by zeros gives "0-3";
			// the next pass finds no newline and stops.
			while (true) {
				int n = raw.indexOf('\n');
				if (n == 0)
					raw = raw.substring(1);
				else if (n != -1)
					raw = raw.substring(0, n);
				else
					break;
			}
		} catch (IOException e) {
		}
		
		return raw;
	}
}
