/*
 * Checks the notifications that ServiceNotifier posts for a started DetectorService. setUp creates
 * the service through DetectorServiceTest and runs one start command, which puts it in the
 * foreground under the service notification. Each test then calls the notifier and reads the
 * posted notification back by id from the NotificationManager shadow. Covered are the ongoing
 * state notification, leaving the foreground, the like and share prompts, and the car-locator
 * notice.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.carlocator.CarLocatorActivity;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.ui.DetectorClientActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's own notification (state icon), its prompts and the car-locator notification. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotifierTest {
	Application app;
	ServiceController<DetectorService> controller;
	ServiceNotifier notifier;

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		controller = DetectorServiceTest.create().startCommand(0, 1);
		notifier = controller.get().notifications;
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Returns the notification currently posted under the id, or null if there is none.
	 */
	Notification posted(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Reads the class of the activity a tap opens from the saved intent of the content
	 * PendingIntent. This needs an explicit component, so it is not used on the share prompt's
	 * chooser.
	 */
	static String target(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void theStateIconShowsEachDriveStateAndOpensTheDrivingScreen() {
		// Sized for four drive states; a fifth value would overflow the array.
		int[] levels = new int[4];
		for (DriveState state : DriveState.values()) {
			notifier.updateState(state);
			levels[state.ordinal()] = posted(ViewIds.serviceNotification).iconLevel;
		}
		// Each state sets the icon level to its ordinal, so one icon with four levels shows every
		// state.
		assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(levels));
		// Set last so the text and intent checks below see the No_GPS notification.
		notifier.updateState(DriveState.No_GPS);
		Notification n = posted(ViewIds.serviceNotification);
		assertEquals("torvoDor", shadowOf(n).getContentTitle());
		assertEquals("No GPS", shadowOf(n).getContentText());
		assertTrue(shadowOf(n).isOngoing());
		assertEquals(DrawableIds.statusIcon, n.getSmallIcon().getResId());
		assertEquals(DetectorClientActivity.class.getName(), target(n));

		// The active notification reuses the same id and replaces the state one; it is expected at
		// level 2 with its ticker text.
		notifier.showActiveNotification();
		n = posted(ViewIds.serviceNotification);
		assertEquals("Active", shadowOf(n).getContentText());
		assertEquals("Detection is running in the background", n.tickerText);
		assertEquals(2, n.iconLevel);
	}

	@Test
	public void cancellingTakesTheServiceOutOfTheForeground() {
		// The start command in setUp made the service notification the foreground one.
		assertEquals(ViewIds.serviceNotification, shadowOf(controller.get()).getLastForegroundNotificationId());
		notifier.cancelForeground();
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void thePromptsOpenRatingAndSharing() {
		// The second argument is the hour count shown in the title: 5 gives "You have driven 5
		// hours with the app".
		notifier.showActionNotification(NotificationAction.Like, 5);
		Notification n = posted(ViewIds.actionNotification);
		assertEquals("You have driven 5 hours with the app", shadowOf(n).getContentTitle());
		assertEquals("Do you like the app? Tap to tell your friends.", shadowOf(n).getContentText());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		notifier.showActionNotification(NotificationAction.Share, 10);
		// The share prompt opens a chooser whose wrapped intent carries the share text.
		Intent chooser = shadowOf(posted(ViewIds.actionNotification).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I drive with torvoDor"));
	}

	@Test
	public void theCarLocatorNotificationOpensTheCarLocatorAtTheDrivesEnd() {
		// Set before notifying, because notifyCarLocator is expected to copy the current drive's
		// endTime to CarLocatorActivity.lastPauseTime.
		Statistics.getCurrent().endTime = 123456789L;
		notifier.notifyCarLocator();
		Notification n = posted(ViewIds.carLocatorNotification);
		assertEquals("Parking place saved", shadowOf(n).getContentTitle());
		assertEquals(CarLocatorActivity.class.getName(), target(n));
		assertEquals(123456789L, CarLocatorActivity.lastPauseTime);
	}
}
