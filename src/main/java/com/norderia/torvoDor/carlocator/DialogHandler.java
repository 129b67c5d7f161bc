package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;

/**
 * Builds the car-locator dialogs by id and routes their results to the listener. Callers pass
 * changedFlags so they can see when another activity was launched; it may be null.
 */
public final class DialogHandler implements DialogInterface.OnDismissListener, ChoiceListener
{
  private ParkingActionListener listener;
  private Context context;
  private boolean validate;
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
    // Alarm and note dialogs each serve two ids. The second id (hI or dN) sets the constructor's
    // first boolean flag.
    if (id == ViewIds.bf || id == ViewIds.hI)
    {
      AlarmTimeDialog alarmTimeDialog = new AlarmTimeDialog(context, id == ViewIds.hI, validate);
      alarmTimeDialog.setOnDismissListener(this);
      return alarmTimeDialog;
    }
    else if (id == ViewIds.el || id == ViewIds.dN)
    {
      ParkingNoteDialog parkingNoteDialog = new ParkingNoteDialog(context, id == ViewIds.dN, validate);
      parkingNoteDialog.setOnDismissListener(this);
      return parkingNoteDialog;
    }
    else
    {
      ChoiceDialog choiceDialog = new ChoiceDialog(context);
      // Any id that no branch below matches gets this message text.
      int textId = StringIds.j;
      if (id == ViewIds.fI)
      {
        textId = StringIds.i;
      }
      else if (id == ViewIds.bD)
      {
        textId = StringIds.bg;
      }
      else if (id == ViewIds.dA)
      {
        textId = StringIds.aV;
      }
      else if (id == ViewIds.by)
      {
        textId = StringIds.bc;
      }
      else if (id == ViewIds.x)
      {
        textId = StringIds.N;
      }
      else if (id == ViewIds.bL)
      {
        // The value given to setValue is also the key that onChoice dispatches on, so each choice
        // dialog needs a distinct value.
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setValue(StringIds.ax);
        return choiceDialog;
      }
      else if (id == ViewIds.hc)
      {
        choiceDialog.setOptions(this, StringIds.bk, StringIds.bu);
        choiceDialog.setValue(StringIds.n);
        // Only the hc, P and dy dialogs report dismissal, and onDismiss reports it as
        // onParkingChoice(false).
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      else if (id == ViewIds.bp)
      {
        choiceDialog.setOptions(this, StringIds.L, StringIds.bu);
        choiceDialog.setValue(StringIds.aI);
        return choiceDialog;
      }
      else if (id == ViewIds.bd)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setButtonTexts(StringIds.aj, StringIds.I);
        choiceDialog.setValue(StringIds.aW);
        return choiceDialog;
      }
      else if (id == ViewIds.P)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setFooterText(StringIds.c);
        choiceDialog.setValue(StringIds.f);
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      else if (id == ViewIds.dy)
      {
        choiceDialog.setOptions(this, StringIds.yes, StringIds.no);
        choiceDialog.setFooterText(StringIds.c);
        choiceDialog.setValue(StringIds.T);
        choiceDialog.setOnDismissListener(this);
        return choiceDialog;
      }
      // Plain message dialog with a single button
      choiceDialog.setOptions(null, StringIds.G, 0);
      choiceDialog.setValue(textId);
      return choiceDialog;
    }
  }

  protected final void bindDialog(int id, Dialog dialog, ParkingData parkingData)
  {
    if (id == ViewIds.bf || id == ViewIds.hI)
    {
      ((AlarmTimeDialog) dialog).setAlarmInfo(context, parkingData);
    }
    else if (id == ViewIds.el || id == ViewIds.dN)
    {
      ((ParkingNoteDialog) dialog).showParkingData(parkingData);
    }
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    if (dialog instanceof AlarmTimeDialog)
    {
      listener.onDialogClosed();
    }
    else if (dialog instanceof ParkingNoteDialog)
    {
      listener.onPanelDismissed();
    }
    else if (dialog instanceof ChoiceDialog)
    {
      listener.onParkingChoice(false);
    }
  }

  @Override
  public final void onChoice(ChoiceDialog dialog, boolean which)
  {
    // Dispatch is by the text id stored in the dialog, not by dialog id. Values with no branch
    // here are ignored.
    int textId = dialog.getValue();
    if (textId == StringIds.ax)
    {
      if (which)
        listener.onHideRequested();
    }
    else if (textId == StringIds.n)
    {
      listener.onParkingChoice(which);
    }
    else if (textId == StringIds.aI)
    {
      if (which)
      {
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, "");
        com.flurry.android.e.a(TrackingLabels.getCreditsTagName);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(context, GetCreditsActivity.class.getName());
        context.startActivity(intent);
        // Element 0 tells the caller that another activity was started.
        if (changedFlags != null)
          changedFlags[0] = true;
      }
      else
      {
        listener.onParkingChoice(false);
      }
    }
    else if (textId == StringIds.aW)
    {
      if (which)
        listener.onParkingChoice(true);
    }
    else if (textId == StringIds.f)
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      // The prompt flag is cleared whatever the answer, so the question is asked once. Only a
      // "yes" also stores the save_parking choice.
      editor.putBoolean("ask_autosave_parking", false);
      if (which)
        editor.putString("save_parking", context.getString(StringIds.saveParkingAlways));
      editor.commit();
      listener.onParkingChoice(false);
    }
    else if (textId == StringIds.T)
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean("ask_dont_save_parking", false);
      // This is the inverse of the branch above: here a "no" answer stores the save_parking
      // choice.
      if (!which)
        editor.putString("save_parking", context.getString(StringIds.saveParkingOff));
      editor.commit();
      listener.onParkingChoice(false);
    }
  }
}
