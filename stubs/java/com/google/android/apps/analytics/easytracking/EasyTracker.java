// Stand-in for Google Analytics EasyTracker. Long names of the calls that class a also has.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends a {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		a(context);
	}

	public void trackActivityStart(Activity activity) {
		a(activity);
	}

	public void trackActivityRetainNonConfigurationInstance() {
		b();
	}
}
