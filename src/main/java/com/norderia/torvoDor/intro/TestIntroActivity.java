/*
 * Shows the test drive intro. Next turns on camera use, display mode 1 and test mode in the
 * default preferences, then finishes with RESULT_OK; back finishes with RESULT_CANCELED.
 * finishWithResult stores the code before finishing, so onPause can choose the forward or back
 * transition and log an early exit. IntroductionActivity launches the detector on RESULT_OK.
 */
package com.norderia.torvoDor.intro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.ImageButtonController;

/**
 * An introduction for the test drive mode,
 * which uses the phone's camera.
 */
public class TestIntroActivity extends TrackedActivity implements OnClickListener {
	/**
	 * Defaults to 0, which equals RESULT_CANCELED, so a pause before any finishWithResult call is
	 * treated as an early exit.
	 */
	private int resultCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Hide title and make fullscreen
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to come before setContentView.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		//Layout
		setContentView(LayoutIds.testIntro);
		//Apply the custom background state list and
		//register the button click listener
		new ImageButtonController(this, this, ViewIds.testNextButton, DrawableIds.testNextButtonNormal, DrawableIds.testNextButtonPressed);
		//Scale all
		ViewScaler scaler = new ViewScaler(this);
		//Layout
		scaler.scaleView(ViewIds.testLayout);
		//Button
		scaler.scaleImageView(ViewIds.testNextButton);
		//Images
		scaler.scaleImageView(ViewIds.testFirstImage);
		scaler.scaleImageView(ViewIds.testSecondImage);
		scaler.scaleImageView(ViewIds.testThirdImage);
		scaler.scaleImageView(ViewIds.testFourthImage);
		scaler.scaleImageView(ViewIds.testFifthImage);
		scaler.scaleImageView(ViewIds.testSixthImage);
		scaler.scaleImageView(ViewIds.testSeventhImage);
		scaler.scaleImageView(ViewIds.testEighthImage);
		scaler.scaleImageView(ViewIds.testNinthImage);
		scaler.scaleImageView(ViewIds.testTenthImage);
		scaler.scaleImageView(ViewIds.testEleventhImage);
		//Margins
		scaler.scaleMargins(ViewIds.testFirstRow);
		scaler.scaleMargins(ViewIds.testFirstLabel);
		scaler.scaleMargins(ViewIds.testSecondRow);
		scaler.scaleMargins(ViewIds.testSecondLabel);
		scaler.scaleMargins(ViewIds.testFirstImage);
		scaler.scaleMargins(ViewIds.testSecondImage);
		scaler.scaleMargins(ViewIds.testThirdImage);
		scaler.scaleMargins(ViewIds.testFourthImage);
		scaler.scaleMargins(ViewIds.testFifthImage);
		scaler.scaleMargins(ViewIds.testSixthImage);
		scaler.scaleMargins(ViewIds.testSeventhImage);
		scaler.scaleMargins(ViewIds.testEighthImage);
		scaler.scaleMargins(ViewIds.testNinthImage);
		scaler.scaleMargins(ViewIds.testTenthImage);
		scaler.scaleMargins(ViewIds.testEleventhImage);
		//Text size
		scaler.scaleTextSize(ViewIds.testFirstLabel);
		scaler.scaleTextSize(ViewIds.testFirstText);
		scaler.scaleTextSize(ViewIds.testSecondLabel);
		scaler.scaleTextSize(ViewIds.testSecondText);
		scaler.scaleTextSize(ViewIds.testThirdText);
		scaler.scaleTextSize(ViewIds.testFourthText);
		scaler.scaleTextSize(ViewIds.testFifthText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		//Analytics session and start event
		FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
		TrackingLabels.trackEvent(TrackingLabels.testIntroName, TrackingLabels.startedName, "");
	}
	
	@Override
	public void onStop() {
		TrackingLabels.trackEvent(TrackingLabels.testIntroName, TrackingLabels.stoppedName, "");
		//Tracking
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// onPause runs after finish, so the stored code picks the transition. RESULT_OK slides
		// forward, and anything else slides back and logs the early-exit event, including a pause
		// that does not finish while the code is still 0.
		if (resultCode == RESULT_OK) {
			overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
		} else {
			overridePendingTransition(AnimIds.backEnter, AnimIds.backExit);
			FlurryAgent.logEvent(TrackingLabels.exitBeforeIntroEndName);
		}
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here, and RESULT_CANCELED makes IntroductionActivity skip the
			// detector.
			finishWithResult(RESULT_CANCELED);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.testNextButton) {
			TrackingLabels.trackEvent(TrackingLabels.testIntroName, TrackingLabels.buttonName, TrackingLabels.nextName);
			//Enable app test mode
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// All three keys go through one editor and one synchronous commit, so they are stored
			// before the caller reacts to the result.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("use_camera", true);
			editor.putInt("display_mode", 1);
			editor.putBoolean("test_mode", true);
			editor.commit();
			//Finish this intro and return to the main
			finishWithResult(RESULT_OK);
		}
	}
	
	private void finishWithResult(int resultCode) {
		this.resultCode = resultCode;
		// setResult has to come before finish for the code to reach the caller's onActivityResult.
		setResult(this.resultCode);
		finish();
	}
}
