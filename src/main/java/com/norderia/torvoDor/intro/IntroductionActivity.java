/*
 * Shows the intro menu under a disclaimer overlay and gates first runs behind a EULA dialog.
 * onResume reads the stored eula_agreed flag and the RunByMain extra, then posts a delayed or an
 * immediate message to messageHandler. AutoAdvanceCallback and the EULA listeners read and write
 * eulaDialogShown, trackingEvent and fadeOutAnimation. Clicks are ignored while the disclaimer
 * shows; after that each button logs an event and either opens a browser link or starts a
 * sub-intro for a result, and a RESULT_OK result launches the detector.
 */
package com.norderia.torvoDor.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.BackgroundButtonController;
import com.norderia.torvoDor.ui.DetectorClientActivity;

/**
 * This activity displays the introduction.
 */
public class IntroductionActivity extends TrackedActivity implements OnClickListener {
	
	/**
	 * These request codes go to startActivityForResult and are matched in onActivityResult to pick
	 * the follow-up.
	 */
	private static final int fullIntroRequestCode = 1;
	private static final int smartIntroRequestCode = 2;
	private static final int testIntroRequestCode = 3;
	
	//Handler
	Handler messageHandler = new Handler(new AutoAdvanceCallback(this));
	/**
	 * The disclaimer stays up for 2000 ms before the EULA opens or the disclaimer fades.
	 */
	private static final int autoAdvanceDelayMs = 2000;
	//EULA
	boolean eulaDialogShown;
	Animation fadeOutAnimation;
	/**
	 * Set just before the browser opens, so the next onResume hides the disclaimer at once instead
	 * of replaying the delay. It is cleared at the end of each onResume.
	 */
	private boolean skipAutoAdvance;
	private String trackingCategory;
	/**
	 * The exit event logged in onPause when non-null. It is package-private so the callback and
	 * accept listener can replace it.
	 */
	String trackingEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyTracker.getTracker().setContext(this);
		//Hide title and make fullscreen
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to run before setContentView, or the platform throws.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		//Layout
		setContentView(LayoutIds.introduction);
		//Apply the custom background state lists and
		//register the button click listeners
		new BackgroundButtonController(this, this, ViewIds.testDriveButton, DrawableIds.testDriveButtonNormal, DrawableIds.testDriveButtonPressed);
		new BackgroundButtonController(this, this, ViewIds.getMountButton, DrawableIds.getMountButtonNormal, DrawableIds.getMountButtonPressed);
		new BackgroundButtonController(this, this, ViewIds.smartDrivingButton, DrawableIds.smartDrivingButtonNormal, DrawableIds.smartDrivingButtonPressed);
		new BackgroundButtonController(this, this, ViewIds.augmentedDrivingButton, DrawableIds.augmentedDrivingButtonNormal, DrawableIds.augmentedDrivingButtonPressed);
		//Disclaimer fade out animation
		fadeOutAnimation = AnimationUtils.loadAnimation(this, AnimIds.disclaimerFadeOut);
		//Scale all
		ViewScaler scaler = new ViewScaler(this);
		//Buttons
		scaler.scaleView(ViewIds.testDriveButton);
		scaler.scaleView(ViewIds.getMountButton);
		scaler.scaleView(ViewIds.smartDrivingButton);
		scaler.scaleView(ViewIds.augmentedDrivingButton);
		//Images
		scaler.scaleImageView(ViewIds.introFirstImage);
		scaler.scaleImageView(ViewIds.introSecondImage);
		scaler.scaleImageView(ViewIds.introThirdImage);
		scaler.scaleImageView(ViewIds.introFourthImage);
		//Margins
		scaler.scaleMargins(ViewIds.introFirstLabel);
		scaler.scaleMargins(ViewIds.introSecondLabel);
		scaler.scaleMargins(ViewIds.introThirdLabel);
		scaler.scaleMargins(ViewIds.introFourthLabel);
		scaler.scaleMargins(ViewIds.introFirstRow);
		scaler.scaleMargins(ViewIds.introSecondRow);
		scaler.scaleMargins(ViewIds.introFirstImage);
		scaler.scaleMargins(ViewIds.introSecondImage);
		scaler.scaleMargins(ViewIds.introThirdImage);
		scaler.scaleMargins(ViewIds.introFourthImage);
		//Padding
		scaler.scalePadding(ViewIds.introContent);
		//Text size
		scaler.scaleTextSize(ViewIds.introFirstLabel);
		scaler.scaleTextSize(ViewIds.introSecondLabel);
		scaler.scaleTextSize(ViewIds.introThirdLabel);
		scaler.scaleTextSize(ViewIds.introFourthLabel);
		scaler.scaleTextSize(ViewIds.headerText);
		scaler.scaleTextSize(ViewIds.footerText);
		scaler.scaleTextSize(ViewIds.introCaptionText);
		scaler.scaleTextSize(ViewIds.introNoteText);
	}

	@Override
	public void onStart() {
		super.onStart();
		//Analytics session and start event
		FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
		TrackingLabels.trackEvent(TrackingLabels.introName, TrackingLabels.startedName, "");
	}
	
	@Override
	public void onStop() {
		TrackingLabels.trackEvent(TrackingLabels.introName, TrackingLabels.stoppedName, "");
		//Tracking
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent(TrackingLabels.mainIntroName);
		//Check if the user already agreed to the disclaimer
		boolean firstRun = !PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("eula_agreed", false);
		//Skip the disclaimer delay if the Intro was run by Main
		Bundle extras = getIntent().getExtras();
		// This stays false when the intent carries no extras.
		boolean runByMain = false;
		if (extras != null) {
			runByMain = extras.getBoolean("RunByMain");
		}
		//Analytics labels
		trackingCategory = firstRun ? TrackingLabels.firstIntroName : TrackingLabels.introName;
		// On a first run, leaving before accepting logs the exit-before-EULA event; accepting
		// replaces it with the exit-after-EULA event.
		trackingEvent = firstRun ? TrackingLabels.exitBeforeEulaName : null;
		//Show auto advancing disclaimer & EULA
		View disclaimer = findViewById(ViewIds.disclaimer);
		// On a first run not started by Main, with the disclaimer visible, a message with arg1 of
		// 1 is handled after 2000 ms and the EULA opens. A returning user gets arg1 of 0, and the
		// disclaimer fades instead.
		if (!runByMain && disclaimer.getVisibility() == View.VISIBLE && !skipAutoAdvance) {
			messageHandler.sendMessageDelayed(
					messageHandler.obtainMessage(ViewIds.autoAdvanceMessage, firstRun ? 1 : 0, 0), 
					autoAdvanceDelayMs
			);
		} else {
			// Started by Main, disclaimer already GONE, or back from the browser: hide it now, and
			// on a first run show the EULA with no delay.
			disclaimer.setVisibility(View.GONE);
			if (firstRun) {
				messageHandler.sendMessage(messageHandler.obtainMessage(ViewIds.autoAdvanceMessage, 1, 0));
			}
		}
		skipAutoAdvance = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any pending auto-advance so it cannot fire while paused; onResume posts it
		// again.
		messageHandler.removeMessages(ViewIds.autoAdvanceMessage);
		if (trackingEvent != null) {
			FlurryAgent.logEvent(trackingEvent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(AnimIds.backEnter, AnimIds.backExit);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		//Disable buttons while the disclaimer is visible
		if (findViewById(ViewIds.disclaimer).getVisibility() == View.VISIBLE) {
			// Clicks do nothing until the disclaimer is GONE.
			return;
		}
		//Test button
		if (vId == ViewIds.testDriveButton) {
			TrackingLabels.trackEvent(trackingCategory, TrackingLabels.buttonName, TrackingLabels.testName);
			trackingEvent = TrackingLabels.testDriveName;
			//Start the intro for the test drive
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, TestIntroActivity.class.getName());
			startActivityForResult(intent, testIntroRequestCode);
			overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
			
			//Get torvoDor Mount button
		} else if (vId == ViewIds.getMountButton) {
			TrackingLabels.trackEvent(trackingCategory, TrackingLabels.buttonName, TrackingLabels.getMountName);
			trackingEvent = TrackingLabels.getMountTagName;
			//Opens the country and model specific link in the browser
			skipAutoAdvance = true;
			openCountryHelpUrl(this);
			
			//Advanced Smart Driving button
		} else if (vId == ViewIds.smartDrivingButton) {
			TrackingLabels.trackEvent(trackingCategory, TrackingLabels.buttonName, TrackingLabels.smartDrivingName);
			trackingEvent = TrackingLabels.drivingAssistantName;
			//Start Smart Intro activity
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, SmartIntroActivity.class.getName());
			startActivityForResult(intent, smartIntroRequestCode);
			overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
			
		} else if (vId == ViewIds.augmentedDrivingButton) {
			TrackingLabels.trackEvent(trackingCategory, TrackingLabels.buttonName, TrackingLabels.augmentedDrivingName);
			trackingEvent = TrackingLabels.augmentedTagName;
			//Start Full Intro activity
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, FullIntroActivity.class.getName());
			startActivityForResult(intent, fullIntroRequestCode);
			overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
		}
	}
	
	/**
	 * Starts the detector with RunByIntro set; the caller decides whether this activity also
	 * finishes.
	 */
	private void launchDetector() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, DetectorClientActivity.class.getName());
		intent.putExtra("RunByIntro", true);
		startActivity(intent);
		overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Result OK means that the activity did not finish because the user
		//pressed the back button. Launch the detector
		if (resultCode == RESULT_OK) {
			// On RESULT_OK from the full intro, display_mode is set to 1 and control falls through
			// to the smart case, which launches the detector and finishes this activity. The test
			// intro launches the detector and keeps this activity. Any other result does nothing.
			switch (requestCode) {
			case fullIntroRequestCode:
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				preferences.edit().putInt("display_mode", 1).commit();
			case smartIntroRequestCode:
				launchDetector();
				finish();
				break;
			case testIntroRequestCode:
				launchDetector();
				break;
			}
		}
	}
	
	/**
	 * The country is the SIM ISO code, else the network code, lowercased; it is empty if neither
	 * is available or there is no telephony service. For example, SIM "DE" on model X gives the
	 * base URL followed by "?type=href&country=de&model=X".
	 */
	public static void openCountryHelpUrl(Context context) {
		//Build help URL with model and country
	    StringBuilder url = new StringBuilder("?type=href&country=");
	    TelephonyManager telephonyManager = (TelephonyManager) 
	    		context.getSystemService(Context.TELEPHONY_SERVICE);
	    String country = "";
	    if (telephonyManager != null) {
	        String simCountry = telephonyManager.getSimCountryIso();
	        if (simCountry != null && !simCountry.equals("")) {
	            country += simCountry.toLowerCase();
	        } else {
	            String networkCountry = telephonyManager.getNetworkCountryIso();
	            if (networkCountry != null && !networkCountry.equals("")) {
	                country += networkCountry.toLowerCase();
	            }
	        }
	    }
	    url.append(country);
	    url.append("&model=").append(Build.MODEL);
	    // The base URL resource is prepended once the query part is complete.
	    url.insert(0, context.getString(StringIds.mountLinkBaseUrl));
	    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
	    context.startActivity(webIntent);
	}
}
