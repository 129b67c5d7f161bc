/*
 * Runs a step-by-step introduction screen whose page order, step count and titles come from a
 * subclass through the abstract step methods. onCreate looks up the shared views, wires the next,
 * speaker and speech-check buttons and the speed-limit field, then starts at step 1. The Next
 * button and the Back key move forward or back through nextStep and previousStep. The speaker flag
 * and speed limit live in default shared preferences and are reloaded on every resume. resultCode,
 * set through finishWithResult, later decides in onPause which exit animation plays. A subclass
 * must set its content view before calling onCreate, because onCreate looks views up by id
 * straight away.
 */
package com.norderia.torvoDor.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.ImageButtonController;
import com.norderia.torvoDor.ui.TextToSpeechHelper;

public abstract class BaseIntroActivity extends TrackedActivity implements TextWatcher, View.OnClickListener {
	/**
	 * Stays 0, the value of Activity.RESULT_CANCELED, until finishWithResult or a subclass assigns
	 * it; onPause compares it with RESULT_OK.
	 */
	protected int resultCode;
	
	/**
	 * Current page number, starting at 1; subclasses change it in nextStep and previousStep and
	 * read it in showCurrentStep.
	 */
	protected int currentStep;
	
	private boolean useSpeaker;
	private TextToSpeechHelper resultHelper;
	
	protected View pageThree;
	protected View pageFour;
	
	protected TextView titleText;
	private EditText speedLimitInput;
	private ImageView speakerIcon;
	
	private Animation inAnimation;
	private Animation outAnimation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.pageThree = this.findViewById(ViewIds.introPageThree);
		this.pageFour = this.findViewById(ViewIds.introPageFour);
		
		this.speakerIcon = (ImageView)this.findViewById(ViewIds.speakerToggle);
		this.titleText = (TextView)this.findViewById(ViewIds.titleText);
		
		this.inAnimation = AnimationUtils.loadAnimation(this, AnimIds.pageIn);
		this.outAnimation = AnimationUtils.loadAnimation(this, AnimIds.pageOut);
		
		// The controllers are not kept; the activity is passed in, and onClick below handles the
		// nextButton and ttsCheckButton ids.
		new ImageButtonController(this, this, ViewIds.nextButton, DrawableIds.introNextButton, DrawableIds.introNextButtonPressed);
		this.findViewById(ViewIds.speakerToggle).setOnClickListener(this);
		new ImageButtonController(this, this, ViewIds.ttsCheckButton, DrawableIds.ttsCheckButton, DrawableIds.ttsCheckButtonPressed);

		this.speedLimitInput = (EditText)this.findViewById(ViewIds.speedLimitInput);
		this.speedLimitInput.addTextChangedListener(this);
		
		this.resultHelper = new TextToSpeechHelper(this);
		
		// Scaling runs after all lookups; a subclass override adds its own views to this base
		// list.
		this.configureButtons(new ViewScaler(this));
		
