/*
 * Checks AlertActivity, the full-screen alert that shows one image per alert type and closes
 * itself after a quiet spell. The alert type is a static field read when the activity builds or
 * updates its views. instance points at the running alert so it can be updated in place. The tests
 * run in a fixed 800x480 landscape configuration.
 */
package com.norderia.torvoDor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.norderia.torvoDor.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AlertActivityTest {
	/**
	 * Ordered so that index i is the image of the AlertType with ordinal i; the first test relies
	 * on this.
	 */
	private static final int[] IMAGES = { ViewIds.redCrashAlertImage, ViewIds.yellowCrashAlertImage,
			ViewIds.ldwRightAlertImage, ViewIds.ldwLeftAlertImage };

	/**
	 * Advances the main looper's clock, running delayed tasks such as the close timer.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsOnlyTheImageOfTheAlertType() {
		for (AlertType type : AlertType.values()) {
			AlertActivity.alertType = type;
			AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
			for (int i = 0; i < IMAGES.length; i++) {
				assertEquals(type + " image " + i, i == type.ordinal() ? View.VISIBLE : View.GONE,
						alert.findViewById(IMAGES[i]).getVisibility());
			}
		}
	}

	@Test
	public void closesHalfASecondAfterTheLastUpdate() {
		AlertActivity.alertType = AlertType.RedCrashAlert;
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
		idle(400);
		// The service updates the running alert, here to the yellow one.
		AlertActivity.alertType = AlertType.YellowCrashAlert;
		AlertActivity.instance.updateAlertViews();
		assertEquals(View.VISIBLE, alert.findViewById(ViewIds.yellowCrashAlertImage).getVisibility());
		assertEquals(View.GONE, alert.findViewById(ViewIds.redCrashAlertImage).getVisibility());
		// The red alert is shown at 0 ms and updated at 400 ms, so the clock now reads 800 ms. The
		// alert is not yet finishing because the close timer restarted at the update; another 100
		// ms reaches 500 ms after it.
		idle(400);
		assertFalse(alert.isFinishing());
		idle(100);
		assertTrue(alert.isFinishing());
		assertNull(AlertActivity.instance);
	}
}
