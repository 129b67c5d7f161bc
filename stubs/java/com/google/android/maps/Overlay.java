// Stand-in for Google Maps v1 Overlay: something MapView draws over its background.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called by MapView on each draw. */
	protected void draw(Canvas canvas, MapView mapView) {
	}
}
