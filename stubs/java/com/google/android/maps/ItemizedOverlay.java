// Stand-in for Google Maps v1 ItemizedOverlay: draws one marker per item at its position.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable marker;
	private final List<Item> items = new ArrayList<Item>();

	protected ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Sets the bounds so that the bottom centre of the drawable is at the item's position. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		// Every item gets the default marker, with no shadow pass or tap handling, unlike the Maps
		// overlay.
		if (marker == null) return;
		for (Item item : items) {
			if (item == null || item.point == null) continue;
			Point p = mapView.toPixels(item.point);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
