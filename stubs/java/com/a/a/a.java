// Stand-in for the Facebook SDK async request runner (obfuscated name "a"). Without a session it
// sends nothing; c has no error callback, so the listener is never called.
package com.a.a;

import android.os.Bundle;
import android.util.Log;

public class a {

	public a(e session) {
	}

	/** request(parameters, httpMethod, listener, state) */
	public void a(Bundle parameters, String httpMethod, c listener, Object state) {
		Log.d("Facebook", "request not sent: not signed in");
	}
}
