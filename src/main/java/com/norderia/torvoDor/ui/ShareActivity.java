/*
 * Trampoline screen. On resume with shareRequested set, it clears the flag after opening a share
 * chooser for the app text; any later resume finishes it.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.StringIds;

public class ShareActivity extends Activity {

	/**
	 * Not set in this class. onResume reads and clears it, so one request opens one chooser.
	 */
	public static boolean shareRequested = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	protected void onResume() {
		super.onResume();
		
		if (shareRequested) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareAppSubject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(StringIds.shareAppText));
			startActivity(Intent.createChooser(sendIntent, getString(StringIds.shareAppChooserTitle)));
			shareRequested = false;
		} else {
			// Reached when returning from the chooser, or when the screen is started without a
			// request.
			finish();
		}
	}
	
	protected void onPause() {
		// The custom transition is applied on every pause, including the one caused by the chooser
		// opening.
		overridePendingTransition(AnimIds.transitionEnter, AnimIds.transitionExit);
		
		super.onPause();
	}
}
