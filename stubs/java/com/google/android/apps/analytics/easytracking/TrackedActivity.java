// Stand-in for Google Analytics EasyTracker's TrackedActivity: reports start/stop to the tracker.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

/**
 * Unlike the library's, it reports no retained non-configuration instance.
 */
public class TrackedActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
	}
}
