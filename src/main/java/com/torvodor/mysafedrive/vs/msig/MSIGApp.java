package com.torvodor.mysafedrive.vs.msig;

import com.torvodor.mysafedrive.MySafeDriveApp;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
				formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
				mode = ReportingInteractionMode.TOAST,
				resToastText = R.string.crash_toast_text)
public class MSIGApp extends MySafeDriveApp{
	
}
