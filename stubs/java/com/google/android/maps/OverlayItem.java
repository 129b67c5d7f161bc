// Stand-in for Google Maps v1 OverlayItem: a marked position.
package com.google.android.maps;

public class OverlayItem {

	final GeoPoint point;

	/**
	 * Drops title and snippet, which the Maps item keeps.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}
}
