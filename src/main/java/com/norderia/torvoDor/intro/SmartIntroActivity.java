package com.norderia.torvoDor.intro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;

/**
 * This activity displays an introduction that ends
 * by turning off the camera and switching the display mode.
 */
public class SmartIntroActivity extends BaseIntroActivity {

	/**
	 * Window features must be requested before any content is set, and the layout is set before
	 * the base onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Hide title and make fullscreen
		Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        //Set the layout
        setContentView(LayoutIds.smartIntro);
        super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected final void configureButtons(ViewScaler scaler) {
		super.configureButtons(scaler);
		//Image view
		scaler.scaleImageView(ViewIds.smartFirstImage);
		scaler.scaleImageView(ViewIds.smartSecondImage);
		scaler.scaleImageView(ViewIds.smartThirdImage);
		scaler.scaleImageView(ViewIds.smartFourthImage);
		scaler.scaleImageView(ViewIds.smartFifthImage);
		//Width
		scaler.scaleWidth(ViewIds.smartWideText);
		//Margins
		scaler.scaleMargins(ViewIds.smartFirstRow);
		scaler.scaleMargins(ViewIds.smartFirstImage);
		scaler.scaleMargins(ViewIds.smartSecondRow);
		scaler.scaleMargins(ViewIds.smartThirdImage);
		scaler.scaleMargins(ViewIds.smartThirdRow);
		scaler.scaleMargins(ViewIds.smartFifthImage);
		scaler.scaleMargins(ViewIds.smartBottomText);
		//Text size
		scaler.scaleTextSize(ViewIds.smartFirstText);
		scaler.scaleTextSize(ViewIds.smartSecondText);
		scaler.scaleTextSize(ViewIds.footerText);
		scaler.scaleTextSize(ViewIds.smartThirdText);
		scaler.scaleTextSize(ViewIds.smartFourthText);
		scaler.scaleTextSize(ViewIds.headerText);
		scaler.scaleTextSize(ViewIds.smartFifthText);
		scaler.scaleTextSize(ViewIds.smartWideText);
		scaler.scaleTextSize(ViewIds.smartBottomText);
	}

	@Override
	protected final void nextStep() {
		// Post-increment: the case is the step being left, and currentStep already holds the new
		// step when showCurrentStep runs. From step 1 it moves to step 2 (page four). From step 2
		// it ends the intro.
		switch (currentStep++) {
		case 1:
			//Switch to the next page and call
			//showCurrentStep() to change to the next
			//step title and hide unnecessary buttons
			showCurrentStep();
			transitionPages(pageThree, pageFour);
			break;
		//End of the intro
		case 2:
			// Finishing turns the camera off and stores display mode 2. The caller starts the
			// detector on RESULT_OK.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferences.edit().putBoolean("use_camera", false).commit();
			preferences.edit().putInt("display_mode", 2).commit();
			finishWithResult(RESULT_OK);
			break;
		}
	}

	@Override
	protected final void previousStep() {
		// Post-decrement: from step 1, back leaves the intro as cancelled. From step 2 it returns
		// to step 1 with page three.
		switch (currentStep--) {
		//Leave the intro
		case 1:
			finishWithResult(RESULT_CANCELED);
			break;
		case 2:
			//Switch back to the previous page
			showCurrentStep();
			transitionPages(pageFour, pageThree);
			break;
		}
	}
	
	//Shows the current step, updating the title and hides buttons
	//that are not necessary for the user
	@Override
	protected final void showCurrentStep() {
		// Exactly one page is visible for steps 1 and 2. Any other step hides both.
		pageThree.setVisibility(currentStep == 1 ? View.VISIBLE : View.GONE);
		pageFour.setVisibility(currentStep == 2 ? View.VISIBLE : View.GONE);
		//Update step title
		int stepTextId;
		switch (currentStep) {
		case 1:
			stepTextId = StringIds.smartStepOneTitle;
			break;
		case 2:
			stepTextId = StringIds.smartStepTwoTitle;
			break;
		default:
			// Out-of-range steps keep the existing title.
			return;
		}
		titleText.setText(stepTextId);
	}

	@Override
	protected final int getStepCount() {
		return 1;
	}
	
	@Override
	protected final String getTrackingPage() {
		return TrackingLabels.smartIntroName;
	}
}
