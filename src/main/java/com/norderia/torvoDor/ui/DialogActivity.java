/*
 * Thin host for a dialog built by AlertHandler. Callers fill the static message and flags, then
 * start this activity. Its onResume asks the shared AlertHandler to show the dialog, passing
 * itself as click and cancel listener. Any button or cancel finishes it.
 */
package com.norderia.torvoDor.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.service.AlertHandler;

public class DialogActivity extends TrackedActivity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public static String message = "";
	public static boolean showRate = false;
	public static boolean exitOnCancel = false;
	public static boolean stopOnDismiss = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		com.flurry.android.FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AlertHandler alertHandler = AlertHandler.getInstance();
		// Without an AlertHandler instance there is nothing to show, so the activity closes at
		// once.
		if (alertHandler == null) {
			finish();
		} else {
			// Runs on every resume, so coming back to the activity calls showDialog again with the
			// current static values.
			alertHandler.showDialog(this, this, message, true, showRate, exitOnCancel, stopOnDismiss);
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
