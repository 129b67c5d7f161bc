/*
 * Reacts only to the end of the panel's slide-out animation by switching the panel's toggle button
 * to the closed image; start and repeat do nothing, so the image changes only once the slide has
 * finished.
 */
package com.norderia.torvoDor.carlocator;

import android.view.animation.Animation;

import com.norderia.torvoDor.DrawableIds;

/**
 * When the panel has slid out, puts its toggle back to the closed image.
 */
final class SlideOutAnimationListener
  implements Animation.AnimationListener
{
  final CarLocatorPanel panel;

  SlideOutAnimationListener(CarLocatorPanel panel)
  {
    this.panel = panel;
  }

  @Override
  public final void onAnimationStart(Animation animation)
  {
  }

  @Override
  public final void onAnimationRepeat(Animation animation)
  {
  }

  @Override
  public final void onAnimationEnd(Animation animation)
  {
    panel.toggleButton.setImageResource(DrawableIds.panel_toggle_closed);
  }
}
