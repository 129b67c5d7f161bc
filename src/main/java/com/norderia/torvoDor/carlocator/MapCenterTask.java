/*
 * Centers the activity's map on the overlay's current location, then posts MapRevealTask to the
 * map view to show it.
 */
package com.norderia.torvoDor.carlocator;

final class MapCenterTask
  implements Runnable
{
  final SaveParkingActivity activity;

  MapCenterTask(SaveParkingActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.mapView.getController().setCenter(activity.locationOverlay.getMyLocation());
    activity.mapView.post(new MapRevealTask(this));
  }
}
