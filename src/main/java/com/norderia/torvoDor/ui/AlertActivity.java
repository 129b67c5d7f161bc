/*
 * Shows a full-screen landscape alert image picked by the static alertType and keeps the screen
 * on. Callers set alertType and lockOrientation before the activity starts. onCreate sizes the
 * four stacked images and picks the orientation. onResume and updateAlertViews then make only the
 * matching image visible. Each update cancels any pending dismissAlert message and posts a new one
 * 500 ms later to AlertDismissHandler, so repeated updates keep pushing that message back. The
 * running activity is also published in the static instance.
 */
package com.norderia.torvoDor.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;

public class AlertActivity extends TrackedActivity {
	
	/**
	 * Read on every updateAlertViews call; a value that matches none of the four checked types
	 * hides all four images.
	 */
	public static AlertType alertType;
	public static boolean lockOrientation = false;
	
	/**
	 * Holds the most recently created activity; nothing in this class clears it.
	 */
	public static AlertActivity instance;
	
	private AlertDismissHandler blinkHandler;
	private ImageView ldwLeftView;
	private ImageView ldwRightView;
	private ImageView yellowCrashView;
	private ImageView redCrashView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Window win = getWindow(); 
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(LayoutIds.alert_activity);
		
		redCrashView = (ImageView) findViewById(ViewIds.redCrashAlertImage);
		// Each image gets at least a 4:3 box sized from the screen height, e.g. a height of 480
		// gives 640 by 480, so the alert fills a landscape screen.
		redCrashView.setMinimumWidth(DebugLog.screenHeight*4/3);
		redCrashView.setMinimumHeight(DebugLog.screenHeight);
		
		yellowCrashView = (ImageView) findViewById(ViewIds.yellowCrashAlertImage);
		yellowCrashView.setMinimumWidth(DebugLog.screenHeight*4/3);
		yellowCrashView.setMinimumHeight(DebugLog.screenHeight);
		
		ldwRightView = (ImageView) findViewById(ViewIds.ldwRightAlertImage);
		ldwRightView.setMinimumWidth(DebugLog.screenHeight*4/3);
		ldwRightView.setMinimumHeight(DebugLog.screenHeight);
		
		ldwLeftView = (ImageView) findViewById(ViewIds.ldwLeftAlertImage);
		ldwLeftView.setMinimumWidth(DebugLog.screenHeight*4/3);
		ldwLeftView.setMinimumHeight(DebugLog.screenHeight);
		
		// When locked, this uses reverse landscape on API 9 and later and a sensor-chosen
		// orientation on older versions; otherwise it uses plain landscape.
		if (lockOrientation) {
			setRequestedOrientation(Build.VERSION.SDK_INT >= 9 ? 
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		instance = this;
		
		blinkHandler = new AlertDismissHandler(this);
		// This first 500 ms message is queued before onResume runs; updateAlertViews then cancels
		// it and starts the timer again.
		blinkHandler.sendMessageDelayed(Message.obtain(blinkHandler, ViewIds.dismissAlert), 500);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so an analytics session spans each started period of
		// the activity.
		com.flurry.android.FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
	}

	@Override
	public void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAlertViews();
	}
	
	public final void updateAlertViews() {
		redCrashView.setVisibility( 
				((alertType == AlertType.RedCrashAlert) ? View.VISIBLE : View.GONE) );
		yellowCrashView.setVisibility( 
				((alertType == AlertType.YellowCrashAlert) ? View.VISIBLE : View.GONE) );
		ldwRightView.setVisibility( 
				((alertType == AlertType.LDWRightAlert) ? View.VISIBLE : View.GONE) );
		ldwLeftView.setVisibility( 
				((alertType == AlertType.LDWLeftAlert) ? View.VISIBLE : View.GONE) );
		
		// Removing first keeps only one dismissAlert message pending and restarts the 500 ms delay
		// from this call.
		blinkHandler.removeMessages(ViewIds.dismissAlert);
		blinkHandler.sendMessageDelayed(Message.obtain(blinkHandler, ViewIds.dismissAlert), 500);
	}
	
}
