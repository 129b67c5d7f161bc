// Stand-in for Google Maps v1 MapView: a plain view with a flat background and its overlays'
// markers, placed by a linear projection around the centre. No map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	/**
	 * No API key is read from the attributes; the Maps view requires one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Child views are never laid out here; the Maps view positions them by their LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this);
		}
	}

	/** Screen position of a point: 256 pixels span the world's longitudes at zoom 0. */
	Point toPixels(GeoPoint point) {
		double scale = pixelsPerDegree(zoom) / 1E6;
		double x = getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) * scale;
		double y = getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) * scale * latitudeStretch();
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	double pixelsPerDegree(int zoomLevel) {
		return 256.0 * (1 << zoomLevel) / 360.0;
	}

	/** Latitude degrees are drawn longer than longitude degrees away from the equator. */
	double latitudeStretch() {
		double cos = Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
		return 1.0 / Math.max(cos, 0.01);
	}
}
