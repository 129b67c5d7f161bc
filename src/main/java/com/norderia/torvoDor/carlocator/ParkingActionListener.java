package com.norderia.torvoDor.carlocator;

/**
 * Callbacks DialogHandler uses to report choices, closes and hide requests.
 */
public abstract interface ParkingActionListener
{
  public abstract void onParkingChoice(boolean accepted);

  public abstract void onDialogClosed();

  public abstract void onPanelDismissed();

  public abstract void onHideRequested();
}
