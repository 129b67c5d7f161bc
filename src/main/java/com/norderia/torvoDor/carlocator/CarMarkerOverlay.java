/*
 * Map overlay that always holds exactly one item, the parked car, drawn with the marker's bottom
 * centre on the item's point.
 */
package com.norderia.torvoDor.carlocator;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/**
 * Overlay with parked car marker
 */

public final class CarMarkerOverlay extends ItemizedOverlay {
    private OverlayItem item;

    public CarMarkerOverlay(Drawable defaultMarker, OverlayItem item) {
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));
        this.item = item;
        // populate() must run after item is assigned, because it calls size() and createItem() to
        // build the overlay's item list.
        populate();
    }

    @Override
    protected final OverlayItem createItem(int i) {
        return item;
    }

    @Override
    public final int size() {
        return 1;
    }
}
