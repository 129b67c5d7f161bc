// Stand-in for Google Analytics EasyTracker. Logs the calls, sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Drops the context and reads no settings; the library loads its tracking parameters from the
	 * app's resources here.
	 */
	public void setContext(Context context) {
		log("setContext");
	}

	public void trackActivityStart(Activity activity) {
		log("start " + activity);
	}

	public void trackActivityRetainNonConfigurationInstance() {
		log("retain");
	}

	public void trackActivityStop(Activity activity) {
		log("stop " + activity);
	}

	public void trackEvent(String category, String action, String label, int value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** Install referral calls (PostInstallReceiver): start session, referrer, dispatch, stop session. */
	public void startNewSession() {
		log("session start");
	}

	public void setReferrer(String referrer) {
		log("referrer " + referrer);
	}

	public void dispatch() {
		log("dispatch");
	}

	public void stopSession() {
		log("session stop");
	}

	private static void log(String text) {
		Log.d("EasyTracker", text);
	}
}