		// Every creation starts on page 1, so the subclass page views must already be bound when
		// showCurrentStep runs.
		this.currentStep = 1;
		this.showCurrentStep();
	}
	
	protected void configureButtons(ViewScaler scaler) {
		
		scaler.scaleImageView(ViewIds.nextButton);
		scaler.scaleImageView(ViewIds.headerImage);
		scaler.scaleMargins(ViewIds.headerBar);
		scaler.scaleMargins(ViewIds.titleText);
		scaler.scaleMargins(ViewIds.contentFrame);
		scaler.scaleMargins(ViewIds.footerText);
		scaler.scalePadding(ViewIds.introPageFour);
		scaler.scaleTextSize(ViewIds.titleText);
		scaler.scaleTextSize(ViewIds.bodyText);
		scaler.scaleTextSize(ViewIds.detailText);
		scaler.scaleTextSize(ViewIds.footerText);
		scaler.scaleTextSize(ViewIds.hintText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, this.getString(StringIds.flurryApiKey));
		TrackingLabels.trackEvent(this.getTrackingPage(), TrackingLabels.startedName, "");
	}
	
	@Override
	public void onStop() {
	
		TrackingLabels.trackEvent(this.getTrackingPage(), TrackingLabels.stoppedName, "");
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}
	
	@Override 
	protected void onResume() { 
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Get and apply the current speaker state.
		this.useSpeaker = prefs.getBoolean("use_speaker", true);
		this.speakerIcon.setImageResource(this.useSpeaker? DrawableIds.checkboxOn : DrawableIds.checkboxOff);
		
		// Get the speed alert settings.
		int speedValue = prefs.getInt("speed_limit", 0);
		// A stored value of 0 or less leaves the field empty. setText fires afterTextChanged,
		// which writes the same number back.
		this.speedLimitInput.setText(speedValue > 0? Integer.toString(speedValue) : "");

		// A missing preference falls back to the metric string, so the label reads km/h unless
		// another value is stored.
		boolean isMetric = prefs.getString("list_speed_units", this.getString(StringIds.speedUnitsMetric)).equals(this.getString(StringIds.speedUnitsMetric));
		TextView unitsText = (TextView)this.findViewById(ViewIds.speedUnitsText);
		unitsText.setText(isMetric? StringIds.kmhLabel : StringIds.mphLabel);
	}
	
	@Override
	protected void onPause() {
		
		// Because resultCode starts as 0 (RESULT_CANCELED), leaving without a RESULT_OK assignment
		// takes the cancel animation and logs an early exit.
		if (this.resultCode == Activity.RESULT_OK) {
			
			this.overridePendingTransition(AnimIds.finishEnter, AnimIds.finishExit);
		} else {
			
			this.overridePendingTransition(AnimIds.cancelEnter, AnimIds.cancelExit);
			FlurryAgent.onEvent(TrackingLabels.exitBeforeIntroEndName);
		}
		
		super.onPause();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
		// Back is always consumed here; the subclass decides whether it rewinds a page or
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back button returns to previous steps.
			this.previousStep();
			handled = true;
		} else {
			
			// Process unhandled keys as normal.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.nextButton) {
			
			// Logged before nextStep changes currentStep, so the number is the page being left.
			TrackingLabels.trackEvent(
				this.getTrackingPage(), 
				TrackingLabels.buttonName,
				TrackingLabels.nextName,
				this.currentStep);
			
			this.nextStep();
		} else if (id == ViewIds.speakerToggle) {
		
			this.useSpeaker = !this.useSpeaker;
			this.speakerIcon.setImageResource(this.useSpeaker? DrawableIds.checkboxOn : DrawableIds.checkboxOff);
			// Saved at once, so the choice survives even if the intro is left before the last
			// page.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("use_speaker", this.useSpeaker).commit();
		} else if (id == ViewIds.ttsCheckButton) {
			
			this.resultHelper.checkTtsData();
		}
	}
	
	protected abstract int getStepCount();
	protected abstract String getTrackingPage();
	
	protected abstract void nextStep();
	protected abstract void previousStep();
	
	protected abstract void showCurrentStep();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Return to the step given by the subclass.
		this.currentStep = this.getStepCount();
		// requestCode is not checked, so any returning activity resets the page to getStepCount(),
		// 3 for FullIntroActivity, before the helper sees the result code.
		this.showCurrentStep();
		
		// Let the helper process the result.
		this.resultHelper.handleOption(resultCode);
	}
	
	/**
	 * Only starts the animations; callers set visibility through showCurrentStep first so the
	 * incoming page is already shown.
	 */
	protected final void transitionPages(View outView, View inView) {
		
		// Transition from one page to another.
		outView.startAnimation(this.outAnimation);
		inView.startAnimation(this.inAnimation);
	}
	
	/**
	 * The code is stored before finish so that the onPause that follows picks the matching
	 * transition.
	 */
	protected final void finishWithResult(int code) {
		
		// Set the result and end the activity.
        this.resultCode = code;
        this.setResult(this.resultCode);
        
        this.finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// Convert the text to a number and save it, or zero if it is not a number.
		int number = 0;
		// Empty text, non-digits or a number beyond int range all throw and leave 0, which
		// onResume then shows as an empty field.
		try {
			number = Integer.parseInt(s.toString());
		} catch (Exception ex) { }
		
		// Committed on every edit, so each keystroke rewrites the preference.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("speed_limit", number).commit();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing.
	}
}
