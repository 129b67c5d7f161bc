package com.norderia.torvoDor.carlocator;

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
    // 0 is View.VISIBLE; this shows the map once centering has run.
    task.activity.mapView.setVisibility(0);
  }
}
