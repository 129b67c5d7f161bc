package com.norderia.torvoDor.carlocator;

/**
 * Callbacks DialogHandler uses to report choices, the meter and note dialogs closing, and saving
 * without a location.
 */
public interface ParkingActionListener
{
  public void onParkingChoice(boolean accepted);

  public void onMeterDialogClosed();

  public void onNoteDialogClosed();

  public void onSaveWithoutLocation();
}
