package com.norderia.torvoDor.service;

import android.content.SharedPreferences;
import android.os.Bundle;

final class FacebookLoginListener implements com.a.a.g {

	private final FacebookSharer owner;
	
	FacebookLoginListener(FacebookSharer owner) {
		this.owner = owner;
	}
	
	/**
	 * Success saves the token and expiry under the keys the FacebookSharer constructor reads.
	 * Every other outcome turns sharing off.
	 */
	public void a(Bundle values) {
		final SharedPreferences.Editor editor = owner.prefs.edit();
	    editor.putString("access_token", owner.facebook.b());
	    editor.putLong("access_expires", owner.facebook.c());
	    editor.commit();
	    owner.updateShareState(true);
	}

	public void a(com.a.a.h error) {
		owner.updateShareState(false);
	}

	public void a(com.a.a.d error) {
		owner.updateShareState(false);
	}

	public void a() {
		owner.updateShareState(false);
	}
}
