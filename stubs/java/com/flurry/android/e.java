// Stand-in for Flurry's agent under its obfuscated name "e": the same calls as FlurryAgent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class e {

	/** Agent setup at application start; nothing to do. */
	public static void a() {
	}

	/** onStartSession */
	public static void a(Context context, String apiKey) {
		FlurryAgent.onStartSession(context, apiKey);
	}

	/** onEndSession */
	public static void a(Context context) {
		FlurryAgent.onEndSession(context);
	}

	/** logEvent */
	public static void a(String event) {
		FlurryAgent.logEvent(event);
	}

	/** setUserId */
	public static void b(String userId) {
		Log.d("Flurry", "user " + userId);
	}
}
