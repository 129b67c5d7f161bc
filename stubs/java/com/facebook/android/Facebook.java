// Stand-in for the Facebook SDK session. It never signs in: the session is never valid and
// authorize answers the listener as cancelled.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	private String accessToken;
	private long accessExpires;

	/**
	 * The app id is dropped and a null one is accepted, unlike the SDK, whose constructor throws
	 * on a null id.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return false;
	}

	/** Answered at once as cancelled. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	/** For the activity result; no sign-in is ever pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long expires) {
		accessExpires = expires;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** The sign-in listener. */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError error);

		void onError(DialogError error);

		void onCancel();
	}
}
