// Stand-in for Google Maps v1 MapController: keeps the centre and zoom of its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoom) {
		// The cap is fixed at 21 here; the Maps view's maximum varies with the area shown.
		mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoom));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		if (point == null) return;
		mapView.center = point;
		mapView.invalidate();
	}

	/** No animation: the map moves at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Picks the closest zoom at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) return;
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && (mapView.pixelsPerDegree(zoom) * lonSpanE6 / 1E6 > mapView.getWidth()
				|| mapView.pixelsPerDegree(zoom) * mapView.latitudeStretch() * latSpanE6 / 1E6 > mapView.getHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
