package com.norderia.torvoDor.carlocator;

import android.view.View;

final class MapRevealTask
  implements Runnable
{
  final MapCenterTask task;

  MapRevealTask(MapCenterTask m)
  {
    task = m;
  }

  @Override
  public final void run()
  {
    // Shows the map once centering has run.
    task.activity.mapView.setVisibility(View.VISIBLE);
  }
}
