// Stand-in for the Facebook SDK request listener (obfuscated name "c").
package com.a.a;

public interface c {

	/** onComplete(response, state) */
	void a(String response, Object state);
}
