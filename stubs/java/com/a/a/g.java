// Stand-in for the Facebook SDK dialog/sign-in listener (obfuscated name "g").
package com.a.a;

import android.os.Bundle;

public interface g {

	/** onComplete */
	void a(Bundle values);

	/** onFacebookError */
	void a(h error);

	/** onError */
	void a(d error);

	/** onCancel */
	void a();
}
