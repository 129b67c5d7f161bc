package com.norderia.torvoDor.intro;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;

//The back and home keys close the intro,
//every key is consumed by the EULA dialog
final class EulaBackKeyListener implements OnKeyListener {
	final IntroductionActivity activity;
	
	//Pass the activity so that we can access fields
	EulaBackKeyListener(IntroductionActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only Back and Home close the activity, and neither stores agreement.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			activity.finish();
		}
		// Every key is consumed, so no key can dismiss the dialog on its own.
		return true;
	}
}
