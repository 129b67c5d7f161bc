// Stand-in for Google Maps v1 MapActivity: the Activity base of screens holding a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
