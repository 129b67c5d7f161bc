/*
 * Sends analytics events through the EasyTracker singleton and holds the strings that callers use
 * as event category, action and label. Both send methods drop every exception, so a tracking
 * failure never reaches the caller. Several constants hold the same text, such as yesName and
 * yesAnswerName ("Yes") or settingsName, settingsScreenName and settingsTagName ("Settings"), so
 * events cannot be told apart by that text alone. The fields are public and not final, so an
 * assignment anywhere changes the text for every later event.
 */
package com.norderia.torvoDor;

import com.google.android.apps.analytics.easytracking.EasyTracker;

public final class TrackingLabels {
	
	/**
	 * Sends the event with a value of 0.
	 */
	public static void trackEvent(String category, String action, String label) {
        try {
                // Any exception, including one raised because the tracker is not ready, is
                // dropped, and the event is lost.
                EasyTracker.getTracker().trackEvent(category, action, label,0);
        } catch( Exception e ) { }
	}

	/**
	 * Sends the given integer as the event's value.
	 */
	public static void trackEvent(String category, String action, String label, int value) {
        try {
                EasyTracker.getTracker().trackEvent(category, action, label, value);
        } catch( Exception e ) { }
	}
	
	/**
	 * The strings are sent exactly as written, so changing one changes the text that analytics
	 * records for it.
	 */
	public static String serviceName = "Service";
	public static String clientName = "Client";
	public static String startedName = "Started";
	public static String stoppedName = "Stopped";
	public static String unauthorizedName = "Unauthorized";
	public static String compromisedName = "Compromised";
	public static String sigNotFoundName = "SigNotFound";
	public static String dexNotFoundName = "DexNotFound";
	public static String firstRunName = "FirstRun";
	public static String dialogName = "Dialog";
	public static String disclaimerName = "Disclaimer";
	public static String agreedName = "Agreed";
	public static String disagreedName = "Disagreed";
	public static String introName = "Intro";
	public static String firstIntroName = "FirstIntro";
	public static String buttonName = "Button";
	public static String testName = "Test";
	public static String getMountName = "GetMount";
	public static String smartDrivingName = "SmartDriving";
	public static String augmentedDrivingName = "AugmentedDriving";
	public static String fullIntroName = "FullIntro";
	public static String smartIntroName = "SmartIntro";
	public static String testIntroName = "TestIntro";
	public static String nextName = "Next";
	public static String weakCpuName = "WeakCPU";
	public static String yesName = "Yes";
	public static String noName = "No";
	public static String augmentedName = "Augmented";
	public static String buttonBoardName = "ButtonBoard";
	public static String phoneName = "Phone";
	public static String navigationName = "Navigation";
	public static String musicName = "Music";
	public static String galleryName = "Gallery";
	public static String snapshotName = "Snapshot";
	public static String facebookName = "Facebook";
	public static String backToArName = "BackToAR";
	public static String toggleCameraName = "ToggleCamera";
	public static String backName = "Back";
	public static String tapName = "Tap";
	public static String gpsName = "GPS";
	public static String speedName = "Speed";
	public static String weatherName = "Weather";
	public static String bubbleName = "Bubble";
	public static String screenName = "Screen";
	public static String menuName = "Menu";
	/**
	 * Holds the same text as introName.
	 */
	public static String introPageName = "Intro";
	public static String settingsName = "Settings";
	public static String shareName = "Share";
	public static String accessoriesName = "Accessories";
	public static String helpName = "Help";
	public static String exitName = "Exit";
	public static String analyticsName = "Analytics";
	public static String showName = "Show";
	public static String quitDialogName = "QuitDialog";
	public static String runInBackgroundName = "RunInBackground";
	public static String cancelName = "Cancel";
	public static String calibrationDialogName = "CalibrationDialog";
	public static String doneName = "Done";
	public static String laterName = "Later";
	public static String facebookDialogName = "FacebookDialog";
	public static String loginName = "Login";
	public static String askLaterName = "AskLater";
	public static String neverShareName = "NeverShare";
	public static String videoRecDialogName = "VideoRecDialog";
	public static String upgradeName = "Upgrade";
	public static String tryName = "Try";
	public static String unmountDialogName = "UnmountDialog";
	public static String alwaysName = "Always";
	/**
	 * Hold the same texts as yesName and noName.
	 */
	public static String yesAnswerName = "Yes";
	public static String noAnswerName = "No";
	public static String settingsScreenName = "Settings";
	public static String testModeName = "TestMode";
	public static String aboutScreenName = "AboutScreen";
	public static String upgradeAppName = "UpgradeApp";
	public static String shareOnFacebookName = "ShareOnFacebook";
	public static String authorizeName = "Authorize";
	public static String narratorName = "Narrator";
	public static String askToInstallTtsName = "AskToInstallTTS";
	public static String installTtsName = "InstallTTS";
	public static String askToOpenAccessibilityName = "AskToOpenAccessibility";
	public static String openAccessibilityName = "OpenAccessibility";
	public static String visualCalibrationName = "VisualCalibration";
	public static String carLocatorName = "CarLocator";
	public static String myLocationName = "MyLocation";
	public static String carLocationName = "CarLocation";
	public static String existsName = "Exists";
	public static String waitingName = "Waiting";
	public static String thumbnailName = "Thumbnail";
	public static String loadParkingDataName = "LoadParkingData";
	public static String sdNotMountedName = "SDNotMounted";
	public static String noDataName = "NoData";
	/**
	 * Sent with this exact spelling, and it must match the other constants that use it.
	 */
	public static String dataCurruptedName = "DataCurrupted";
	public static String noSnapshotName = "NoSnapshot";
	public static String noLocationName = "NoLocation";
	public static String noSnapshotAndLocationName = "NoSnapshotAndLocation";
	public static String allOkName = "AllOK";
	public static String newParkingSpotName = "NewParkingSpot";
	public static String saveParkingDataName = "SaveParkingData";
	public static String folderCreationFailedName = "FolderCreationFailed";
	public static String withSnapshotName = "WithSnapshot";
	public static String withoutSnapshotName = "WithoutSnapshot";
	public static String getCreditsName = "GetCredits";
	public static String buyName = "Buy";
	public static String narratorTagName = "Narrator";
	public static String narratedName = "Narrated";
	public static String notificationName = "Notification";
	public static String askedToRateName = "AskedToRate";
	public static String askedToLikeName = "AskedToLike";
	public static String askedToShareName = "AskedToShare";
	public static String ratedName = "Rated";
	public static String likedName = "Liked";
	public static String summaryName = "Summary";
	public static String closeName = "Close";
	public static String supportName = "Support";
	public static String parkingSnapshotName = "ParkingSnapshot";
	public static String savedName = "Saved";
	public static String notFoundName = "NotFound";
	public static String saveFailedName = "SaveFailed";
	public static String errorCreatingDirName = "ErrorCreatingDir";
	public static String errorSavingDataName = "ErrorSavingData";
	public static String errorSavingSnapshotName = "ErrorSavingSnapshot";
	public static String exceptionName = "Exception";
	public static String installName = "Install";
	public static String referralName = "Referral";
	
