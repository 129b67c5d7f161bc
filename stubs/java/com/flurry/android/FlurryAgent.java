// Stand-in for the Flurry analytics agent. Logs the calls, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	/**
	 * The key is ignored; Flurry's agent starts a session with it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d("Flurry", "session start " + context);
	}

	public static void onEndSession(Context context) {
		Log.d("Flurry", "session end " + context);
	}

	public static void logEvent(String event) {
		Log.d("Flurry", "event " + event);
	}

	public static void onEvent(String event) {
		logEvent(event);
	}

	public static void onPageView() {
		Log.d("Flurry", "page view");
	}

	public static void setUserId(String userId) {
		Log.d("Flurry", "user " + userId);
	}
}
