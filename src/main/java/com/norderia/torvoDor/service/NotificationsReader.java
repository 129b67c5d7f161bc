/*
 * An accessibility service that runs only while DetectorService reports both running and
 * detecting. It collects each notification event's text, or its content description when there is
 * no text, and posts it as a what=1 message to a SpeechHandler. Connecting and unbinding send
 * what=3 and what=4, each guarded by connected so it is sent once per connection. Interrupts send
 * what=2.
 */
package com.norderia.torvoDor.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class NotificationsReader extends AccessibilityService {
	private final StringBuilder textBuffer = new StringBuilder();
	private boolean connected;
	TextToSpeech tts;
	Handler messageHandler = new SpeechHandler(this);
	Context serviceContext;
	
	@Override
	protected void onServiceConnected() {
		if (!connected) {
			serviceContext = this;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the flag is stored before the handler sees the
			// connect message.
			prefs.edit().putBoolean("used_narrator", true).commit();
			messageHandler.sendEmptyMessage(3);
			
			connected = true;
	        // Subscribes only to notification state changes with spoken feedback, spacing
	        // same-type events at least 80 ms apart.
	        AccessibilityServiceInfo info = new AccessibilityServiceInfo();        
	        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
	        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
	        info.notificationTimeout = 80;
            setServiceInfo(info);		
		}		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if (connected) {
			messageHandler.sendEmptyMessage(4);
			connected = false;
		}
		// Returning false means onRebind is not called for later binds.
		return false;		
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (!DetectorService.serviceRunning || !DetectorService.detecting)
			return;
		// The buffer is reused across events, so it is emptied first.
		textBuffer.delete(0, textBuffer.length());
		List<CharSequence> eventText = event.getText();
		if (!eventText.isEmpty()) {
			// Each text part is followed by a space, so ["Mail", "Hi"] becomes "Mail Hi ".
			for (CharSequence subText : eventText) {
				textBuffer.append(subText);
				textBuffer.append(" ");
			}			
		}
		else {
			CharSequence contentDescription = event.getContentDescription();
			if (contentDescription != null)
				textBuffer.append(contentDescription);
		}
		String message = textBuffer.toString();
		// Events with neither text nor a description produce no message.
		if (!message.equals("")) {
			Message msg = messageHandler.obtainMessage(1, message);
			msg.sendToTarget();
		}
	}

	@Override
	public void onInterrupt() {
		messageHandler.sendEmptyMessage(2);
	}
}
