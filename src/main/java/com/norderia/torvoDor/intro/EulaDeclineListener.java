package com.norderia.torvoDor.intro;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.norderia.torvoDor.TrackingLabels;

//User declines EULA. It's not possible to cancel the dialog.
//The intro is closed
final class EulaDeclineListener implements OnClickListener {
	final IntroductionActivity activity;
	
	//Pass the activity so that we can access fields
	EulaDeclineListener(IntroductionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Value 0 records a decline.
		TrackingLabels.trackEvent(
				TrackingLabels.firstRunName, 
				TrackingLabels.dialogName, 
				TrackingLabels.disclaimerName, 
				0
		);
		// eula_agreed stays false, so the next launch shows the dialog again.
		activity.finish();
	}
}
