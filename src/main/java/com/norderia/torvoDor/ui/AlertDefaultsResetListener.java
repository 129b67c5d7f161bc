/*
 * Restores the four alert preferences to fixed defaults when the dialog button is pressed, then
 * refreshes their seek-bar widgets in the settings screen.
 */
package com.norderia.torvoDor.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class AlertDefaultsResetListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;
	
	AlertDefaultsResetListener(SettingsActivity a) {
		activity = a;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int dummy) {
		SharedPreferences prefs = activity.getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putFloat("yellow_alert", 2.5f);
		edit.putFloat("red_alert", 1.5f);
		edit.putFloat("bubble_alert_time", 0.7f);
		edit.putInt("speed_limit", 0);
		// commit() writes to storage synchronously, so the new values are saved before the widgets
		// below are refreshed; speed_limit is stored as an int, the rest as floats.
		edit.commit();
		((FloatSeekBarPreference)activity.getPreferenceScreen().findPreference("yellow_alert")).refresh();
		((FloatSeekBarPreference)activity.getPreferenceScreen().findPreference("red_alert")).refresh();
		((FloatSeekBarPreference)activity.getPreferenceScreen().findPreference("bubble_alert_time")).refresh();
		((IntSeekBarPreference)activity.getPreferenceScreen().findPreference("speed_limit")).refresh();
	}
}
