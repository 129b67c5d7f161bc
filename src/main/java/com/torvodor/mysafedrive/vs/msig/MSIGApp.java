/*
 * Application class that registers crash reporting and then runs the base application's startup.
 */
package com.torvodor.mysafedrive.vs.msig;

import com.norderia.torvoDor.torvoDorAppBase;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are announced to the user as a toast, using the crash_toast_text string.
 */
@ReportsCrashes(formKey = "",
				formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
				mode = ReportingInteractionMode.TOAST,
				resToastText = R.string.crash_toast_text)
public class MSIGApp extends torvoDorAppBase{
	
	@Override
	public void onCreate() {
		// Crash reports are set up first, so a failure while loading the native library is reported.
		ACRA.init(this);
		super.onCreate();
	}
}
