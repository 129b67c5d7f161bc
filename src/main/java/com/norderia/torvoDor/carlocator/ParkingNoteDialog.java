/*
 * Dialog for entering the parking note. showParkingData puts the current note in the input, and
 * the save button copies the text into that same ParkingData object. With validate set, the record
 * is also written to storage at once; on failure the old note is restored and an error toast is
 * shown. Every call to onClick ends in dismiss, whether the save worked or not.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.ImageButtonController;

public final class ParkingNoteDialog extends Dialog implements View.OnClickListener
{
  private EditText noteInput;
  private ParkingData parkingData;
  /**
   * When false, saving changes the note only in memory and never shows an error.
   */
  private boolean validate;

  public ParkingNoteDialog(Context context, boolean showUpdateText, boolean validate)
  {
    super(context, StyleIds.dialogWindow);
    setContentView(LayoutIds.noteDialog);
    this.validate = validate;
    noteInput = (EditText)findViewById(ViewIds.note_dialog_input);
    new ImageButtonController(this, this, ViewIds.note_dialog_save_button, DrawableIds.positiveButton, DrawableIds.positiveButtonPressed);
    new ImageButtonController(this, this, ViewIds.note_dialog_cancel_button, DrawableIds.neutralButton, DrawableIds.neutralButtonPressed);
    ((TextView)findViewById(ViewIds.note_dialog_title)).setText(showUpdateText ? StringIds.editNoteTitle : StringIds.addNoteTitle);
    FontApplier fontApplier = new FontApplier(this);
    fontApplier.applyFont(ViewIds.note_dialog_title, true);
    fontApplier.applyFont(ViewIds.note_dialog_save_label, false);
    fontApplier.applyFont(ViewIds.note_dialog_cancel_label, false);
    ViewScaler viewScaler = new ViewScaler(this);
    viewScaler.scaleImageView(ViewIds.note_dialog_background);
    viewScaler.scaleImageView(ViewIds.note_dialog_panel);
    viewScaler.scaleImageView(ViewIds.note_dialog_save_button);
    viewScaler.scaleImageView(ViewIds.note_dialog_cancel_button);
    viewScaler.scaleMargins(ViewIds.note_dialog_content);
    viewScaler.scaleMargins(ViewIds.note_dialog_panel);
    viewScaler.scaleTextSize(ViewIds.note_dialog_title);
    viewScaler.scaleTextSize(ViewIds.note_dialog_save_label);
    viewScaler.scaleTextSize(ViewIds.note_dialog_cancel_label);
  }

  @Override
  protected final void onStart()
  {
    super.onStart();
    // The keyboard opens with the dialog.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  /**
   * Keeps a reference, not a copy, so a save changes the caller's object. It must run before save
   * is tapped, or the save only shows an error toast.
   */
  public final void showParkingData(ParkingData parkingData)
  {
    this.parkingData = parkingData;
    noteInput.setText(parkingData.note);
  }

  @Override
  public final void onClick(View v)
  {
    // Any other view, such as cancel, goes straight to dismiss and leaves the note unchanged.
    if (v.getId() == ViewIds.note_dialog_save_button)
    {
      if (parkingData == null)
      {
        Toast.makeText(getContext(), StringIds.saveParkingError, Toast.LENGTH_SHORT).show();
      }
      else
      {
        // The old note is kept so a failed write can be undone in memory.
        String strOld = parkingData.note;
        parkingData.note = noteInput.getText().toString();
        if ((validate) && (parkingData.saveParking() != ParkingSaveStatus.AllOK))
        {
          parkingData.note = strOld;
          Toast.makeText(getContext(), StringIds.saveParkingError, Toast.LENGTH_SHORT).show();
        }
      }
    }
    dismiss();
  }
}
