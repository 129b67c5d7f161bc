/*
 * Shows statistics stored in the default shared preferences under fixed keys, and lets the user
 * share the new points or close the screen. onCreate sets up the layout, routes both buttons to
 * this activity's onClick, and scales text, margins and padding for the display. onResume refills
 * every value each time the screen comes to the front, so values saved while it was hidden appear
 * on return. Either button ends the screen; the share button first opens a chooser with a
 * plain-text message.
 */
package com.norderia.torvoDor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.torvoDor;

public class SummaryActivity extends TrackedActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		torvoDor.initDisplaySize(this);
		
		// Window features must be requested before setContentView; the platform rejects feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutIds.summaryLayout);
		
		// Setup the share button
		new ImageButtonController(this, this, ViewIds.shareButton, DrawableIds.buttonNormal, DrawableIds.buttonPressed);
		
		// Setup the close button
		new ImageButtonController(this, this, ViewIds.closeButton, DrawableIds.buttonNormal, DrawableIds.buttonPressed);
		
		// Scale the various views.
		ViewScaler viewScaler = new ViewScaler(this);
		// These calls follow setContentView because the ids refer to views in that layout.
		viewScaler.fitWidthToContent(ViewIds.summaryPanel);
		viewScaler.scaleImageView(ViewIds.shareButton);
		viewScaler.scaleImageView(ViewIds.closeButton);
		
		viewScaler.scaleTextSize(ViewIds.summaryTitle);
		viewScaler.scaleTextSize(ViewIds.summaryHeadline);
		viewScaler.scaleTextSize(ViewIds.summarySubtitle);
		viewScaler.scaleTextSize(ViewIds.statsHeader);
		viewScaler.scaleTextSize(ViewIds.statsSubheader);
		viewScaler.scaleTextSize(ViewIds.shareLabel);
		viewScaler.scaleTextSize(ViewIds.alertsHeader);
		viewScaler.scaleTextSize(ViewIds.alertsSubheader);
		viewScaler.scaleTextSize(ViewIds.pointsHeader);
		viewScaler.scaleTextSize(ViewIds.pointsSubheader);
		viewScaler.scaleTextSize(ViewIds.summaryFootnote);
		viewScaler.scaleTextSize(ViewIds.summaryNote);
		viewScaler.scaleTextSize(ViewIds.closeLabel);
		viewScaler.scaleMargins(ViewIds.summaryPanel);
		viewScaler.scaleMargins(ViewIds.summaryTitle);
		viewScaler.scaleMargins(ViewIds.driveTimeTitle);
		viewScaler.scaleMargins(ViewIds.driveTimeValue);
		viewScaler.scaleMargins(ViewIds.movingTimeTitle);
		viewScaler.scaleMargins(ViewIds.movingTimeValue);
		viewScaler.scaleMargins(ViewIds.stoppingTimeTitle);
		viewScaler.scaleMargins(ViewIds.stoppingTimeValue);
		viewScaler.scaleMargins(ViewIds.averageSpeedTitle);
		viewScaler.scaleMargins(ViewIds.averageSpeedValue);
		viewScaler.scaleMargins(ViewIds.yellowAlertsTitle);
		viewScaler.scaleMargins(ViewIds.yellowAlertsValue);
		viewScaler.scaleMargins(ViewIds.redAlertsTitle);
		viewScaler.scaleMargins(ViewIds.redAlertsValue);
		viewScaler.scaleMargins(ViewIds.bubbleAlertsTitle);
		viewScaler.scaleMargins(ViewIds.bubbleAlertsValue);
		viewScaler.scaleMargins(ViewIds.ldwAlertsTitle);
		viewScaler.scaleMargins(ViewIds.ldwAlertsValue);
		viewScaler.scaleMargins(ViewIds.newPointsTitle);
		viewScaler.scaleMargins(ViewIds.newPointsValue);
		viewScaler.scaleMargins(ViewIds.totalPointsTitle);
		viewScaler.scaleMargins(ViewIds.totalPointsValue);
		viewScaler.scalePadding(ViewIds.summaryTitle);
		viewScaler.scalePadding(ViewIds.driveTimeTitle);
		viewScaler.scalePadding(ViewIds.driveTimeValue);
		viewScaler.scalePadding(ViewIds.movingTimeTitle);
		viewScaler.scalePadding(ViewIds.movingTimeValue);
		viewScaler.scalePadding(ViewIds.stoppingTimeTitle);
		viewScaler.scalePadding(ViewIds.stoppingTimeValue);
		viewScaler.scalePadding(ViewIds.averageSpeedTitle);
		viewScaler.scalePadding(ViewIds.averageSpeedValue);
		viewScaler.scalePadding(ViewIds.yellowAlertsTitle);
		viewScaler.scalePadding(ViewIds.yellowAlertsValue);
		viewScaler.scalePadding(ViewIds.redAlertsTitle);
		viewScaler.scalePadding(ViewIds.redAlertsValue);
		viewScaler.scalePadding(ViewIds.bubbleAlertsTitle);
		viewScaler.scalePadding(ViewIds.bubbleAlertsValue);
		viewScaler.scalePadding(ViewIds.ldwAlertsTitle);
		viewScaler.scalePadding(ViewIds.ldwAlertsValue);
		viewScaler.scalePadding(ViewIds.newPointsTitle);
		viewScaler.scalePadding(ViewIds.newPointsValue);
		viewScaler.scalePadding(ViewIds.totalPointsTitle);
		viewScaler.scalePadding(ViewIds.totalPointsValue);
		viewScaler.scalePadding(ViewIds.footerCaption);
		viewScaler.scalePadding(ViewIds.footerSubcaption);
	}
	
	public void onStart() {
		super.onStart();
		// The Flurry session starts here and ends in onStop, and each end is marked by a started
		// or stopped event for this screen.
		FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
		
		TrackingLabels.trackEvent(TrackingLabels.summaryName, TrackingLabels.startedName, "");
	}

	public void onStop() {
		// The stop event and session end run in the reverse order of onStart.
		TrackingLabels.trackEvent(TrackingLabels.summaryName, TrackingLabels.stoppedName, "");
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}
	
	protected void onResume() {
		super.onResume();

		// Read on every resume rather than once in onCreate, so the values are current each time
		// the screen is shown.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Update the various fields
		
		// Drive time
		((TextView)findViewById(ViewIds.driveTimeValue)).setText(prefs.getLong("DriveTimeParam", 0) + " min."); 
		
		// Moving time
		((TextView)findViewById(ViewIds.movingTimeValue)).setText(prefs.getLong("MovingTimeParam", 0) + " min."); 
		
		// Stopping time
		((TextView)findViewById(ViewIds.stoppingTimeValue)).setText(prefs.getLong("StoppingTimeParam", 0) + " min."); 
		
		// Speed units
		String units = prefs.getString("SpeedUnitsParam", "");
		
		// Average speed
		((TextView)findViewById(ViewIds.averageSpeedValue)).setText(prefs.getInt("AverageSpeedParam", 0) + " " + units); 
		
		// Yellow alerts
		((TextView)findViewById(ViewIds.yellowAlertsValue)).setText(Integer.toString(prefs.getInt("YellowAlertsParam", 0))); 
		
		// Red alerts
		((TextView)findViewById(ViewIds.redAlertsValue)).setText(Integer.toString(prefs.getInt("RedAlertsParam", 0))); 
		
		// Bubble alerts
		((TextView)findViewById(ViewIds.bubbleAlertsValue)).setText(Integer.toString(prefs.getInt("BubbleAlertsParam", 0))); 
		
		// LDW alerts
		((TextView)findViewById(ViewIds.ldwAlertsValue)).setText(Integer.toString(prefs.getInt("LDWAlertsParam", 0))); 
		
		// New points
		((TextView)findViewById(ViewIds.newPointsValue)).setText(Integer.toString(prefs.getInt("NewPointsParam", 0))); 
		
		// Total points
		((TextView)findViewById(ViewIds.totalPointsValue)).setText(Integer.toString(prefs.getInt("TotalPointsParam", 0))); 
	}

	@Override
	public void onClick(View v) {
		// The share branch builds the message from the same NewPointsParam value shown on screen.
		if (v.getId() == ViewIds.shareButton) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Create an implicit intent to launch the sharing menu
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSummarySubject));
			
			// Set the points in the formatted string and add it to the share intent
			String content = String.format(getString(StringIds.shareSummaryText), prefs.getInt("NewPointsParam", 0));
			sendIntent.putExtra(Intent.EXTRA_TEXT, content);
			
			// The chooser is started before the finish below, so it opens while this screen
			// closes.
			startActivity(Intent.createChooser(sendIntent, getString(StringIds.shareSummaryChooserTitle)));
			
			TrackingLabels.trackEvent(TrackingLabels.summaryName, TrackingLabels.buttonName, TrackingLabels.shareName);
		} else if (v.getId() == ViewIds.closeButton) {
			// Close only logs the click; the finish below does the closing.
			TrackingLabels.trackEvent(TrackingLabels.summaryName, TrackingLabels.buttonName, TrackingLabels.closeName);
		}
		
		// Every click, from either button, finishes the screen.
		finish();
	}

}
