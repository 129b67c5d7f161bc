/*
 * Holds one Facebook session for the process, restored from the default shared preferences, and
 * uses it to post PNG snapshots with a caption. login keeps the share preference and indicator
 * view, then starts authorization only when the session is not valid. FacebookLoginListener
 * reports back through updateShareState, and the host activity must pass its results to
 * onActivityResult for authorization to finish. uploadSnapshot posts asynchronously, and
 * PhotoUploadListener records the resulting image URL.
 */
package com.norderia.torvoDor.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.data.SnapshotInfo;
import com.norderia.torvoDor.data.Statistics;

import java.util.Calendar;
import java.util.Date;

public final class FacebookSharer {

	/**
	 * Built by the first getInstance call, so the context given then supplies the preferences and
	 * URL and later contexts are ignored.
	 */
	private static FacebookSharer instance;
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	SharedPreferences prefs;
	private CheckBoxPreference sharePreference;
	private String shareUrl;
	private View shareView;
	
	private FacebookSharer(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		shareUrl = context.getString(StringIds.tripOverviewUrl);
		final String accessToken = prefs.getString("access_token", null);
	    if(accessToken != null) {
	    	facebook.setAccessToken(accessToken);
	    }
	    // A stored zero means no expiry was saved, so the session keeps its default.
	    final long expiresInMs = prefs.getLong("access_expires", 0);
	    if(expiresInMs != 0) {
	    	facebook.setAccessExpires(expiresInMs);
	    }
	}
	
	public static FacebookSharer getInstance(Context context) {
		if (instance == null) instance = new FacebookSharer(context);
		return instance;
	}
	
	/**
	 * The preference and indicator view are kept so that later login callbacks update them. Login
	 * is started only when the session is not valid.
	 */
	public void login(Activity activity, CheckBoxPreference sharePreference) {
		this.sharePreference = sharePreference;
		this.shareView = activity.findViewById(ViewIds.facebookShareIndicator);
		// The current session state is shown at once; the login listener overwrites it when
		// authorization ends.
		updateShareState(facebook.isSessionValid());
		if (facebook.isSessionValid() == false) {
			facebook.authorize(activity, new String[] { "publish_stream", "offline_access" }, new FacebookLoginListener(this));
		}
	}

	/**
	 * Writes to the checkbox when login supplied one, otherwise straight to the
	 * "share_on_facebook" preference; it also updates the current statistics and the indicator
	 * view when they exist.
	 */
	void updateShareState(boolean enabled) {
		if (sharePreference != null) {
			sharePreference.setChecked(enabled);
		} else {
			prefs.edit().putBoolean("share_on_facebook", enabled).commit();
		}
		final Statistics current = Statistics.getCurrent();
		if (current != null) {
			current.facebookShare = enabled;
		}
		if (shareView != null) {
			shareView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
		
	}
	
	public boolean isLoggedIn() {
		return facebook.isSessionValid();
	}
	
	/**
	 * Returns true as soon as the request is queued, not when the upload succeeds, and false with
	 * no valid session.
	 */
	public boolean uploadSnapshot(final byte[] pngData, final SnapshotInfo info, boolean isNight) {
		boolean posted = false;
		if (facebook.isSessionValid()) {
			posted = true;
			Bundle params = new Bundle();
			params.putString("method", "photos.upload");
			params.putByteArray("picture", pngData);
			Calendar calendar = Calendar.getInstance();
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			// The 12-hour clock maps HOUR 0 to 12, so 13:05 gives "1:05PM" and 00:07 gives
			// "12:07AM".
			String caption = String.format("torvoDor snapshot taken at %d:%02d%s",
					calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
			Statistics stats = Statistics.getCurrent();
			if (stats != null) {
				// Location is added only when both city and country are non-empty, and the weather
				// is added only inside that case.
				if (!stats.city.equals("") && !stats.country.equals("")) {
					if (!stats.weather.equals("")) {
						caption += String.format(" on a %s %s", stats.weather.toLowerCase(), isNight ? "night" : "day");
					}
					caption += String.format(" around %s, %s", stats.city, stats.country);
				}
				if (stats.routePoints.size() > 0 && stats.getAlgorithmTime() > 0 && !prefs.getBoolean("dont_send_stats", false)) {
					// The key is startTime followed by the last six characters of userId, so
					// userId must be at least six characters long.
					caption += " - Check out my trip overview at " + shareUrl + "?key=" + stats.startTime + stats.userId.substring(stats.userId.length() - 6);
				}
			}
			params.putString("caption", caption);
			final AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
			// info travels as the request state and comes back to PhotoUploadListener.
			runner.request(params, "POST", new PhotoUploadListener(this), info);
		}
		return posted;
	}
}
