/*
 * Zooms the map to fit the car and the user's location, then pans to the user's position if the
 * location overlay has a fix; with no fix, only the zoom happens.
 */
package com.norderia.torvoDor.carlocator;

import com.google.android.maps.GeoPoint;

/**
 * Center the map on the current location
 */

final class CenterOnLocationTask implements Runnable {
    final CarLocatorActivity activity;

    CenterOnLocationTask(CarLocatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CarLocatorActivity.zoomToCarAndLocation(activity);
        GeoPoint location = activity.locationOverlay.getMyLocation();
        if (location != null)
            activity.mapView.getController().animateTo(location);
    }
}
