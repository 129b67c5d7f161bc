/*
 * Four-page first-run introduction built on BaseIntroActivity, with sample-sound buttons, an
 * auto-run toggle and a country help link added to the base controls. onCreate makes the window
 * full screen, sets the layout and binds the extra buttons before handing over to the base class.
 * nextStep and previousStep switch on the step number before changing it to choose which pair of
 * pages to animate between. Going past page four saves preferences marking the intro as done and
 * finishes with RESULT_OK, while backing out of page one finishes with RESULT_CANCELED. On each
 * resume a CPU speed below AppConfig.minCpuSpeed raises a yes/no dialog whose No or cancel also
 * ends the intro.
 */
package com.norderia.torvoDor.intro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.norderia.torvoDor.AppConfig;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.SoundPlayer;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.ui.ImageButtonController;

public class FullIntroActivity 
	extends BaseIntroActivity 
	implements 
		DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener
	{
	
	/**
	 * Mirrors the auto_run_service preference; reloaded in onResume and flipped by the auto-run
	 * toggle.
	 */
	private boolean autoRunEnabled;
	
	private View pageOne;
	private View pageTwo;

	private ImageView autoRunIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set full screen.
        Window win = this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestFeature before setContentView and throws if it comes later.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        
        // Must precede super.onCreate, because the base class looks up the shared views by id
        // immediately.
        this.setContentView(LayoutIds.fullIntro);
        
        this.pageOne = this.findViewById(ViewIds.introPageOne);
        this.pageTwo = this.findViewById(ViewIds.introPageTwo);

		this.autoRunIcon = (ImageView)this.findViewById(ViewIds.autoRunToggle);
        
        new ImageButtonController(this, this, ViewIds.countryListButton, DrawableIds.countryListButton, DrawableIds.countryListButtonPressed);
        // Each of these controllers also receives the matching sound item id; onClick below reacts
        // to the item ids, not the icon ids.
        new ImageButtonController(this, this, ViewIds.cameraSoundIcon, DrawableIds.soundButton, DrawableIds.soundButtonPressed, ViewIds.cameraSoundItem);
        new ImageButtonController(this, this, ViewIds.speedSoundIcon, DrawableIds.soundButton, DrawableIds.soundButtonPressed, ViewIds.speedSoundItem);
        new ImageButtonController(this, this, ViewIds.turnSoundIcon, DrawableIds.soundButton, DrawableIds.soundButtonPressed, ViewIds.turnSoundItem);
        new ImageButtonController(this, this, ViewIds.stopSoundIcon, DrawableIds.soundButton, DrawableIds.soundButtonPressed, ViewIds.stopSoundItem);
        new ImageButtonController(this, this, ViewIds.stopSoundAltIcon, DrawableIds.soundButton, DrawableIds.soundButtonPressed, ViewIds.stopSoundAltItem);
        this.findViewById(ViewIds.autoRunToggle).setOnClickListener(this);
        
        // Prepared before any sample-sound click can reach onClick.
        SoundPlayer.initialize(this);
        
        // Called last: the base class binds views from this layout, scales them through the
        // override below and shows step 1.
        super.onCreate(savedInstanceState);
	}
	
	@Override
	protected final void configureButtons(ViewScaler scaler) {
		
		// Base scaling runs first, then the views that only this layout has.
		super.configureButtons(scaler);
		
		scaler.scaleImageView(ViewIds.countryListButton);
		scaler.scaleImageView(ViewIds.topIcon);
		scaler.scaleImageView(ViewIds.topImage);
		scaler.scaleImageView(ViewIds.middleIcon);
		scaler.scaleImageView(ViewIds.middleImage);
		scaler.scaleImageView(ViewIds.bottomIcon);
		scaler.scaleImageView(ViewIds.bottomImage);
		scaler.scaleImageView(ViewIds.cameraSoundIcon);
		scaler.scaleImageView(ViewIds.cameraSoundPanel);
		scaler.scaleImageView(ViewIds.speedSoundIcon);
		scaler.scaleImageView(ViewIds.speedSoundPanel);
		scaler.scaleImageView(ViewIds.turnSoundIcon);
		scaler.scaleImageView(ViewIds.turnSoundPanel);
		scaler.scaleImageView(ViewIds.stopSoundIcon);
		scaler.scaleImageView(ViewIds.stopSoundPanel);
		scaler.scaleImageView(ViewIds.stopSoundAltIcon);
		scaler.scaleImageView(ViewIds.stopSoundAltPanel);
		scaler.scaleImageView(ViewIds.autoRunToggle);
		scaler.scaleImageView(ViewIds.autoRunImage);
		scaler.scaleImageView(ViewIds.speakerToggle);
		scaler.scaleImageView(ViewIds.speakerImage);
		scaler.scaleImageView(ViewIds.ttsCheckButton);
		scaler.scaleImageView(ViewIds.ttsImage);
		
		scaler.scaleWidth(ViewIds.speedLimitInput);
		
		scaler.scaleMargins(ViewIds.pageOneHeader);
		scaler.scaleMargins(ViewIds.pageOneBody);
		scaler.scaleMargins(ViewIds.pageOneText);
		scaler.scaleMargins(ViewIds.topIcon);
		scaler.scaleMargins(ViewIds.topCaption);
		scaler.scaleMargins(ViewIds.middleIcon);
		scaler.scaleMargins(ViewIds.middleCaption);
		scaler.scaleMargins(ViewIds.bottomIcon);
		scaler.scaleMargins(ViewIds.cameraSoundItem);
		scaler.scaleMargins(ViewIds.cameraSoundIcon);
		scaler.scaleMargins(ViewIds.pageTwoHeader);
		scaler.scaleMargins(ViewIds.pageTwoText);
		scaler.scaleMargins(ViewIds.speedSoundItem);
		scaler.scaleMargins(ViewIds.turnSoundItem);
		scaler.scaleMargins(ViewIds.soundListFrame);
		scaler.scaleMargins(ViewIds.soundHintText);
		scaler.scaleMargins(ViewIds.stopSoundItem);
		scaler.scaleMargins(ViewIds.stopSoundAltItem);
		scaler.scaleMargins(ViewIds.soundFooter);
		scaler.scaleMargins(ViewIds.stopSoundAltPanel);
		
		scaler.scaleMargins(ViewIds.pageFourHeader);
		scaler.scaleMargins(ViewIds.autoRunImage);
		scaler.scaleMargins(ViewIds.autoRunCaption);
		scaler.scaleMargins(ViewIds.speakerImage);
		scaler.scaleMargins(ViewIds.speakerCaption);
		scaler.scaleMargins(ViewIds.ttsImage);
		scaler.scaleMargins(ViewIds.speedUnitsText);
		
		scaler.scalePadding(ViewIds.cameraSoundPanel);
		scaler.scalePadding(ViewIds.speedSoundPanel);
		scaler.scalePadding(ViewIds.turnSoundPanel);
		scaler.scalePadding(ViewIds.stopSoundPanel);
		
		scaler.scaleTextSize(ViewIds.pageOneTitle);
		scaler.scaleTextSize(ViewIds.pageOneText);
		scaler.scaleTextSize(ViewIds.pageTwoText);
		scaler.scaleTextSize(ViewIds.soundHintText);
		scaler.scaleTextSize(ViewIds.cameraSoundText);
		scaler.scaleTextSize(ViewIds.speedSoundText);
		scaler.scaleTextSize(ViewIds.turnSoundText);
		scaler.scaleTextSize(ViewIds.stopSoundText);
		scaler.scaleTextSize(ViewIds.stopSoundAltText);
		scaler.scaleTextSize(ViewIds.autoRunText);
		scaler.scaleTextSize(ViewIds.speakerText);
		scaler.scaleTextSize(ViewIds.speedLimitText);
		scaler.scaleTextSize(ViewIds.ttsText);
		scaler.scaleTextSize(ViewIds.speedLimitInput);
		scaler.scaleTextSize(ViewIds.speedUnitsText);
	}

	@Override 
	protected void onResume() { 
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Get and apply the current auto-run state.
		this.autoRunEnabled = prefs.getBoolean("auto_run_service", false);
		this.autoRunIcon.setImageResource(this.autoRunEnabled? DrawableIds.checkboxOn : DrawableIds.checkboxOff);
		
		// Check for poor CPU and note to user if found.
		String[] cpuSpeedInfo = torvoDor.getCpuInfo().split("x");
		// Only a single non-empty part is parsed: "1000" gives one part and is compared, while a
		// value with an x between digits splits into two or more parts and is skipped, as is an
		// empty string, whose split gives one empty part.
		if (cpuSpeedInfo.length == 1 && cpuSpeedInfo[0].length() > 0) {

			try {
	
				// A parse failure lands in the empty catch and no dialog appears. The check runs
				// on every resume, so the dialog can show again after returning to this screen.
				if (Integer.parseInt(cpuSpeedInfo[0]) < AppConfig.minCpuSpeed) {
				
					// The activity is both cancel and button listener, so answers reach onCancel
					// and onClick(DialogInterface, int) below.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, StyleIds.alertDialogTheme));
					
					// Set the alert dialog content.
					builder.setMessage(StringIds.slowCpuMessage);
						
					// Allow cancel for back button.
					builder.setOnCancelListener(this);
					
					// add common buttons ( positive = YES, negative = NO )
					builder.setPositiveButton(StringIds.yes, this); 
					builder.setNegativeButton(StringIds.no, this);
						
					builder.show();
				} 
			}
			catch (Exception ex) 
			{ }
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles next, speaker and speech-check clicks first; the branches below
		// cover ids that only this layout has.
		super.onClick(v);
		
		int id = v.getId();
		if (id == ViewIds.countryListButton) {
			
			// Open the country help.
			FlurryAgent.onEvent(TrackingLabels.getMountTagName);
			// Set before leaving so onPause takes the finish transition and skips the early-exit
			// event; nothing in this class resets it afterwards.
			this.resultCode = Activity.RESULT_OK;
			IntroductionActivity.openCountryHelpUrl(this);
		} else if (id == ViewIds.cameraSoundItem) {
			
			// Play a sample camera sound.
			SoundPlayer.playCamera();
		} else if (id == ViewIds.speedSoundItem) {
			
			// Play a sample speed sound.
			SoundPlayer.playSpeed();
		} else if (id == ViewIds.turnSoundItem) {
			
			// Play a sample turn sound.
			SoundPlayer.playTurn();
		} else if (id == ViewIds.stopSoundItem || id == ViewIds.stopSoundAltItem) {
			
			// Play a sample stop sound.
			SoundPlayer.playStop();
		} else if (id == ViewIds.autoRunToggle) {
			
			this.autoRunEnabled = !this.autoRunEnabled;
			this.autoRunIcon.setImageResource(this.autoRunEnabled? DrawableIds.checkboxOn : DrawableIds.checkboxOff);
			// Committed immediately, like the speaker toggle in the base class.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_run_service", this.autoRunEnabled).commit();
		}
	}
	
	@Override
	protected final int getStepCount() {
		// Used by the base onActivityResult, which jumps to this page when a launched activity
		// returns.
		return 3;
	}
	
	@Override
	protected final String getTrackingPage() {
		return TrackingLabels.fullIntroName;
	}

	@Override
	protected final void nextStep() {
		
		// The switch sees the old step while currentStep already holds the new one: from step 1 it
		// becomes 2, showCurrentStep reveals page two, and page one animates out as page two comes
		// in.
		switch (this.currentStep++) {
		
		case 1:
			
			// Move to second configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageOne, this.pageTwo);
			break;
		case 2:
			
			// Move to third configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageTwo, this.pageThree);
			break;
		case 3:
			
			// Move to fourth configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageThree, this.pageFour);
			break;
		// Reached from page four; currentStep is now 5 and no page is shown again before
		// finishing.
		case 4:
			
			// We are finished.  Don't show the full intro again.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Each preference is written and committed in its own edit.
			prefs.edit().putBoolean("show_full_intro", false).commit();
			
			// Set camera alerts as on.
			prefs.edit().putBoolean("use_camera", true).commit();
			
			// If we were started from the main activity, set the display mode.
			if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("RunByMain")) {
				// Only when the launching intent carried RunByMain as true; with no extras the
				// null test stops the check.
				prefs.edit().putInt("display_mode", 1).commit();
			}
			
			// Finish successfully.
			this.finishWithResult(Activity.RESULT_OK);
			break;
		}
	}
	
	@Override
	protected final void previousStep() {
		
		// Post-decrement again: from step 1 currentStep drops to 0 and the intro ends cancelled;
		// from step 3 it becomes 2, page three animates out and page two comes in.
		switch (this.currentStep--) {
		
		case 1:
			
			// Back from the first screen is the exit action.
			this.finishWithResult(Activity.RESULT_CANCELED);
			break;
		case 2:
			
			// Back to the first configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageTwo, this.pageOne);
			break;
		case 3:
			
			// Back to the second configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageThree, this.pageTwo);
			break;
		case 4:
			
			// Back to the third configuration page.
			this.showCurrentStep();
			this.transitionPages(this.pageFour, this.pageThree);
			break;
		}
	}
	/**
	 * Exactly one page is visible for steps 1 to 4; any other step hides all four and returns
	 * before the title is changed.
	 */
	@Override
	protected final void showCurrentStep() {
		
		// Show the current page of instructions.
		this.pageOne.setVisibility(this.currentStep == 1? View.VISIBLE : View.GONE);
		this.pageTwo.setVisibility(this.currentStep == 2? View.VISIBLE : View.GONE);
		this.pageThree.setVisibility(this.currentStep == 3? View.VISIBLE : View.GONE);
		this.pageFour.setVisibility(this.currentStep == 4? View.VISIBLE : View.GONE);
        
        // Update the title text.
    	int resId;
        switch (this.currentStep) {
        
        case 1:
        	resId = StringIds.introTitlePageOne;
        	break;
        case 2:
        	resId = StringIds.introTitlePageTwo;
        	break;
        case 3:
        	resId = StringIds.introTitlePageThree;
        	break;
        case 4:
        	resId = StringIds.introTitlePageFour;
        	break;
        default:
        	return;
        }
        
        this.titleText.setText(resId);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		
		// Yes only records the answer and lets the intro continue.
		case DialogInterface.BUTTON_POSITIVE:
		
			TrackingLabels.trackEvent(
				TrackingLabels.fullIntroName,
				TrackingLabels.weakCpuName,
				TrackingLabels.yesName,
				1);
			
			break;
			
		// No records the answer, logs the weak-CPU exit and ends with RESULT_CANCELED, so onPause
		// also logs the early-exit event.
		case DialogInterface.BUTTON_NEGATIVE:
		
			TrackingLabels.trackEvent(
				TrackingLabels.fullIntroName,
				TrackingLabels.weakCpuName,
				TrackingLabels.noName,
				0);
			
			FlurryAgent.onEvent(TrackingLabels.exitSinceWeakCpuName);
			
			// Finish the intro.
			this.finishWithResult(Activity.RESULT_CANCELED);
			break;
		}
	}

	/**
	 * Dismissing the dialog with Back ends the intro like No, but without recording an answer.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		// Finish the intro.
		this.finishWithResult(Activity.RESULT_CANCELED);
	}
	
}
