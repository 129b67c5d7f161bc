// Stand-in for the Facebook SDK session (obfuscated name "e"). It never signs in: the session is
// never valid and authorize answers the listener as cancelled.
package com.a.a;

import android.app.Activity;
import android.content.Intent;

public class e {

	private String accessToken;
	private long accessExpires;

	public e(String appId) {
	}

	/** isSessionValid */
	public boolean a() {
		return false;
	}

	/** authorize: answered at once as cancelled. */
	public void a(Activity activity, String[] permissions, g listener) {
		listener.a();
	}

	/** authorizeCallback, for the activity result; no sign-in is ever pending. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	/** setAccessToken */
	public void a(String token) {
		accessToken = token;
	}

	/** setAccessExpires */
	public void a(long expires) {
		accessExpires = expires;
	}

	/** getAccessToken */
	public String b() {
		return accessToken;
	}

	/** getAccessExpires */
	public long c() {
		return accessExpires;
	}
}