	/**
	 * Most names from here on end in TagName and repeat texts from above; for example phoneName
	 * and phoneTagName both hold "Phone". Each pair therefore reports the same string.
	 */
	public static String mainIntroName = "MainIntro";
	public static String testDriveName = "TestDrive";
	public static String getMountTagName = "GetMount";
	public static String drivingAssistantName = "DrivingAssistant";
	public static String augmentedTagName = "Augmented";
	public static String exitBeforeEulaName = "ExitBeforeEULA";
	public static String exitAfterEulaName = "ExitAfterEULA";
	public static String exitBeforeIntroEndName = "ExitBeforeIntroEnd";
	public static String exitSinceWeakCpuName = "ExitSinceWeakCPU";
	public static String noDetectionName = "NoDetection"; 
	public static String fullDetectionName = "FullDetection";
	public static String onlyCarName = "OnlyCar";
	public static String onlyLaneName = "OnlyLane";
	public static String augmentedIntroName = "AugmentedIntro";
	public static String buttonClickName = "ButtonClick";
	public static String phoneTagName = "Phone";
	public static String musicTagName = "Music";
	public static String navigationTagName = "Navigation";
	public static String galleryTagName = "Gallery";
	public static String snapshotTagName = "Snapshot";
	public static String facebookTagName = "Facebook";
	public static String loginTagName = "Login";
	public static String neverName = "Never";
	public static String laterTagName = "Later";
	public static String tapTagName = "Tap";
	public static String gpsSettingsName = "GpsSettings";
	public static String changeSpeedUnitsName = "ChangeSpeedUnits";
	public static String changeCarInfoName = "ChangeCarInfo";
	public static String changeWeatherUnitsName = "ChangeWeatherUnits";
	public static String exitTagName = "Exit";
	public static String crashGuardOffName = "CrashGuardOff";
	public static String noAlgorithmName = "NoAlgorithm";
	public static String backgroundName = "Background";
	public static String autoCloseName = "AutoClose";
	public static String unauthorizedTagName = "Unauthorized";
	public static String compromisedTagName = "Compromised";
	public static String sigNotFoundTagName = "SigNotFound";
	public static String dexNotFoundTagName = "DexNotFound";
	/**
	 * The only constant in upper case; it is sent exactly as written.
	 */
	public static String addName = "ADD";
	public static String crashGuardName = "CrashGuard";
	public static String activateName = "Activate";
	public static String deactivateName = "Deactivate";
	public static String menuTagName = "Menu";
	public static String settingsTagName = "Settings";
	public static String shareTagName = "Share";
	public static String accessoriesTagName = "Accessories";
	public static String helpTagName = "Help";
	public static String analyticsTagName = "Analytics";
	public static String carLocatorTagName = "CarLocator";
	public static String errorName = "Error";
	public static String sdNotMountedTagName = "SDNotMounted";
	public static String noDataTagName = "NoData";
	public static String dataCurruptedTagName = "DataCurrupted";
	public static String noSnapshotTagName = "NoSnapshot";
	public static String noLocationTagName = "NoLocation";
	public static String noSnapshotAndLocationTagName = "NoSnapshotAndLocation";
	public static String allOkTagName = "AllOK";
	public static String runIorName = "RunIOR";
	public static String newParkingSpotTagName = "NewParkingSpot";
	public static String folderCreationFailedTagName = "FolderCreationFailed";
	public static String savedWithSnapshotName = "SavedWithSnapshot";
	public static String savedWithoutSnapshotName = "SavedWithoutSnapshot";
	public static String saveCanceledName = "SaveCanceled";
	public static String getCreditsTagName = "GetCredits";
	public static String buyTagName = "Buy";
	public static String cancelTagName = "Cancel";
	public static String purchaseName = "Purchase";
	
}
