/*
 * Activity that opens a URL from string resources and closes right away. The first time it opens
 * the review URL and records app_rated. Later it opens the app page URL and records app_liked.
 * Each time it logs a matching tracking event.
 */
package com.norderia.torvoDor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;

public class RateActivity extends TrackedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean rated = preferences.getBoolean("app_rated", false);
		
		// The URL and the flag written below both follow from the app_rated value read just above.
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(this.getString(rated ? StringIds.APP_PAGE_URL : StringIds.APP_REVIEW_URL)));
		
		startActivity(rateIntent);
		
		// commit writes synchronously, so the flag is stored before the activity finishes.
		preferences.edit().putBoolean(rated ? "app_liked" : "app_rated", true).commit();
		TrackingLabels.trackEvent(TrackingLabels.notificationName, 
				rated ? TrackingLabels.likedName : TrackingLabels.ratedName, "");
		
		// Finishes right after handing off the intent, on every resume.
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		com.flurry.android.FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
	}
}
