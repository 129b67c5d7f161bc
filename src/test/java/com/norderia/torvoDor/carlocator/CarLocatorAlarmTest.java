/*
 * Checks the parking-meter alarm. parkedMinutesAgo builds a ParkingData and hands it to
 * AlarmTimeDialog.setSystemAlarm, which schedules it with the AlarmManager. The tests then fire or
 * inspect that alarm through Robolectric's shadow. Firing it must lead, once the main looper
 * idles, to a notification that tells how long the car has been parked. A later call must replace
 * or cancel the alarm that is already scheduled.
 */
package com.norderia.torvoDor.carlocator;

import static com.norderia.torvoDor.carlocator.ParkingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class CarLocatorAlarmTest {
	/**
	 * Milliseconds in one minute.
	 */
	private static final long MINUTE = 60000;

	/**
	 * Returns a parking saved the given number of minutes ago whose meter ends one minute from
	 * now, so the alarm lies in the future and gets scheduled; 125, for example, puts savedTime
	 * 7,500,000 ms back.
	 */
	private ParkingData parkedMinutesAgo(long minutes) {
		ParkingData parking = new ParkingData();
		parking.savedTime = System.currentTimeMillis() - minutes * MINUTE;
		parking.expiryTime = System.currentTimeMillis() + MINUTE;
		AlarmTimeDialog.setSystemAlarm(app(), parking);
		return parking;
	}

	@Test public void meterAlarmNotifiesHowLongTheCarIsParked() {
		parkedMinutesAgo(125);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Runs the work that the fired alarm posted to the main looper, which is where the
		// notification gets built.
		idle(0);

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(ViewIds.carLocatorNotification);
		assertEquals(app().getString(StringIds.carLocatorNotificationTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// 125 minutes is 2 hours and 5 minutes, hence "2h 5m".
		assertEquals(app().getString(StringIds.carLocatorParkedFor) + " 2h 5m", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
		assertEquals(CarLocatorActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test public void aNewParkingReplacesThePendingAlarmAndItsParkedTime() {
		parkedMinutesAgo(300);
		ParkingData newer = parkedMinutesAgo(10);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// One alarm is still left after two calls, so the second call replaced the first instead
		// of adding another.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(newer.savedTime, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("ParkingTime", 0));

		// An expiry of zero makes setSystemAlarm drop the pending alarm rather than schedule one.
		newer.expiryTime = 0;
		AlarmTimeDialog.setSystemAlarm(app(), newer);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
