/*
 * Receives the outcome of the authorization started by FacebookSharer.login. On success it saves
 * the session token and expiry under the keys the sharer's constructor reads back, then turns
 * sharing on; an error or a cancel turns sharing off.
 */
package com.norderia.torvoDor.service;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

final class FacebookLoginListener implements Facebook.DialogListener {

	private final FacebookSharer owner;
	
	FacebookLoginListener(FacebookSharer owner) {
		this.owner = owner;
	}
	
	public void onComplete(Bundle values) {
		final SharedPreferences.Editor editor = owner.prefs.edit();
	    editor.putString("access_token", owner.facebook.getAccessToken());
	    editor.putLong("access_expires", owner.facebook.getAccessExpires());
	    editor.commit();
	    owner.updateShareState(true);
	}

	public void onFacebookError(FacebookError error) {
		owner.updateShareState(false);
	}

	public void onError(DialogError error) {
		owner.updateShareState(false);
	}

	public void onCancel() {
		owner.updateShareState(false);
	}
}
