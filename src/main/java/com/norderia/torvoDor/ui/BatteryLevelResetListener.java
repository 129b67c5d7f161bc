/*
 * Restores the two battery-level preferences to their defaults of 20 and 10 when the dialog button
 * is pressed, then refreshes their seek bars.
 */
package com.norderia.torvoDor.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class BatteryLevelResetListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;
	
	BatteryLevelResetListener(SettingsActivity a) {
		activity = a;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int dummy) {
		SharedPreferences prefs = activity.getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putInt("battery_level_high", 20);
		edit.putInt("battery_level_low", 10);
		// Saved synchronously with commit() before the refresh calls, like the alert reset.
		edit.commit();
		((IntSeekBarPreference)activity.getPreferenceScreen().findPreference("battery_level_high")).refresh();
		((IntSeekBarPreference)activity.getPreferenceScreen().findPreference("battery_level_low")).refresh();
	}
}
