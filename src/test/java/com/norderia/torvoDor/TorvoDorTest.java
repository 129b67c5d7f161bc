/*
 * Starts the launcher activity torvoDor with chosen SIM and network country codes, then checks the
 * first-run preferences it writes, the screen it hands over to, and that it closes itself.
 */
package com.norderia.torvoDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.norderia.torvoDor.intro.IntroductionActivity;
import com.norderia.torvoDor.ui.DetectorClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorvoDorTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences the launcher writes, which each test reads back.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private Activity launch(String simCountry, String networkCountry) {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before the activity is built, since the unit presets are written while it starts.
		shadowOf(phone).setSimCountryIso(simCountry);
		shadowOf(phone).setNetworkCountryIso(networkCountry);
		return Robolectric.buildActivity(torvoDor.class).setup().get();
	}

	/**
	 * Takes the next started activity, so it throws if the launcher started nothing.
	 */
	private String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void usSimPresetsMphAndFahrenheitThenOpensTheIntro() {
		// The SIM country wins over the network country: us with de gives miles and Fahrenheit.
		Activity launcher = launch("us", "de");
		assertEquals(app.getString(R.string.unit_speed_mph_title), prefs.getString("list_speed_units", null));
		assertEquals(app.getString(R.string.unit_temperature_fahrenheit_title), prefs.getString("list_temperature_scale", null));
		assertTrue(prefs.getString("snapshot_folder", "").endsWith("/Android/data/com.norderia.torvoDor/torvoDor Snapshots"));
		assertTrue(prefs.getString("video_folder", "").endsWith("/Android/data/com.norderia.torvoDor/torvoDor Videos"));
		// The launcher records the screen size with the width at least the height.
		assertTrue(DebugLog.screenWidth >= DebugLog.screenHeight && DebugLog.screenHeight > 0);
		assertEquals(IntroductionActivity.class.getName(), started(launcher));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void withoutSimTheNetworkCountryGivesKmhAndCelsius() {
		// With an empty SIM code the network country decides; here it is given in upper case and
		// still yields km/h and Celsius.
		launch("", "DE");
		assertEquals(app.getString(R.string.unit_speed_kmh_title), prefs.getString("list_speed_units", null));
		assertEquals(app.getString(R.string.unit_temperature_celsius_title), prefs.getString("list_temperature_scale", null));
	}

	@Test
	public void afterTheIntroItOpensTheDrivingScreenAndKeepsTheUsersChoices() {
		// commit writes synchronously, so the launcher sees these values; show_intro false leads
		// straight to the driving screen, and the preset values are left as they are.
		prefs.edit().putBoolean("show_intro", false).putString("snapshot_folder", "/sdcard/Mine")
				.putString("list_speed_units", "mph").commit();
		Activity launcher = launch("de", "de");
		assertEquals("/sdcard/Mine", prefs.getString("snapshot_folder", null));
		assertEquals("mph", prefs.getString("list_speed_units", null));
		assertEquals(DetectorClientActivity.class.getName(), started(launcher));
	}
}
