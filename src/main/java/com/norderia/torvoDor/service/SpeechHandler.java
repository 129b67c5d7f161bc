/*
 * Runs NotificationsReader's text-to-speech calls on this handler's looper, chosen by
 * message.what: 1 speaks the String in obj and logs a tracking event, 2 stops speech, 3 creates a
 * new engine, 4 shuts the engine down. The handler binds to the looper of the thread that
 * constructs it.
 */
package com.norderia.torvoDor.service;

import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.norderia.torvoDor.TrackingLabels;

final class SpeechHandler extends Handler {
	
	private final NotificationsReader owner;
	
	SpeechHandler(NotificationsReader owner) {
		super();
		this.owner = owner;
	}
	
	public void handleMessage(Message message) {
		switch(message.what) {
		case 1:
			String toSpeak = (String)message.obj;
			owner.tts.speak(toSpeak, 2, null);
			TrackingLabels.trackEvent(TrackingLabels.narratorTagName, TrackingLabels.narratedName, "");
			break;
			
		case 2:
			owner.tts.stop();
			break;
			
		case 3:
			owner.tts = new TextToSpeech(owner.serviceContext, null);
			break;
			
		case 4:
			owner.tts.shutdown();
			break;
		}
	}
}
