// Stand-in for the Facebook SDK async request runner. Without a session it sends nothing, and its
// listener has no error callback, so the listener is never called.
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

public class AsyncFacebookRunner {

	public AsyncFacebookRunner(Facebook session) {
	}

	/**
	 * Ignores its arguments; the SDK runs the request on a new thread.
	 */
	public void request(Bundle parameters, String httpMethod, RequestListener listener, Object state) {
		Log.d("Facebook", "request not sent: not signed in");
	}

	/** The request listener. */
	public interface RequestListener {

		void onComplete(String response, Object state);
	}
}
