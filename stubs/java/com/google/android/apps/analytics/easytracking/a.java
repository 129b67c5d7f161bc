// Stand-in for Google Analytics EasyTracker's tracker (obfuscated name "a"). Logs the calls, sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class a {

	/** The tracker; the same object as EasyTracker.getTracker(). */
	public static a a() {
		return EasyTracker.getTracker();
	}

	/** setContext */
	public void a(Context context) {
		log("setContext");
	}

	/** trackActivityStart */
	public void a(Activity activity) {
		log("start " + activity);
	}

	/** trackActivityRetainNonConfigurationInstance */
	public void b() {
		log("retain");
	}

	/** trackActivityStop */
	public void c() {
		log("stop");
	}

	/** trackEvent */
	public void a(String category, String action, String label, int value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/** Install referral calls (PostInstallReceiver): start session, referrer, dispatch, stop session. */
	public void e() {
		log("session start");
	}

	public void a(String referrer) {
		log("referrer " + referrer);
	}

	public void d() {
		log("dispatch");
	}

	public void f() {
		log("session stop");
	}

	static void log(String text) {
		Log.d("EasyTracker", text);
	}
}
