/*
 * Turns numbered messages into alert dialogs and acts on the user's answer. handleMessage maps
 * each message code to a text and three flags (rate link, exit on cancel, stop on dismiss), and
 * showMessage stores the exit flag and may stop DetectorService. It then either builds the dialog
 * in the attached client's context or puts the text and flags in DialogActivity's static fields
 * and starts that activity. showDialog picks buttons and listeners from the flags; onClick and
 * onCancel stop the service or switch alerts through the callback, then finish the dialog activity
 * if one was given.
 */
package com.norderia.torvoDor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.background.PermissionChecker;
import com.norderia.torvoDor.ui.DialogActivity;

public final class AlertHandler extends Handler implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	/**
	 * Assigned by the constructor, so getInstance returns null until an AlertHandler is built and
	 * the most recently built one after that.
	 */
	private static AlertHandler instance;
	private final Context context;
	private DetectorCallback callback;
	/**
	 * Set by each showDialog call and finished after any button press or cancel; null when the
	 * dialog was opened in the client's own context.
	 */
	private Activity activity;
	/**
	 * Kept from the last showMessage so the neutral button can tell whether it belongs to an exit
	 * dialog.
	 */
	private boolean exitOnCancel;
	
	public static AlertHandler getInstance() {
		return instance;
	}
	
	public AlertHandler(Context context) {
		instance = this;
		this.context = context;
	}
	
	public void setCallback(DetectorCallback callback) {
		this.callback = callback;	
	}
	
	public void clearCallback(){
		callback = null;
	}

	/**
	 * Each branch passes showRate, exitOnCancel and stopOnDismiss in that order; the battery
	 * alerts format arg1 into their text.
	 */
	@Override public void handleMessage(Message msg){
		if (msg.what == ViewIds.errorWithoutCode) {
			showMessage(context.getString(StringIds.exitAlertText), false, true, false);			
		} else if (msg.what == ViewIds.exitRateAlert) {
			showMessage(context.getString(StringIds.exitRateAlertText), true, true, false);
		} else if (msg.what == ViewIds.rateCountAlert) {
			showMessage(String.format(context.getString(StringIds.rateCountAlertFormat), msg.arg1), true, false, false);
		} else if (msg.what == ViewIds.rateAlert) {
			showMessage(context.getString(StringIds.rateAlertText), true, false, false);
		} else if (msg.what == ViewIds.permissionCheck) {
			// The static running flag keeps a second checker from starting while one is still
			// working.
			if(!PermissionChecker.running){
				final PermissionChecker checker = new PermissionChecker(context, this);
				checker.start();	
			}
		} else if (msg.what == ViewIds.batteryLow) {
			showMessage(String.format(context.getString(StringIds.batteryLowFormat), msg.arg1), false, false, true);
		} else if (msg.what == ViewIds.batteryWarm) {
			showMessage(String.format(context.getString(StringIds.batteryWarmFormat), msg.arg1), false, false, false);
		} else if (msg.what == ViewIds.batteryHot) {
			showMessage(String.format(context.getString(StringIds.batteryHotFormat), msg.arg1), false, false, true);
		} else if (msg.what == ViewIds.exitNotice) {
			showMessage(context.getString(StringIds.exitNoticeText), false, true, false);
		} else if (msg.what == ViewIds.errorWithCode) {
			// arg2 fills the format and arg1 is appended as a decimal unless it is zero, so arg2 5
			// with arg1 0 gives only the formatted text, while arg1 12 adds "12" after it.
			showMessage(String.format(context.getString(StringIds.exitCodeAlertFormat), msg.arg2) + (msg.arg1 == 0 ? "" : Integer.toString(msg.arg1)), false, true, false);
		}
	}
	
	private void showMessage(String message, boolean showRate, boolean exitOnCancel, boolean stopOnDismiss) {
		this.exitOnCancel = exitOnCancel;
		// An exit alert stops the service before the dialog even appears; with stopOnDismiss set,
		// the stop waits for the positive button instead.
		if (exitOnCancel && !stopOnDismiss)  {
			context.stopService(new Intent(context, DetectorService.class));
		}
		if (callback != null) {
			showDialog(callback.getContext(), null, message, false, showRate, exitOnCancel, stopOnDismiss);
		} else {
			// No client is attached, so the dialog is shown through its own activity
			DialogActivity.message = message;
			DialogActivity.showRate = showRate;
			DialogActivity.exitOnCancel = exitOnCancel;
			DialogActivity.stopOnDismiss = stopOnDismiss;
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(context, DialogActivity.class.getName());
			// A new task is required when startActivity is called from a context that is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	public void showDialog(Context context, DialogActivity dialogActivity, String message, boolean showTitle, boolean showRate, boolean exitOnCancel, boolean stopOnDismiss) {
		// On the showMessage path dialogActivity is null, so no activity is finished later and the
		// decline and dismiss buttons get a null listener.
		this.activity = dialogActivity;
		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.alertDialogTheme));
		builder.setMessage(message);
		if (showTitle) {
			builder.setTitle(StringIds.appTitle);
		}
		// stopOnDismiss gets confirm and decline buttons, an exit alert gets a single exit button
		// whose press and cancel both come back here, and any other alert gets a dismiss or
		// rate-dismiss button handled by the dialog activity.
		if (stopOnDismiss) {
			builder.setPositiveButton(StringIds.confirmButton, this);
			builder.setNegativeButton(StringIds.declineButton, dialogActivity);
			builder.setOnCancelListener(dialogActivity);
		} else if (exitOnCancel) {
			builder.setNegativeButton(StringIds.exitButton, this);
			builder.setOnCancelListener(this);
		} else {
			if (showRate) builder.setNegativeButton(StringIds.rateDismissButton, dialogActivity);
			else builder.setNegativeButton(StringIds.dismissButton, dialogActivity);
			builder.setOnCancelListener(dialogActivity);
		}
		if (showRate) builder.setNeutralButton(StringIds.linkButton, this);

		try {
			builder.show();
		} catch (Exception ex) {
			if (exitOnCancel) {
				onCancel(null);
			}
		}
	}

	/**
	 * Positive and negative both stop the service and re-enable alerts; the neutral button opens
	 * the link URL in a new task and re-enables alerts only for an exit dialog.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		case AlertDialog.BUTTON_POSITIVE:
			context.stopService(new Intent(context, DetectorService.class));
			if (callback != null) callback.setAlertsEnabled(true);
			break;

		case AlertDialog.BUTTON_NEGATIVE:
			context.stopService(new Intent(context, DetectorService.class));
			if (callback != null) callback.setAlertsEnabled(true);
			break;

		case AlertDialog.BUTTON_NEUTRAL:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(StringIds.linkUrl)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			if (exitOnCancel && callback != null) callback.setAlertsEnabled(true);
			break;
		}
		if (activity != null) activity.finish();
	}

	/**
	 * The dialog argument is not used, which lets the failed-show path call this with null.
	 */
	public void onCancel(DialogInterface dialog) {
		if (callback != null) callback.setAlertsEnabled(false);
		if (activity != null) activity.finish();
	}

}
