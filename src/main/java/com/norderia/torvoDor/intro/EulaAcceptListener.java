/*
 * Runs when the EULA's agree button is pressed. It logs acceptance, stores the agreed flag and
 * fades the disclaimer out.
 */
package com.norderia.torvoDor.intro;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.PreferenceManager;
import android.view.View;

import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;

//User agrees to the EULA
final class EulaAcceptListener implements OnClickListener {
	final IntroductionActivity activity;
	
	//Pass the activity so that we can access fields
	EulaAcceptListener(IntroductionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A value of 1 records acceptance; EulaDeclineListener sends 0.
		TrackingLabels.trackEvent(
				TrackingLabels.firstRunName, 
				TrackingLabels.dialogName, 
				TrackingLabels.disclaimerName, 
				1
		);
		activity.eulaDialogShown = false;
		activity.trackingEvent = TrackingLabels.exitAfterEulaName;
		// commit writes synchronously, so the next onResume reads the flag as set and shows no
		// dialog.
		PreferenceManager.getDefaultSharedPreferences(activity).
			edit().putBoolean("eula_agreed", true).commit();
		View view = activity.findViewById(ViewIds.disclaimer);
		view.startAnimation(activity.fadeOutAnimation);
		view.setVisibility(View.GONE);
	}
}
