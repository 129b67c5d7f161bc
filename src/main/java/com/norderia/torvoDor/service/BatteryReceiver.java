/*
 * Watches ACTION_BATTERY_CHANGED broadcasts and turns each one into a percentage level, a Celsius
 * temperature and a plugged flag, which isBatteryOk uses to judge whether conditions are good.
 * register must run before any broadcast arrives, and unregister undoes it. Once setEnabled(true)
 * is called, onReceive posts batteryLow, batteryHot or batteryWarm messages to the handler given
 * at construction. Sent flags with a two-unit hysteresis make each alert fire once until the
 * reading recovers. Readings also go to the current Statistics at most once a minute, or whenever
 * an alert fires.
 */
package com.norderia.torvoDor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.data.Statistics;

public class BatteryReceiver extends BroadcastReceiver {
	private Context context;
	private Handler handler;
	private boolean enabled;
	private float batteryLevel;
	private float temperature;
	private boolean plugged;
	private final int lowLevel;
	private final int highLevel;
	private final int warmTemp = 55;
	private final int hotTemp = 57;
	private final int intervalMs = 60000;
	private long lastReportTime;
	private boolean lowAlertSent;
	private boolean highAlertSent;
	private boolean warmAlertSent;
	private boolean hotAlertSent;
	private IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	
	public BatteryReceiver(Context ctx, Handler alertHandler) {
		context = ctx;
		handler = alertHandler;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Both thresholds are percentages from the default preferences, 20 and 10 when unset.
		highLevel = prefs.getInt("battery_level_high", 20);
		lowLevel = prefs.getInt("battery_level_low", 10);
	}
	
	public final void register() {
		context.registerReceiver(this, filter);
	}

	public final void unregister() {
		context.unregisterReceiver(this);
	}

	public final void setEnabled(boolean value) {
		enabled = value;
	}
	public final boolean isBatteryOk() {
		// At or below lowLevel is always low, and at or below highLevel is low only when
		// unplugged; with the defaults, 15% passes while charging but fails on battery.
		boolean batLow = batteryLevel <= lowLevel || !plugged && batteryLevel <= highLevel;
		boolean tempHigh = temperature >= warmTemp;
		return !batLow && !tempHigh;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Converts to percent: level 45 on scale 50 gives 90.0.
		batteryLevel = (float)(level*100)/scale;
		int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		// The extra is in tenths of a degree, so 352 becomes 35.2.
		temperature = temp/10.0f;
		plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0;
		DebugLog.log(String.format("B,%f,%f,%d", batteryLevel, temperature, plugged ? 1 : 0));

		// Readings are stored and logged even while disabled, so isBatteryOk stays current.
		if (!enabled)
			return;
		
		// Reset low alert if level increased back above range
		if (batteryLevel > highLevel + 2)
			lowAlertSent = false;
		// The hysteresis works like this: with lowLevel 10, highAlertSent clears only above 12, so
		// a level moving between 10 and 11 does not alert again.
		if (batteryLevel > lowLevel + 2)
			highAlertSent = false;
		
		// Alert if about to die
		boolean pendingAlert = false;
		// The critical case is tested first, so one broadcast sends at most one batteryLow
		// message; it fires even when plugged in.
		if (!highAlertSent && batteryLevel <= lowLevel) {
			handler.sendMessage(handler.obtainMessage(ViewIds.batteryLow, (int)batteryLevel, 0));			
			highAlertSent = true;
			pendingAlert = true;
		}
		// Don't care about getting low when charging
		else if (!plugged && !highAlertSent && !lowAlertSent && batteryLevel <= highLevel) {
			handler.sendMessage(handler.obtainMessage(ViewIds.batteryLow, (int)batteryLevel, 0));			
			lowAlertSent = true;
			pendingAlert = true;
		}

		// Alert if too hot
		if (temperature < warmTemp-2)
			warmAlertSent = false;
		// Hot and warm flags clear two degrees below their thresholds: hotAlertSent below 55, and
		// warmAlertSent below 53.
		if (temperature < hotTemp-2)
			hotAlertSent = false;
		// Hot outranks warm in the same broadcast, and after a hot alert the warm one stays off
		// until hotAlertSent clears.
		if (!hotAlertSent && temperature >= hotTemp) {
			handler.sendMessage(handler.obtainMessage(ViewIds.batteryHot, (int)temperature, 0));
			hotAlertSent = true;
			pendingAlert = true;
		}
		else if (!hotAlertSent && !warmAlertSent && temperature >= warmTemp) {
			handler.sendMessage(handler.obtainMessage(ViewIds.batteryWarm, (int)temperature, 0));
			warmAlertSent = true;
			pendingAlert = true;
		}
		
		// Send info to statistics collection
		long now = System.nanoTime()/1000000;
		// Reports to Statistics every 60 s at most, unless an alert fired on this broadcast.
		if (pendingAlert || (now - lastReportTime) > intervalMs) {
			Statistics stats = Statistics.getCurrent();
			if (stats  != null)
				stats.addBatteryInfo(batteryLevel, temperature, plugged);
			lastReportTime = now;
		}
	}
}
