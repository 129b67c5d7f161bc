/*
 * Handles the auto-advance message that IntroductionActivity posts to its Handler. An arg1 above 0
 * marks a first run: the EULA is read from a raw resource and shown in a dialog that cannot be
 * cancelled and is wired to accept, decline and key listeners. Otherwise the disclaimer fades out
 * and is hidden. State is shared through the activity's package-private fields.
 */
package com.norderia.torvoDor.intro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler.Callback;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.norderia.torvoDor.SoundResources;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

//Callback class that shows/hides the disclaimer and
//the EULA dialog when no buttons are pressed
final class AutoAdvanceCallback implements Callback {
	final IntroductionActivity activity;
	
	//Pass the activity so that we can access fields
	AutoAdvanceCallback(IntroductionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean handleMessage(Message msg) {
		if (msg.what == ViewIds.autoAdvanceMessage) {
			// Clears any other queued auto-advance message so that only this one takes effect.
			activity.messageHandler.removeMessages(ViewIds.autoAdvanceMessage);
			//EULA not agreed yet, show dialog
			if (msg.arg1 > 0) {
				// onResume sets arg1 to 1 when eula_agreed is unset. This flag stops a second
				// message from stacking a second dialog.
				if (!activity.eulaDialogShown) {
					//Read the EULA text
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									activity.getResources().
									openRawResource(SoundResources.eula)));
					String line;
					StringBuilder builder = new StringBuilder();
					try {
						while ((line = reader.readLine()) != null) {
							builder.append(line);
							// readLine strips line endings, so they are appended again to keep the
							// text's line breaks.
							builder.append(System.getProperty("line.separator"));
						}
					} catch (IOException e) {
						//The EULA can't be read, skip the dialog
						return false;
					}
					//Wrap the theme
					Context wrapper = new ContextThemeWrapper(activity, StyleIds.alertDialogTheme);
					//Setup EULA dialog
					AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(wrapper);
					eulaBuilder.setTitle(activity.getText(StringIds.eulaTitle));
					eulaBuilder.setMessage(builder);
					// Because it cannot be cancelled, only the two buttons close it; back and home
					// go to EulaBackKeyListener.
					eulaBuilder.setCancelable(false);
					eulaBuilder.setPositiveButton(activity.getText(StringIds.eulaAgree), new EulaAcceptListener(activity));
					eulaBuilder.setNegativeButton(activity.getText(StringIds.eulaDecline), new EulaDeclineListener(activity));
					eulaBuilder.setOnKeyListener(new EulaBackKeyListener(activity));
					//Show EULA dialog
					eulaBuilder.show();
					activity.eulaDialogShown = true;
				}
			} else {
				// arg1 of 0 means the EULA was already agreed, so this branch repeats what
				// EulaAcceptListener does on agreement.
				activity.eulaDialogShown = false;
				activity.trackingEvent = TrackingLabels.exitAfterEulaName;
				PreferenceManager.getDefaultSharedPreferences(activity).
					edit().putBoolean("eula_agreed", true).commit();
				View view = activity.findViewById(ViewIds.disclaimer);
				view.startAnimation(activity.fadeOutAnimation);
				view.setVisibility(View.GONE);
			}
		}
		return false;
	}
}
