/*
 * Checks that notification text is spoken only while DetectorService is both running and
 * detecting, and that an interrupt stops speech. The reader is created and connected, and the main
 * looper is idled after each event so queued speech runs. The spoken text is then read from the
 * TextToSpeech shadow.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Notifications read aloud while detecting. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsReaderTest {
	@After
	public void tearDown() {
		// Both flags are static and would otherwise carry into later tests.
		DetectorService.serviceRunning = DetectorService.detecting = false;
	}

	/**
	 * Builds a notification-state event whose text list holds the one given string.
	 */
	static AccessibilityEvent notificationEvent(String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.getText().add(text);
		return event;
	}

	@Test
	public void notificationsAreReadAloudOnlyWhileDetecting() {
		NotificationsReader reader = Robolectric.buildService(NotificationsReader.class).create().get();
		reader.onServiceConnected();
		ShadowLooper.idleMainLooper();
		TextToSpeech tts = reader.tts;
		reader.onAccessibilityEvent(notificationEvent("Not now"));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(tts).getLastSpokenText());

		DetectorService.serviceRunning = DetectorService.detecting = true;
		reader.onAccessibilityEvent(notificationEvent("Message from Anna"));
		ShadowLooper.idleMainLooper();
		// The expected string ends with a space, so the spoken text carries one after the event's
		// text.
		assertEquals("Message from Anna ", shadowOf(tts).getLastSpokenText());
		// The system interrupts the feedback: speech stops.
		reader.onInterrupt();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(tts).isStopped());
	}
}
