/*
 * Builds the car locator's dialogs from a dialog id and turns what the user does in them into
 * ParkingActionListener calls. createDialog picks AlarmTimeDialog, ParkingNoteDialog or a
 * configured ChoiceDialog. bindDialog then fills the meter and note dialogs with a ParkingData; it
 * casts by id, so it needs a dialog built by createDialog for the same id. onChoice routes on the
 * question string id stored in the ChoiceDialog, and onDismiss routes on the dialog's class. Two
 * answers also write default shared preferences, and opening the credits screen sets slot 0 of the
 * caller's flags array.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;

public final class DialogHandler implements DialogInterface.OnDismissListener, ChoiceListener
{
  private ParkingActionListener listener;
  private Context context;
  /**
   * Passed unchanged to every meter and note dialog; ParkingNoteDialog writes the record to
   * storage on save only when it is true.
   */
  private boolean validate;
  /**
   * May be null; only index 0 is ever set.
   */
  private boolean[] changedFlags;

  public DialogHandler(ParkingActionListener listener, Context context, boolean validate, boolean[] changedFlags)
  {
    this.listener = listener;
    this.context = context;
    this.validate = validate;
    this.changedFlags = changedFlags;
  }

  public final Dialog createDialog(int id)
  {
    // Alarm and note dialogs each serve two ids. The edit id (dialog_edit_meter or
    // dialog_edit_note) sets the constructor's first boolean flag.
    if (id == ViewIds.dialog_set_meter || id == ViewIds.dialog_edit_meter)
    {
      AlarmTimeDialog alarmTimeDialog = new AlarmTimeDialog(context, id == ViewIds.dialog_edit_meter, validate);
      alarmTimeDialog.setOnDismissListener(this);
      return alarmTimeDialog;
    }
    else if (id == ViewIds.dialog_add_note || id == ViewIds.dialog_edit_note)
    {
      ParkingNoteDialog parkingNoteDialog = new ParkingNoteDialog(context, id == ViewIds.dialog_edit_note, validate);
      parkingNoteDialog.setOnDismissListener(this);
      return parkingNoteDialog;
    }
    else
    {
      ChoiceDialog choiceDialog = new ChoiceDialog(context);
      // Ids not matched below, including ones this class never names, fall through to a one-button
      // message showing the load-failed text.
      int textId = StringIds.loadFailedMessage;
      if (id == ViewIds.dialog_sd_not_mounted)
      {
        textId = StringIds.sdNotMountedMessage;
      }
      else if (id == ViewIds.dialog_data_corrupted)
      {
        textId = StringIds.dataCorruptedMessage;
      }
      else if (id == ViewIds.dialog_folder_creation_failed)
      {
        textId = StringIds.folderCreationFailedMessage;
      }
      else if (id == ViewIds.dialog_save_error)
      {
        textId = StringIds.saveFailedMessage;
      }
      else if (id == ViewIds.dialog_snapshot_error)
      {
        textId = StringIds.photoFailedMessage;
      }
      else if (id == ViewIds.dialog_no_location)
      {
        // No dismiss listener here, and in onChoice only a yes answer reaches the listener.
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setValue(StringIds.noLocationQuestion);
        return choiceDialog;
      }
      else if (id == ViewIds.dialog_arrived)
      {
        choiceDialog.setOptions(this, StringIds.startDrivingButton, StringIds.notNowButton);
        choiceDialog.setValue(StringIds.arrivedQuestion);
        // Only the arrived, autosave and don't-save dialogs report dismissal, and onDismiss
        // reports it as onParkingChoice(false).
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      else if (id == ViewIds.dialog_no_credits)
      {
        choiceDialog.setOptions(this, StringIds.getCreditsButton, StringIds.notNowButton);
        choiceDialog.setValue(StringIds.noCreditsQuestion);
        return choiceDialog;
      }
      else if (id == ViewIds.dialog_eula)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setButtonTexts(StringIds.openAppCaption, StringIds.notNowCaption);
        choiceDialog.setValue(StringIds.acceptTermsQuestion);
        return choiceDialog;
      }
      else if (id == ViewIds.dialog_ask_autosave)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setFooterText(StringIds.changeLaterFooter);
        choiceDialog.setValue(StringIds.autosaveQuestion);
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      else if (id == ViewIds.dialog_ask_dont_save)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setFooterText(StringIds.changeLaterFooter);
        choiceDialog.setValue(StringIds.keepAskingQuestion);
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      // Plain message dialog with a single button
      choiceDialog.setOptions(null, StringIds.okButton, 0);
      choiceDialog.setValue(textId);
      return choiceDialog;
    }
  }

  protected final void bindDialog(int id, Dialog dialog, ParkingData parkingData)
  {
    // A dialog not built by createDialog for the same id throws ClassCastException here; other ids
    // are left untouched.
    if (id == ViewIds.dialog_set_meter || id == ViewIds.dialog_edit_meter)
    {
      ((AlarmTimeDialog) dialog).setAlarmInfo(context, parkingData);
    }
    else if (id == ViewIds.dialog_add_note || id == ViewIds.dialog_edit_note)
    {
      ((ParkingNoteDialog) dialog).showParkingData(parkingData);
    }
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    // Any ChoiceDialog closing, whichever question it asked, reports a declined choice.
    if (dialog instanceof AlarmTimeDialog)
    {
      listener.onMeterDialogClosed();
    }
    else if (dialog instanceof ParkingNoteDialog)
    {
      listener.onNoteDialogClosed();
    }
    else if (dialog instanceof ChoiceDialog)
    {
      listener.onParkingChoice(false);
    }
  }

  @Override
  public final void onChoice(ChoiceDialog dialog, boolean which)
  {
    // The question text id set with setValue is the routing key, so each question id must belong
    // to exactly one dialog kind; unknown ids are ignored.
    int textId = dialog.getValue();
    if (textId == StringIds.noLocationQuestion)
    {
      // Answering no does nothing.
      if (which)
        listener.onSaveWithoutLocation();
    }
    else if (textId == StringIds.arrivedQuestion)
    {
      listener.onParkingChoice(which);
    }
    else if (textId == StringIds.noCreditsQuestion)
    {
      // Yes opens the credits screen directly and tells the listener nothing; no reports a
      // declined choice.
      if (which)
      {
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, "");
        FlurryAgent.logEvent(TrackingLabels.getCreditsTagName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(context, GetCreditsActivity.class.getName());
        context.startActivity(intent);
        if (changedFlags != null)
          changedFlags[0] = true;
      }
      else
      {
        listener.onParkingChoice(false);
      }
    }
    else if (textId == StringIds.acceptTermsQuestion)
    {
      // Declining the terms makes no listener call from here.
      if (which)
        listener.onParkingChoice(true);
    }
    else if (textId == StringIds.autosaveQuestion)
    {
      // Either answer stops the autosave question from being asked again. Only yes changes
      // save_parking, to the "always" string, and no leaves its current value.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean("ask_autosave_parking", false);
      if (which)
        editor.putString("save_parking", context.getString(StringIds.saveParkingAlways));
      // commit writes synchronously, so the preferences are stored before the listener runs; the
      // listener hears false for both answers.
      editor.commit();
      listener.onParkingChoice(false);
    }
    else if (textId == StringIds.keepAskingQuestion)
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean("ask_dont_save_parking", false);
      // Here the flag is cleared either way, and only no changes save_parking, to the "off"
      // string.
      if (!which)
        editor.putString("save_parking", context.getString(StringIds.saveParkingOff));
      editor.commit();
      listener.onParkingChoice(false);
    }
  }
}
