/*
 * Runs the in-car detection screen. It builds and scales two interchangeable status panels, a
 * camera overlay and a button board, binds to DetectorService and renders what the service reports
 * through the DetectorCallback methods. onCreate wires the views once. Each onResume reads
 * preferences into the current Statistics session, picks activePanel, starts and binds the service
 * and lays out the screen; onPause releases the binding, the handler and the weather task. The
 * callbacks share speedKmh, carInfoMode, the unit flags and several millisecond timestamps, which
 * decide when the status, sign rows, bubble and lane appear or hide. Taps arrive in onClick, which
 * routes them by overlay state and display mode to unit toggles, app launchers, camera and
 * recording toggles or the display switch.
 */
package com.norderia.torvoDor.ui;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.service.DetectorService;

/**
 * One object acts as service connection, surface callback, click listener and DetectorCallback.
 * onServiceConnected hands it to the service through setCallback, and that is how detection,
 * location and angle updates reach the methods below.
 */
public class DetectorClientActivity extends TrackedActivity implements android.content.ServiceConnection, android.view.SurfaceHolder.Callback, android.view.View.OnClickListener, com.norderia.torvoDor.service.DetectorCallback {
  // General fields
  public static ActivityBinder menuProvider = null;
  /**
   * While true, onClick returns before reading the view id, so every tap routed through it is
   * ignored.
   */
  boolean isClickLocked;
  /**
   * Milliseconds from System.nanoTime, so they are only meaningful as differences against each
   * other and never as wall-clock times. For the sign icon, speed row and distance row, zero means
   * nothing is pending, which is why those timers are tested for > 0 before any timeout check.
   */
  private long lastClockTime, lastIconTime, lastSpeedTime, lastDistanceTime, lastWeatherTime;
  /**
   * Time of the last fix with a nonzero coordinate. updateSpinner treats ten seconds without one
   * as lost GPS, and onLocationFix compares it with lastWeatherTime to pace weather requests.
   * onResume resets it to 0.
   */
  private long lastSensorTime;
  /**
   * isMainDisplay picks primaryPanel over secondaryPanel. isOppositeDisplay mirrors the layout.
   * isSpinnerActive is set through setRecording and makes updateSpinner animate instead of showing
   * GPS off. runByIntro comes from the launching intent and suppresses one analytics event in
   * applyLayout.
   */
  private boolean isMainDisplay, isOppositeDisplay, isSpinnerActive, runByIntro;
  
  /**
   * Intervals compared against the nanoTime-based timestamps: one second for the row and warning
   * holds, three seconds for the sign icon, ten seconds for GPS loss, and thirty seconds and five
   * minutes for weather retry and refresh.
   */
  private final int oneSecondMs = 1000;
  private final int threeSecondsMs = 3 * oneSecondMs;
  private final int thirtySecondsMs = 30 * oneSecondMs;
  private final int fiveMinutesMs = 5 * 60 * oneSecondMs;
  private final int tenSecondsMs = 10 * oneSecondMs;

  private final int frameRate = 15;
  private final int retryLimit = 10;
  private final int threeMinutesSec = 180;

  /**
   * surfaceNeedsBinding records that the preview surface was ready before the service connected,
   * so onServiceConnected can hand it over. useCamera, isMetricUnits and isCelsius mirror the
   * use_camera, list_speed_units and list_temperature_scale preferences and are written back when
   * toggled.
   */
  private boolean surfaceNeedsBinding, useCamera, isMetricUnits, isCelsius;
  /**
   * lastFrameTime is stamped when the service reports a vehicle or a lane drift, and the periodic
   * refresh falls back to the clear status once it is over a second old. weatherRefreshMs is the
   * minimum gap between weather requests.
   */
  private long lastFrameTime, weatherRefreshMs;
  /**
   * Last accepted location values. speedKmh is in km/h and stays 0 until a reading of at least 10
   * arrives. Every time-to-object figure divides by it, so each one tests it for > 0 first.
   */
  private float speedKmh, bearing, bearingRate;

  /**
   * Both strings from the latest valid weather result are kept, so toggleTemperatureScale can
   * switch units without a new request. They stay empty until the first valid reading.
   */
  private String tempCelsiusText = "", tempFahrenheitText = "";
  /**
   * Chooses what the bubble and the sign rows show: seconds to the object, its distance, or
   * relative speed. cycleCarInfo rotates it, and onResume restores it from list_car_info.
   */
  private TripMetric carInfoMode = TripMetric.Time;
  
  // Services
  DetectorService detectorService;
  /**
   * True only when bindService succeeded, so onPause calls unbindService once for each successful
   * bind.
   */
  private boolean isServiceBound;
  /**
   * The current weather request, if any. onLocationFix starts another only when this is null or no
   * longer alive; onPause clears it and drops it.
   */
  private com.norderia.torvoDor.background.WeatherFetcher weatherTask;
  private DialogFactory dialogFactory;
  private ScreenReceiver screenReceiver;

  // Views
  private android.widget.FrameLayout leftPanel, rightPanel, slidePanel;
  private android.view.SurfaceView cameraView;
  private android.view.SurfaceHolder cameraHolder;
  private android.view.View calibrationPanel, overlayPanel;
  private android.widget.ImageView normalBubble, mirroredBubble;
  private android.view.View speedBackground, cameraBadge;
  private android.widget.ImageView bubbleIcon;
  private android.view.View bubbleAlertView;
  /**
   * Top-left corner of the bubble in pixels while it is shown, and null while it is hidden.
   * onAngleChanged uses the null check to keep level feedback off while a vehicle is marked.
   */
  private android.graphics.Point bubblePosition;
  private LaneView laneView;
  private android.widget.TextView clockText, calibrationText, infoText;
  private android.widget.ImageView compassIcon, alertIcon;
  private android.view.View speedRow;
  private android.widget.TextView speedRowText;
  private android.view.View distanceRow;
  private android.widget.TextView distanceText;

  // Main view holders
  private MainViewHolder primaryPanel, secondaryPanel;
  /**
   * The panel that every update writes to. onResume and switchDisplayMode point it at primaryPanel
   * or secondaryPanel, so shared code must go through it to reach whichever layout is shown.
   */
  MainViewHolder activePanel;

  // Animations
  private android.view.animation.Animation showAnimation, hideAnimation;

  /**
   * Analytics screen name for the current mode. switchDisplayMode sends a stopped event under the
   * old name and a started event under the new one.
   */
  private String trackingName;
  private LevelOverlay levelOverlay;
  private BottomMarginDragger touchListener;

  /**
   * Message codes that onPause removes from handler, so no pending timeout or refresh message
   * reaches a paused screen.
   */
  protected final int timeoutMessage = 37507;
  protected final int refreshMessage = 37508;
  /**
   * Created anew in each onResume, then detached and dropped in onPause. startWeatherTask passes
   * it to WeatherFetcher, so a request holds the handler of the resume that started it.
   */
  private ProgressHandler messageHandler;
  protected Handler handler = new StatusHandler(this);

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When initDisplaySize leaves the width at 0, the design size is used instead, so every later
    // ratio such as screenHeight / 480 has a real height to work from.
    com.norderia.torvoDor.torvoDor.initDisplaySize(this);
    if (com.norderia.torvoDor.DebugLog.screenWidth == 0) {
      com.norderia.torvoDor.DebugLog.screenWidth = com.norderia.torvoDor.DebugLog.designWidth;
      com.norderia.torvoDor.DebugLog.screenHeight = com.norderia.torvoDor.DebugLog.designHeightLarge;
    }

    // Android accepts window features only before content is set, so requestWindowFeature must
    // come before setContentView.
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    android.view.Window window = getWindow();
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(com.norderia.torvoDor.LayoutIds.detectorClient);

    dialogFactory = new DialogFactory(this);
    leftPanel = (android.widget.FrameLayout)findViewById(com.norderia.torvoDor.ViewIds.leftPanel);
    rightPanel = (android.widget.FrameLayout)findViewById(com.norderia.torvoDor.ViewIds.rightPanel);
    slidePanel = (android.widget.FrameLayout)findViewById(com.norderia.torvoDor.ViewIds.buttonBoard);

    calibrationPanel = findViewById(com.norderia.torvoDor.ViewIds.calibrationPanel);
    overlayPanel = findViewById(com.norderia.torvoDor.ViewIds.backOverlay);

    // Both holders get the same set of fields from different view ids, so code that goes through
    // activePanel works on either layout. Fields a layout lacks are set to null, and every use of
    // cameraButton, shareButton and alertButton checks for null.
    primaryPanel = new MainViewHolder(this);

    primaryPanel.normalView = findViewById(com.norderia.torvoDor.ViewIds.statusClear);
    primaryPanel.warningView = findViewById(com.norderia.torvoDor.ViewIds.statusCarAhead);
    primaryPanel.cautionView = findViewById(com.norderia.torvoDor.ViewIds.statusBrake);
    primaryPanel.alertView = findViewById(com.norderia.torvoDor.ViewIds.statusDriftRight);
    primaryPanel.infoView = findViewById(com.norderia.torvoDor.ViewIds.statusDriftLeft);
    primaryPanel.gpsView = findViewById(com.norderia.torvoDor.ViewIds.speedPanel);
    
    // Buttons
    primaryPanel.cameraButton = null;
    // Each controller is given this activity as both of its first two arguments, together with a
    // view id and a normal and pressed drawable. onClick tells the buttons apart by view id.
    primaryPanel.phoneButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.phoneButton, com.norderia.torvoDor.DrawableIds.appButton, com.norderia.torvoDor.DrawableIds.appButtonPressed);

    primaryPanel.navigationButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.navigationButton, com.norderia.torvoDor.DrawableIds.appButton, com.norderia.torvoDor.DrawableIds.appButtonPressed);

    primaryPanel.musicButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.musicButton, com.norderia.torvoDor.DrawableIds.appButton, com.norderia.torvoDor.DrawableIds.appButtonPressed);

    primaryPanel.extraButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.captureButton, com.norderia.torvoDor.DrawableIds.captureButton, com.norderia.torvoDor.DrawableIds.captureButtonPressed);

    primaryPanel.shareButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.facebookButton, com.norderia.torvoDor.DrawableIds.shareButton, com.norderia.torvoDor.DrawableIds.shareButtonPressed);

    primaryPanel.alertButton =
        new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.recordButton, com.norderia.torvoDor.DrawableIds.recordButton, com.norderia.torvoDor.DrawableIds.recordButtonPressed);
    // The record button is shown only on SDK 14 and later.
    primaryPanel.alertButton.setVisible(Build.VERSION.SDK_INT >= 14);

    primaryPanel.gpsStatus = findViewById(com.norderia.torvoDor.ViewIds.gpsStatus);
    primaryPanel.spinnerIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.gpsSpinner);
    // updateSpinner casts this tag to Integer and adds one, so it must hold an Integer before the
    // first spinner frame.
    primaryPanel.spinnerIcon.setTag(new Integer(0));
    primaryPanel.spinnerText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.gpsStatusText);
    primaryPanel.infoText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.testDriveInfo);
    primaryPanel.speedText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.speedText);
    primaryPanel.speedUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.speedUnitText);
    primaryPanel.temperatureRow = findViewById(com.norderia.torvoDor.ViewIds.temperatureRow);
    primaryPanel.temperatureText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.temperatureText);
    primaryPanel.temperatureUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.temperatureUnitText);
    primaryPanel.weatherIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.weatherIcon);

    // While the main display is active, onClick maps these three ids to openLocationSettings,
    // toggleSpeedUnits and toggleTemperatureScale.
    findViewById(com.norderia.torvoDor.ViewIds.gpsStatus).setOnClickListener(this);
    findViewById(com.norderia.torvoDor.ViewIds.speedUnitsToggle).setOnClickListener(this);
    findViewById(com.norderia.torvoDor.ViewIds.temperatureRow).setOnClickListener(this);

    primaryPanel.alertValueText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.bubbleValueText);
    primaryPanel.alertUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.bubbleUnitText);
    primaryPanel.bottomBar = findViewById(com.norderia.torvoDor.ViewIds.compass);
    primaryPanel.compassView = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.compassNeedle);
    activePanel = primaryPanel;

    // The board panel uses board layout ids. Its cameraButton is a board button, while its share
    // and alert buttons are null.
    secondaryPanel = new MainViewHolder(this);

    secondaryPanel.normalView = findViewById(com.norderia.torvoDor.ViewIds.boardStatusClear);
    secondaryPanel.warningView = findViewById(com.norderia.torvoDor.ViewIds.boardStatusCarAhead);
    secondaryPanel.cautionView = findViewById(com.norderia.torvoDor.ViewIds.boardStatusBrake);
    secondaryPanel.alertView = findViewById(com.norderia.torvoDor.ViewIds.boardStatusDriftRight);
    secondaryPanel.infoView = findViewById(com.norderia.torvoDor.ViewIds.boardStatusDriftLeft);
    secondaryPanel.gpsView = findViewById(com.norderia.torvoDor.ViewIds.boardSpeedPanel);
    
    // Buttons
    secondaryPanel.cameraButton =
        new BackgroundButtonController(this, this, com.norderia.torvoDor.ViewIds.boardCameraButton, com.norderia.torvoDor.DrawableIds.boardButton, com.norderia.torvoDor.DrawableIds.boardButtonPressed);
    secondaryPanel.phoneButton =
        new BackgroundButtonController(this, this, com.norderia.torvoDor.ViewIds.boardPhoneButton, com.norderia.torvoDor.DrawableIds.boardButton, com.norderia.torvoDor.DrawableIds.boardButtonPressed);
    secondaryPanel.navigationButton =
        new BackgroundButtonController(this, this, com.norderia.torvoDor.ViewIds.boardNavigationButton, com.norderia.torvoDor.DrawableIds.boardButton, com.norderia.torvoDor.DrawableIds.boardButtonPressed);
    secondaryPanel.musicButton =
        new BackgroundButtonController(this, this, com.norderia.torvoDor.ViewIds.boardMusicButton, com.norderia.torvoDor.DrawableIds.boardButton, com.norderia.torvoDor.DrawableIds.boardButtonPressed);
    secondaryPanel.extraButton =
        new BackgroundButtonController(this, this, com.norderia.torvoDor.ViewIds.boardGalleryButton, com.norderia.torvoDor.DrawableIds.boardButton, com.norderia.torvoDor.DrawableIds.boardButtonPressed);
    secondaryPanel.shareButton = null;
    secondaryPanel.alertButton = null;

    secondaryPanel.gpsStatus = findViewById(com.norderia.torvoDor.ViewIds.boardGpsStatus);
    secondaryPanel.spinnerIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.boardGpsSpinner);
    secondaryPanel.spinnerIcon.setTag(new Integer(0));
    secondaryPanel.spinnerText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardGpsStatusText);
    secondaryPanel.infoText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardTestDriveInfo);
    secondaryPanel.speedText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardSpeedText);
    secondaryPanel.speedUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardSpeedUnitText);
    secondaryPanel.temperatureRow = findViewById(com.norderia.torvoDor.ViewIds.boardTemperatureRow);
    secondaryPanel.temperatureText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardTemperatureText);
    secondaryPanel.temperatureUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardTemperatureUnitText);
    secondaryPanel.weatherIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.boardWeatherIcon);

    findViewById(com.norderia.torvoDor.ViewIds.boardGpsStatus).setOnClickListener(this);
    findViewById(com.norderia.torvoDor.ViewIds.boardSpeedToggle).setOnClickListener(this);
    findViewById(com.norderia.torvoDor.ViewIds.boardTemperatureRow).setOnClickListener(this);

    // The alert value and unit can be clicked only on the board, where onClick turns a tap on them
    // into cycleCarInfo.
    findViewById(com.norderia.torvoDor.ViewIds.boardAlertValueText).setOnClickListener(this);
    findViewById(com.norderia.torvoDor.ViewIds.boardAlertUnitText).setOnClickListener(this);
    secondaryPanel.alertValueText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardAlertValueText);
    secondaryPanel.alertUnitText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardAlertUnitText);
    secondaryPanel.bottomBar = findViewById(com.norderia.torvoDor.ViewIds.boardCompass);
    secondaryPanel.compassView = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.boardCompassNeedle);
    if (com.norderia.torvoDor.DebugLog.screenHeight > 480) {
      // Enlarge the view by the screen height ratio, capped at the screen size
      float ratio = com.norderia.torvoDor.DebugLog.screenHeight / 480.0f;
      android.view.View sizedView = findViewById(com.norderia.torvoDor.ViewIds.boardButtons);
      // measure(0, 0) passes UNSPECIFIED specs, so the measured size is the content's natural size
      // before any layout pass. With screenHeight 720 the ratio is 1.5, and a 400 x 200 block
      // becomes 600 x 300, each side capped at the screen width or height.
      sizedView.measure(0, 0);
      android.view.ViewGroup.LayoutParams sizedParams = sizedView.getLayoutParams();
      sizedParams.width = Math.min(com.norderia.torvoDor.DebugLog.screenWidth, (int)(sizedView.getMeasuredWidth() * ratio));
      sizedParams.height = Math.min(com.norderia.torvoDor.DebugLog.screenHeight, (int)(ratio * sizedView.getMeasuredHeight()));
      sizedView.setLayoutParams(sizedParams);
    }
    leftPanel.measure(0, 0);
    // The measured width of leftPanel is stored globally as leftPanelWidth, so any later change to
    // leftPanel's content width shifts whatever reads that value.
    com.norderia.torvoDor.DebugLog.leftPanelWidth = leftPanel.getMeasuredWidth();
    
    normalBubble = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.bubblePointer);
    mirroredBubble = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.bubblePointerMirrored);
    
    speedBackground = findViewById(com.norderia.torvoDor.ViewIds.cameraTile);
    cameraBadge = findViewById(com.norderia.torvoDor.ViewIds.cameraBadge);
    bubbleIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.carScanIcon);
    // cycleBubbleIcon reads this tag as an Integer frame index, starting from 0.
    bubbleIcon.setTag(0);
    bubbleAlertView = findViewById(com.norderia.torvoDor.ViewIds.bubble);
    laneView = (LaneView)findViewById(com.norderia.torvoDor.ViewIds.laneView);

    // onClick acts on cameraTile only on the board, and on the bubble only on the main display.
    speedBackground.setOnClickListener(this);
    bubbleIcon.setOnClickListener(this);
    bubbleAlertView.setOnClickListener(this);

    clockText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.clockText);
    calibrationText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.blackImageText);
    infoText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.boardHint);
    compassIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.gpsIcon);
    alertIcon = (android.widget.ImageView)findViewById(com.norderia.torvoDor.ViewIds.speedLimitSign);
    speedRow = findViewById(com.norderia.torvoDor.ViewIds.speedRow);
    speedRowText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.speedRowText);
    distanceRow = findViewById(com.norderia.torvoDor.ViewIds.distanceRow);
    distanceText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.distanceText);

    // The calibration and overlay controllers are not stored. Their taps reach onClick, which
    // handles them only while their panel is visible.
    new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.calibrationDoneButton, com.norderia.torvoDor.DrawableIds.calibrationButton, com.norderia.torvoDor.DrawableIds.calibrationButtonPressed);
    new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.calibrationSkipButton, com.norderia.torvoDor.DrawableIds.calibrationButton, com.norderia.torvoDor.DrawableIds.calibrationButtonPressed);

    new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.backgroundButton, com.norderia.torvoDor.DrawableIds.overlayButton, com.norderia.torvoDor.DrawableIds.overlayButtonPressed);
    new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.exitButton, com.norderia.torvoDor.DrawableIds.overlayButton, com.norderia.torvoDor.DrawableIds.overlayButtonPressed);
    new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.overlayCancelButton, com.norderia.torvoDor.DrawableIds.overlayButton, com.norderia.torvoDor.DrawableIds.overlayButtonPressed);

    // The quit overlay, the intro banner and the board slide all share these two animations.
    // switchDisplayMode sets a listener on whichever one it starts.
    showAnimation = android.view.animation.AnimationUtils.loadAnimation(this, com.norderia.torvoDor.AnimIds.show);
    hideAnimation = android.view.animation.AnimationUtils.loadAnimation(this, com.norderia.torvoDor.AnimIds.hide);

    cameraView = (android.view.SurfaceView)findViewById(com.norderia.torvoDor.ViewIds.cameraView);
    cameraView.setOnClickListener(this);
    // With the activity as holder callback, surfaceChanged and surfaceDestroyed either pass the
    // surface to the service or record that it must be passed later. The push-buffer type is the
    // one older Android releases require for a camera preview surface.
    cameraHolder = cameraView.getHolder();
    cameraHolder.addCallback(this);
    cameraHolder.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    // Weather refresh starts at five minutes. onWeatherResult shortens it to thirty seconds after
    // an invalid reading and restores it after a valid one.
    weatherRefreshMs = fiveMinutesMs;
    // The receiver is registered here and unregistered in onDestroy, so it lives as long as the
    // activity object, not only while the activity is resumed.
    screenReceiver = new ScreenReceiver(this);
    screenReceiver.register();

    android.graphics.Typeface boldCondensed =
        android.graphics.Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
    ((android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.backOverlayTitle)).setTypeface(boldCondensed);
    ((android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.calibrationTitle)).setTypeface(boldCondensed);
    ((android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.startupTitle)).setTypeface(boldCondensed);

    // The single-argument scaler handles most views. The two later instances take explicit
    // factors, one for the hood line and one for the board compass.
    com.norderia.torvoDor.ViewScaler scaler = new com.norderia.torvoDor.ViewScaler(this);
    scaler.scaleView(com.norderia.torvoDor.ViewIds.bubble);
    scaler.scaleView(com.norderia.torvoDor.ViewIds.levelGuide);
    scaler.scaleView(com.norderia.torvoDor.ViewIds.calibrationButtons);
    scaler.scaleView(com.norderia.torvoDor.ViewIds.backOverlayIcon);
    scaler.scaleView(com.norderia.torvoDor.ViewIds.startupCard);
    
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.facebookButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.captureButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.facebookIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.recordButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.compassNeedle);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.compassDial);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.compassHeading);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.compassCap);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.compassGlass);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.gpsIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardStatusDivider);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.statusDivider);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardWeatherDivider);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.weatherDivider);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardTileDivider);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.gpsSpinner);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.weatherIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.phoneButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.phoneIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.navigationButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.navigationIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.musicButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.musicIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardGpsSpinner);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardWeatherIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.carScanIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardCameraIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardPhoneIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardNavigationIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardMusicIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.boardGalleryIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.backgroundButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.exitButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.overlayCancelButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.calibrationDoneButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.calibrationSkipButton);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.hoodArrowLeft);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.hoodArrowRight);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.backgroundIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.exitIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.overlayCancelIcon);
    scaler.scaleImageView(com.norderia.torvoDor.ViewIds.startupIcon);
    
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.bubbleValueText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.infoRows);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.recordButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.compass);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.gpsSpeedLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardHint);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.gpsIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.calibrationButtons);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.backOverlayIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.startupCard);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.speedText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.speedUnitText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.temperatureText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.temperatureUnitText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.phoneRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.phoneIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.navigationRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.navigationIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.musicRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.musicIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardStatusClear);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardLeftColumn);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardGpsSpinner);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardSpeedText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardSpeedUnitText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardTemperatureText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardTemperatureUnitText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.cameraTile);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.carScanIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardCompass);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardCameraButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardCameraIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardPhoneButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardPhoneIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardNavigationButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardNavigationIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardMusicButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardMusicIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardGalleryButton);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.boardGalleryIcon);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.backgroundRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.backOverlayDivider);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.exitRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.backOverlayButtons);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.backgroundLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.overlayCancelRow);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.exitLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.overlayCancelLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.calibrationDoneLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.calibrationSkipLabel);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.calibrationText);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.calibrationNote);
    scaler.scaleMargins(com.norderia.torvoDor.ViewIds.recordColumn);

    scaler.scaleMinSize(com.norderia.torvoDor.ViewIds.statusDivider);
    scaler.scaleMinSize(com.norderia.torvoDor.ViewIds.weatherDivider);
    
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.compassNeedle);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.compassDial);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.compassHeading);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.compassCap);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.compassGlass);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.blackImageText);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.gpsSettingsHint);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.boardAlertValueText);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.boardAlertUnitText);
    scaler.scalePadding(com.norderia.torvoDor.ViewIds.backOverlayButtons);
    
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.clockText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.bubbleValueText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.bubbleUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.gpsSpeedLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardHint);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.blackImageText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.gpsSettingsHint);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.gpsStatusText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.speedText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.speedUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.temperatureText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.temperatureUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.testDriveInfo);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.phoneLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.navigationLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.musicLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardGpsStatusText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardSpeedText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardSpeedUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardTemperatureText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardTemperatureUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardTestDriveInfo);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardAlertValueText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardAlertUnitText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardCameraLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardPhoneLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardNavigationLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardMusicLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.boardGalleryLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.backOverlayTitle);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.calibrationTitle);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.startupTitle);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.backgroundLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.exitLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.overlayCancelLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.calibrationDoneLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.calibrationSkipLabel);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.calibrationText);
    scaler.scaleTextSize(com.norderia.torvoDor.ViewIds.calibrationNote);

    // Unlike the boardButtons block, this runs for every screen height, and the compound
    // assignments cast back to int. On a 720-pixel-high screen a 120-pixel width becomes 180; on a
    // 320-pixel screen it becomes 80.
    android.view.View scalable = findViewById(com.norderia.torvoDor.ViewIds.speedPanel);
    android.view.ViewGroup.LayoutParams layoutParams = scalable.getLayoutParams();
    layoutParams.width *= com.norderia.torvoDor.DebugLog.screenHeight / 480.0f;
    layoutParams.height *= com.norderia.torvoDor.DebugLog.screenHeight / 480.0f;
    scalable.setLayoutParams(layoutParams);

    // The factor removes 160 height-scaled design pixels from the width and divides the rest by
    // 640. At 800 x 480 it is (800 - 160) / 640 = 1.0; at 1280 x 720 it is (1280 - 240) / 640 =
    // 1.625.
    com.norderia.torvoDor.ViewScaler floatScaler =
        new com.norderia.torvoDor.ViewScaler(this, (com.norderia.torvoDor.DebugLog.screenWidth - 160 * (com.norderia.torvoDor.DebugLog.screenHeight / 480.0f)) / 640);
    floatScaler.scaleImageView(com.norderia.torvoDor.ViewIds.hoodLine);
    floatScaler.scaleMargins(com.norderia.torvoDor.ViewIds.hoodLine);

    secondaryPanel.bottomBar.measure(0, 0);
    secondaryPanel.compassView.measure(0, 0);
    // The board compass parts get 1.2 times the height ratio, which is 1.8 at 720 pixels. The same
    // value is kept on the panel, so updateBearingMatrix scales the needle image by it while the
    // board is active.
    secondaryPanel.scale = 1.2f * (com.norderia.torvoDor.DebugLog.screenHeight / 480.0f);
    com.norderia.torvoDor.ViewScaler scaler2 = new com.norderia.torvoDor.ViewScaler(this, secondaryPanel.scale);
    scaler2.scaleImageView(com.norderia.torvoDor.ViewIds.boardCompassNeedle);
    scaler2.scaleImageView(com.norderia.torvoDor.ViewIds.boardCompassDial);
    scaler2.scaleImageView(com.norderia.torvoDor.ViewIds.boardCompassGlass);
    scaler2.scaleImageView(com.norderia.torvoDor.ViewIds.boardCompassCap);
    scaler2.scaleImageView(com.norderia.torvoDor.ViewIds.boardCompassHeading);

    scaler2.scalePadding(com.norderia.torvoDor.ViewIds.boardCompassNeedle);
    scaler2.scalePadding(com.norderia.torvoDor.ViewIds.boardCompassDial);
    scaler2.scalePadding(com.norderia.torvoDor.ViewIds.boardCompassGlass);
    scaler2.scalePadding(com.norderia.torvoDor.ViewIds.boardCompassCap);
    scaler2.scalePadding(com.norderia.torvoDor.ViewIds.boardCompassHeading);

    // Dragging the hood line goes through touchListener. onResume sets its percent from
    // stats.hoodVisibility, and the calibration Done button saves its percent back to
    // hood_visibility.
    touchListener = new BottomMarginDragger(this);
    findViewById(com.norderia.torvoDor.ViewIds.hoodLine).setOnTouchListener(touchListener);

    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    // Moves the older string preference to the integer one. It runs only while the new key is
    // missing and then writes that key, so later launches skip it. The two matched resource
    // strings give 15 and 30; any other string, including the default, gives 0.
    if (prefs.contains("list_hood_visibility") && !prefs.contains("hood_visibility")) {
      android.content.SharedPreferences.Editor editor = prefs.edit();
      String hoodValue = prefs.getString("list_hood_visibility", getString(com.norderia.torvoDor.StringIds.hoodVisibility0));
      int intValue = 0;

      if (hoodValue.equals(getString(com.norderia.torvoDor.StringIds.hoodVisibility15))) {
        intValue = 15;
      } else if (hoodValue.equals(getString(com.norderia.torvoDor.StringIds.hoodVisibility30))) {
        intValue = 30;
      }

      editor.putInt("hood_visibility", intValue).commit();
    }
  }

  @Override
  protected void onDestroy() {
    // Undoes the receiver registration and the surface callback made in onCreate.
    screenReceiver.unregister();
    cameraHolder.removeCallback(this);
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    // A FlurryAgent session spans onStart to onStop, and started and stopped events under the
    // client name bracket it.
    com.flurry.android.FlurryAgent.onStartSession(this, getString(com.norderia.torvoDor.StringIds.flurryApiKey));
    com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.clientName, com.norderia.torvoDor.TrackingLabels.startedName, "");
  }

  @Override
  public void onStop() {
    com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.clientName, com.norderia.torvoDor.TrackingLabels.stoppedName, "");
    com.flurry.android.FlurryAgent.onEndSession(this);
    super.onStop();
  }

  @Override
  protected android.app.Dialog onCreateDialog(int id) {
    // DialogFactory builds every dialog id passed to showDialog in this class. onPrepareDialog
    // runs before each showing, so the styling is applied again each time.
    return dialogFactory.createDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, android.app.Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    dialogFactory.styleDialog(dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    getMenuInflater().inflate(com.norderia.torvoDor.MenuIds.mainMenu, menu);

    // Only the exit item changes, and only when menuProvider is set: getMode supplies its title
    // and getCount its icon resource.
    if (menuProvider != null) {
      android.view.MenuItem item = menu.findItem(com.norderia.torvoDor.ViewIds.menuExit);
      if (item != null) {
        item.setTitle(menuProvider.getMode());
        item.setIcon(menuProvider.getCount());
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // Every item except exit logs a generic menu event, and then a specific event for that item.
    if (item.getItemId() != com.norderia.torvoDor.ViewIds.menuExit) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.menuTagName);
    }

    int id = item.getItemId();

    if (id == com.norderia.torvoDor.ViewIds.menuIntro) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.mainIntroName);
      // The intro is launched with runByMain true, which adds the RunByMain extra. launchScreen
      // also records the end cause and stops DetectorService before starting the intro.
      launchScreen(com.norderia.torvoDor.intro.IntroductionActivity.class.getName(), com.norderia.torvoDor.data.EndCause.Introduction, true, false);
    } else if (id == com.norderia.torvoDor.ViewIds.menuSettings) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.settingsTagName);
      launchScreen(com.norderia.torvoDor.DebugLog.settingsClassName, com.norderia.torvoDor.data.EndCause.Settings, false, false);
    } else if (id == com.norderia.torvoDor.ViewIds.menuShare) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.shareTagName);
      // The share choice is recorded on the session when one exists, and ShareActivity's static
      // shareRequested flag is set before the screen is launched.
      com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
      if (stats != null) {
        stats.shared = true;
      }
      ShareActivity.shareRequested = true;
      launchScreen(ShareActivity.class.getName(), com.norderia.torvoDor.data.EndCause.Share, false, false);
    } else if (id == com.norderia.torvoDor.ViewIds.menuAccessories) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.accessoriesTagName);
      com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
      if (stats != null) {
        stats.accessories = true;
      }

      // The accessories and help pages open through ACTION_VIEW, with DebugLog.buildQuery appended
      // to the configured base address. Unlike launchScreen, this neither stops DetectorService
      // nor records an end cause.
      startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
          android.net.Uri.parse(getString(com.norderia.torvoDor.StringIds.accessoriesUrl) + com.norderia.torvoDor.DebugLog.buildQuery(this))));
    } else if (id == com.norderia.torvoDor.ViewIds.menuHelp) {
      com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.helpTagName);
      com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
      if (stats != null) {
        stats.help = true;
      }

      startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
          android.net.Uri.parse(getString(com.norderia.torvoDor.StringIds.helpUrl) + com.norderia.torvoDor.DebugLog.buildQuery(this))));
    } else if (id == com.norderia.torvoDor.ViewIds.menuExit) {
      // With menuProvider set, exit hands control to it. Otherwise setAlertsEnabled(true) records
      // Exit, pauses a connected service and finishes.
      if (menuProvider != null) {
        menuProvider.bind(this);        
      } else {
        setAlertsEnabled(true);
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Records why the session ended, stops DetectorService, then starts the target, either as an
   * explicit class or, when isUri is set, as a URI. runByMain adds a boolean RunByMain extra;
   * onResume reads a different extra, RunByIntro.
   */
  protected final void launchScreen(String name, com.norderia.torvoDor.data.EndCause cause, boolean runByMain, boolean isUri) {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    if (stats != null) {
      stats.endCause = cause;
    }
    stopService(new android.content.Intent(this, DetectorService.class));

    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
    if (isUri) {
      intent.setData(android.net.Uri.parse(name));
    } else {
      intent.setClassName(this, name);
    }

    if (runByMain) {
      intent.putExtra("RunByMain", true);
    }

    startActivity(intent);
    overridePendingTransition(com.norderia.torvoDor.AnimIds.launchEnter, com.norderia.torvoDor.AnimIds.launchExit);
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // handled marks the keys this method consumes; other keys fall through to the Activity
    // default. visibility starts as GONE and becomes VISIBLE only for the run-in-background row,
    // when the service is connected and reports background support.
    boolean handled = false;
    int visibility = android.view.View.GONE;

    // Focus, camera and search keys are consumed, so they do nothing on this screen.
    if (keyCode == android.view.KeyEvent.KEYCODE_FOCUS || keyCode == android.view.KeyEvent.KEYCODE_CAMERA || keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
      handled = true;
    } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
      handled = true;      
      com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();

      if (stats != null && stats.testMode) {
        setAlertsEnabled(true);
      } else if (calibrationPanel.getVisibility() == android.view.View.VISIBLE) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.calibrationDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.backName);

        setCalibrationVisible(false);
      } else if (overlayPanel.getVisibility() == android.view.View.GONE) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.backName);

        View launchView = findViewById(com.norderia.torvoDor.ViewIds.backgroundRow);
        if (detectorService != null && detectorService.isBackgroundEnabled()) {
          visibility = android.view.View.VISIBLE;
        }
        launchView.setVisibility(visibility);

        // Opening the overlay passes false to onAlertStateChanged on each button the active panel
        // has. hideView passes true when the overlay closes, so the two sets of calls stay paired.
        View scaleViews = overlayPanel;
        scaleViews.setVisibility(android.view.View.VISIBLE);
        scaleViews.startAnimation(showAnimation);

        if (activePanel.cameraButton != null) {
          activePanel.cameraButton.onAlertStateChanged(false);          
        }
        activePanel.phoneButton.onAlertStateChanged(false);
        activePanel.navigationButton.onAlertStateChanged(false);
        activePanel.musicButton.onAlertStateChanged(false);
        activePanel.extraButton.onAlertStateChanged(false);
        if (activePanel.shareButton != null) {
          activePanel.shareButton.onAlertStateChanged(false);
        }
        if (activePanel.alertButton != null) {
          activePanel.alertButton.onAlertStateChanged(false);
        }
      } else {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.quitDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.backName);

        hideView(overlayPanel);
      }
    } else if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
      // Menu is blocked during test mode and while the quit overlay is open. Otherwise handled
      // stays false and the default menu handling runs.
      com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();

      if (stats != null && stats.testMode) {
        return true;
      }

      if (overlayPanel.getVisibility() == android.view.View.VISIBLE) {
        return true;
      }
    }

    return handled || super.onKeyDown(keyCode, event);
  }

  /**
   * Calibration and the camera controls are shown in turn. The level overlay uses its alternate
   * layout while calibration is up, and it is null before the first onResume, hence the check.
   */
  private void setCalibrationVisible(boolean visible) {
    calibrationPanel.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    findViewById(com.norderia.torvoDor.ViewIds.cameraControls).setVisibility(visible ? android.view.View.GONE : android.view.View.VISIBLE);
    if (levelOverlay != null) {
      levelOverlay.setAlternateLayout(visible);
    }
  }

  /**
   * Closes a panel with the hide animation and passes true to onAlertStateChanged on each present
   * button of the active panel. This is the counterpart of the back key opening the overlay with
   * false.
   */
  private void hideView(View source) {
    source.startAnimation(hideAnimation);
    source.setVisibility(android.view.View.GONE);

    if (activePanel.cameraButton != null) {
      activePanel.cameraButton.onAlertStateChanged(true);
    }
    activePanel.phoneButton.onAlertStateChanged(true);
    activePanel.navigationButton.onAlertStateChanged(true);
    activePanel.musicButton.onAlertStateChanged(true);
    activePanel.extraButton.onAlertStateChanged(true);
    if (activePanel.shareButton != null) {
      activePanel.shareButton.onAlertStateChanged(true);
    }
    if (activePanel.alertButton != null) {
      activePanel.alertButton.onAlertStateChanged(true);
    }
  }

  /**
   * Dismisses the startup banner with the hide animation. onResume hides it without animation when
   * it should not appear.
   */
  public final void hideIntroView() {
    android.view.View introPanel = findViewById(com.norderia.torvoDor.ViewIds.startupBanner);
    introPanel.startAnimation(hideAnimation);
    introPanel.setVisibility(android.view.View.GONE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The frame-time label stays hidden until a detection callback finds show_fps enabled.
    findViewById(com.norderia.torvoDor.ViewIds.frameRateText).setVisibility(android.view.View.GONE);

    // RunByIntro is removed after it is read, so a later resume of the same intent does not count
    // as coming from the intro. applyLayout uses the field and then clears it.
    runByIntro = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("RunByIntro");
    if (runByIntro) {
      getIntent().removeExtra("RunByIntro");
    }

    messageHandler = new ProgressHandler(this);
    android.view.View introPanel = findViewById(com.norderia.torvoDor.ViewIds.startupBanner);

    // The banner message is posted only on a fresh start: not launched from the intro, service not
    // yet running, banner still visible. In any other case the banner is hidden at once.
    if (!runByIntro && !DetectorService.serviceRunning && (introPanel.getVisibility() == android.view.View.VISIBLE)) {
      messageHandler.sendEmptyMessage(com.norderia.torvoDor.ViewIds.msgStatusShown);
    } else {
      introPanel.setVisibility(android.view.View.GONE);
    }

    // Zeroing lastClockTime makes the next removeDetectionState call run its periodic block
    // straight away.
    lastClockTime = 0;
    clockText.setText(android.text.format.DateUtils.formatDateTime(this, System.currentTimeMillis(), android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_CAP_AMPM));

    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    DetectorService.debugMode = prefs.getBoolean("debug_mode", false);

    useCamera = prefs.getBoolean("use_camera", true);
    // display_mode 1 is the main display and any other value is the board; applyLayout writes 1 or
    // 2 back. activePanel is chosen here because the unit labels below are written to it.
    isMainDisplay = (prefs.getInt("display_mode", 1) == 1);
    trackingName = isMainDisplay ? com.norderia.torvoDor.TrackingLabels.augmentedName : com.norderia.torvoDor.TrackingLabels.buttonBoardName;
    activePanel = isMainDisplay ? primaryPanel : secondaryPanel;

    // Metric is decided by comparing the stored string with the metric resource string, so any
    // other stored value counts as imperial. Celsius is decided the same way below.
    isMetricUnits = prefs.getString("list_speed_units", getString(com.norderia.torvoDor.StringIds.speedUnitsMetric)).equals(getString(com.norderia.torvoDor.StringIds.speedUnitsMetric));
    activePanel.speedUnitText.setText(isMetricUnits ? com.norderia.torvoDor.StringIds.unitKph : com.norderia.torvoDor.StringIds.unitMph);

    isCelsius = prefs.getString("list_temperature_scale", getString(com.norderia.torvoDor.StringIds.temperatureCelsius)).equals(getString(com.norderia.torvoDor.StringIds.temperatureCelsius));
    activePanel.temperatureUnitText.setText(isCelsius ? com.norderia.torvoDor.StringIds.unitCelsius : com.norderia.torvoDor.StringIds.unitFahrenheit);

    // An unrecognised list_car_info value leaves carInfoMode as it was.
    String carInfo = prefs.getString("list_car_info", getString(com.norderia.torvoDor.StringIds.carInfoTime));
    if (carInfo.equals(getString(com.norderia.torvoDor.StringIds.carInfoTime))) {
      carInfoMode = TripMetric.Time;
    } else if (carInfo.equals(getString(com.norderia.torvoDor.StringIds.carInfoDistance))) {
      carInfoMode = TripMetric.Distance;
    } else if (carInfo.equals(getString(com.norderia.torvoDor.StringIds.carInfoSpeed))) {
      carInfoMode = TripMetric.Speed;
    }

    com.norderia.torvoDor.SoundPlayer.setVolumeControlEnabled(prefs.getBoolean("max_volume", true));

    // A Statistics session is created only when none is current, so resuming within a session
    // keeps its counters. The fields below are refreshed from preferences on every resume.
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    if (stats == null) {
      stats = com.norderia.torvoDor.data.Statistics.startNew();
      stats.start();
    }

    stats.setButtonBoardActive(!isMainDisplay);
    stats.testMode = prefs.getBoolean("test_mode", false);
    stats.autoActivation = prefs.getBoolean("auto_run_service", false);
    // bringToFront is true only when auto activation is on and auto_run_app is not off.
    stats.bringToFront = stats.autoActivation && prefs.getBoolean("auto_run_app", true);
    stats.autoCloseApp = prefs.getBoolean("auto_close_app", false);
    stats.bgEnabled = prefs.getBoolean("bg_enabled", false);
    stats.bgWhenMounted = prefs.getBoolean("bg_when_mounted", true);
    stats.hoodVisibility = prefs.getInt("hood_visibility", 0);
    stats.showLevels = prefs.getBoolean("show_levels", true);
    stats.showIsa = prefs.getBoolean("show_isa", true);
    stats.carInfoType = carInfoMode.name();
    stats.speedUnits = isMetricUnits ? getString(com.norderia.torvoDor.StringIds.unitKph) : getString(com.norderia.torvoDor.StringIds.unitMph);
    stats.temperatureUnits = prefs.getString("list_temperature_scale", getString(com.norderia.torvoDor.StringIds.temperatureCelsius));
    stats.maxVolume = prefs.getBoolean("max_volume", true);
    stats.bubbleAlert = prefs.getBoolean("bubble_alert", true);
    stats.ldwEnabled = prefs.getBoolean("ldw_alert", true);
    stats.activeSound = prefs.getBoolean("active_sound", true);
    stats.phoneApp = prefs.getString("list_phone_app", "");
    // When SettingsActivity.navigationApp is empty, the navigation default falls back to mapsApp.
    // launchNavigation uses the same default.
    stats.navigationApp = prefs.getString("list_navigation_app", SettingsActivity.navigationApp.equals("") ?
        SettingsActivity.mapsApp : SettingsActivity.navigationApp);
    stats.musicApp = prefs.getString("list_music_app", SettingsActivity.musicApp);
    stats.galleryApp = prefs.getString("list_gallery_app", SettingsActivity.galleryApp);
    stats.facebookShare = prefs.getBoolean("share_on_facebook", false);
    stats.neverShare = prefs.getBoolean("never_share", false);
    stats.burstMode = prefs.getBoolean("burst_mode", false);
    stats.usedNarrator = prefs.getBoolean("used_narrator", false);
    stats.rated = prefs.getBoolean("app_rated", false);
    stats.liked = prefs.getBoolean("app_liked", false);

    isOppositeDisplay = prefs.getBoolean("opposite_display", false);
    // In opposite mode, SDK 9 and later get a raw orientation constant and older versions get the
    // sensor orientation. Otherwise the screen is held in landscape.
    if (isOppositeDisplay) {
      setRequestedOrientation(Build.VERSION.SDK_INT >= 9 ? 8 : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    lastSensorTime = 0;
    // Redraws the compass with the stored bearing and the newly chosen panel's scale.
    updateBearingMatrix();
    // A new LevelOverlay is made on each resume. onAngleChanged, startDetection and
    // setCalibrationVisible rely on it once it exists.
    levelOverlay = new LevelOverlay(this);
    if (touchListener != null) {
      touchListener.setPercent(stats.hoodVisibility);
    }

    // Test or debug mode injects a zero-coordinate fix. onLocationFix replaces its speed with 60,
    // so speedKmh becomes 60 and the speed text reads 60, or 37 in mph, while the zero coordinates
    // skip the GPS and weather branch.
    if (stats.testMode || DetectorService.debugMode) {
      onLocationFix(0.0d, 0.0d, 0.0f, 0.0f, 0.0f, false);
      activePanel.gpsStatus.setVisibility(android.view.View.GONE);
    }

    // The clear status is shown before the service starts reporting.
    showPanel(com.norderia.torvoDor.ViewIds.statusClear);
    // detectorService stays null until onServiceConnected supplies it. startService keeps the
    // service running after it is unbound, and bindService connects it for callbacks;
    // DetectorService.appActive is set before both.
    detectorService = null;
    DetectorService.appActive = true;
    startService(new android.content.Intent(this, DetectorService.class));
    isServiceBound = bindService(new android.content.Intent(this, DetectorService.class), this, android.content.Context.BIND_AUTO_CREATE);
    // applyLayout runs only after isMainDisplay, useCamera, isOppositeDisplay and runByIntro are
    // set, because it reads all of them.
    applyLayout();

    // The last known GPS location, if there is one, starts a weather request at once instead of
    // waiting for the first live fix.
    android.location.LocationManager locationManager = (android.location.LocationManager)getSystemService(android.content.Context.LOCATION_SERVICE);
    android.location.Location location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    if (location != null) {
      startWeatherTask(location.getLongitude(), location.getLatitude());
    }

    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.startedName, "");

    android.content.SharedPreferences prefs2 = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    // show_intro is switched off after any run outside test mode.
    if (!com.norderia.torvoDor.data.Statistics.getCurrent().testMode) {
      prefs2.edit().putBoolean("show_intro", false).commit();
    }

    // Calibration is offered only on the main display and outside test mode, until the Done button
    // has saved the calibrated flag.
    boolean skipCalibration = com.norderia.torvoDor.data.Statistics.getCurrent().testMode
        || (!isMainDisplay)
        || prefs2.getBoolean("calibrated", false);

    setCalibrationVisible(!skipCalibration);
  }

  @Override
  protected void onPause() {
    super.onPause();

    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.stoppedName, "");

    // Pending messages are dropped, and the bubble, lane and level overlay are cleared, so the
    // next resume starts from a blank screen.
    handler.removeMessages(timeoutMessage);
    handler.removeMessages(refreshMessage);

    bubbleAlertView.setVisibility(android.view.View.GONE);
    laneView.setMarkersVisible(false);
    laneView.clearLane();

    if (levelOverlay != null) {
      levelOverlay.hide();
    }
    // setMuted(false) removes the calibration text view from the layout.
    setMuted(false);

    // The handler and the weather task are released here. onResume makes a new handler, and a new
    // weather task is started by onResume or onLocationFix.
    if (messageHandler != null) {
      messageHandler.detach();
      messageHandler = null;
    }

    if (weatherTask != null) {
      weatherTask.clear();
      weatherTask = null;
    }

    // The service hears that the preview stopped before the binding is released, while
    // detectorService is still set.
    if (detectorService != null) {
      detectorService.onPreviewStopped();
    }

    // Unbinding leaves the service running, because onResume also started it with startService.
    if (isServiceBound) {
      unbindService(this);
      isServiceBound = false;
    }

    System.gc();
  }

  // ServiceConnection Methods
  // Listens for the service being available, so we can call methods on it.
  public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
    // The binder is a LocalBinder that returns the service object itself. Once setCallback runs,
    // the service's updates arrive through this activity's DetectorCallback methods.
    detectorService = ((com.norderia.torvoDor.service.LocalBinder)service).getService();
    detectorService.setCallback(this);
    // A surface that became ready before the connection is handed over now, and the flag is
    // cleared.
    if (surfaceNeedsBinding) {
      detectorService.setPreviewDisplay(cameraHolder, isOppositeDisplay);
      surfaceNeedsBinding = false;
    }

    // The primary record button is rebuilt to match the service's state, so it shows the active
    // drawables when a recording is already running.
    if (detectorService.isRecording()) {
      primaryPanel.alertButton =
          new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.recordButton, com.norderia.torvoDor.DrawableIds.recordActive, com.norderia.torvoDor.DrawableIds.recordActivePressed);
    } else {
      primaryPanel.alertButton =
          new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.recordButton, com.norderia.torvoDor.DrawableIds.recordButton, com.norderia.torvoDor.DrawableIds.recordButtonPressed);
    }
  }

  public void onServiceDisconnected(android.content.ComponentName name) {
    // Set to null, and every use checks for that. onResume also clears it before binding.
    detectorService = null;
  }

  // DetectorCallback Methods
  // =========================================================================================================
  @Override
  public final void addDetectionState(com.norderia.torvoDor.service.SmoothingState state) {
    if (calibrationPanel.getVisibility() == View.VISIBLE) {
      return;
    }
    
    if (state.timeToCollision < com.norderia.torvoDor.data.Statistics.getCurrent().redAlert) {
      showPanel(com.norderia.torvoDor.ViewIds.statusBrake);
    } else if (activePanel.cautionView.getVisibility() != android.view.View.VISIBLE) {
      showPanel(com.norderia.torvoDor.ViewIds.statusCarAhead);
    }

    // Stamped so that the periodic block in removeDetectionState keeps the warning for up to a
    // second after the last detection.
    lastFrameTime = System.nanoTime() / 1000000L;

    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

    // show_fps is read from preferences on every call, so changing it takes effect without a
    // resume.
    if (prefs.getBoolean("show_fps", false)) {
      android.widget.TextView frameRateText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.frameRateText);
      frameRateText.setVisibility(android.view.View.VISIBLE);
      frameRateText.setText(String.format("%.1fms", com.norderia.torvoDor.data.MovingAverages.longAverage.windowAverage()));

      // White on black at night, black on white otherwise.
      if (state.night) {
        frameRateText.setTextColor(0xffffffff);
        frameRateText.setBackgroundColor(0xff000000);
      } else {
        frameRateText.setTextColor(0xff000000);
        frameRateText.setBackgroundColor(0xffffffff);
      }
    }
  }

  /**
   * Calibration suppresses this callback entirely. Every call handles lane drift, the sign icon
   * and the two sign rows. The block guarded by lastClockTime refreshes the status, bubble, lane,
   * clock and frame time at most once every 360 ms.
   */
  @Override
  public final void removeDetectionState(com.norderia.torvoDor.service.SmoothingState motionState) {
    if (calibrationPanel.getVisibility() == View.VISIBLE) {
      return;
    }
    
    long curTime = (System.nanoTime() / 1000000L);
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();

    // A nonzero laneOffset shows a drift status, right for positive and left for negative. It also
    // counts as a fresh frame for the one-second hold.
    if ((motionState != null) &&
        (motionState.laneOffset != 0)) {
      showPanel(motionState.laneOffset > 0 ? com.norderia.torvoDor.ViewIds.statusDriftRight : com.norderia.torvoDor.ViewIds.statusDriftLeft);
      lastFrameTime = curTime;
    }

    // Update display
    int drawableId = 0;
    if (motionState != null) {
      // Each recognised speed-limit sign maps to its drawable. Any other sign type leaves
      // drawableId at 0.
      switch (motionState.signType) {
        case Speed10: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit010;
          break;
        }
        case Speed20: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit020;
          break;
        }
        case Speed30: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit030;
          break;
        }
        case Speed40: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit040;
          break;
        }
        case Speed50: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit050;
          break;
        }
        case Speed60: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit060;
          break;
        }
        case Speed70: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit070;
          break;
        }
        case Speed80: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit080;
          break;
        }
        case Speed90: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit090;
          break;
        }
        case Speed100: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit100;
          break;
        }
        case Speed110: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit110;
          break;
        }
        case Speed120: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit120;
          break;
        }
        case Speed130: {
          drawableId = com.norderia.torvoDor.DrawableIds.speedLimit130;
          break;
        }
        default:
          break;
      }
    }

    // A recognised sign shows at once and restarts a three-second hold. With no sign, the icon
    // hides only after the hold has run out: with the sign seen at 1000 ms, a call at 3500 ms
    // keeps it and a call at 4100 ms hides it.
    if (drawableId != 0) {
      alertIcon.setImageResource(drawableId);
      alertIcon.setVisibility(android.view.View.VISIBLE);
      alertIcon.invalidate();
      lastIconTime = curTime;
    } else if ((lastIconTime > 0) && ((curTime - lastIconTime) > threeSecondsMs)) {
      alertIcon.setVisibility(android.view.View.INVISIBLE);
      lastIconTime = 0;
    }

    String result;
    if ((motionState != null) && (motionState.signValue > 0)) {
      // The row is made visible only when the previous call also had a value, so it appears on the
      // second reading in a row. The first reading only fills the text and stamps the time.
      if (lastSpeedTime > 0) {
        speedRow.setVisibility(android.view.View.VISIBLE);
      }

      // Speed mode matches no case here, so in that mode the row text is empty.
      result = "";
      switch (carInfoMode) {
        case Time: {
          // signValue is in metres, as the Distance case labels it, and speedKmh is in km/h.
          // Multiplying by 3.6 gives seconds, truncated to tenths: 47 m at 60 km/h is 2.82, shown
          // as "2.8s". Zero speed shows the infinity sign.
          if (speedKmh > 0) {
            result = String.format("%.1fs", ((int)((motionState.signValue / speedKmh) * 3.6f * 10)) / 10.0f);
          } else {
            result = "\u221e";
          }

          break;
        }
        case Distance: {
          float valueF = motionState.signValue;
          if (!isMetricUnits) {
            // 3.28084 feet per metre, so 47 m shows as 154ft.
            valueF *= 3.28084f;
          }

          result = Integer.toString((int)valueF) + (isMetricUnits ? "m" : "ft");
          break;
        }
        default:
          break;
      }
      speedRowText.setText(result);
      lastSpeedTime = curTime;
    } else if (lastSpeedTime > 0) {
      if (speedRow.getVisibility() == android.view.View.GONE) {
        lastSpeedTime = 0;
      } else if ((curTime - lastSpeedTime) > oneSecondMs) {
        speedRow.setVisibility(android.view.View.GONE);
        lastSpeedTime = 0;
      }
    }

    // Works like the speed row, but is driven by signExtent and shown in distanceRow.
    if ((motionState != null) && (motionState.signExtent > 0)) {
      if (lastDistanceTime > 0) {
        distanceRow.setVisibility(android.view.View.VISIBLE);
      }

      result = "";
      switch (carInfoMode) {
        case Time: {
          if (speedKmh > 0) {
            result = String.format("%.1fs", ((int)((motionState.signExtent / speedKmh) * 3.6f * 10)) / 10.0f);
          } else {
            result = "\u221e";
          }

          break;
        }
        case Distance: {
          float valueF = motionState.signExtent;
          if (!isMetricUnits) {
            valueF *= 3.28084f;
          }

          result = Integer.toString((int)valueF) + (isMetricUnits ? "m" : "ft");
          break;
        }
        default:
          break;
      }
      distanceText.setText(result);
      lastDistanceTime = curTime;
    } else if (lastDistanceTime > 0) {
      // A row that is already GONE just has its timer reset. Otherwise, with no value for over a
      // second, the row is hidden and the timer reset.
      if (distanceRow.getVisibility() == android.view.View.GONE) {
        lastDistanceTime = 0;
      }

      if ((curTime - lastDistanceTime) > oneSecondMs) {
        distanceRow.setVisibility(android.view.View.GONE);
        lastDistanceTime = 0;
      }
    }

    // 360 ms is a minimum gap between runs, not a timer. With calls every 100 ms, the block runs
    // on every fourth call, and it runs only while calls keep arriving.
    if ((curTime - lastClockTime) >= 360L) {
      lastClockTime = curTime;

      // Falls back to clear when no warning was stamped, the last one is over a second old, or the
      // speed is under 25 km/h. At low speed a warning therefore lasts only until the next
      // periodic pass.
      if ((lastFrameTime == 0) || ((curTime - lastFrameTime) > oneSecondMs) || (speedKmh < 25.0f)) {
        showPanel(com.norderia.torvoDor.ViewIds.statusClear);
      }

      // Index 0 holds the value and index 1 the unit, for the bubble or the board alert. Both stay
      // null when motionState is null, but the bubble branch below also requires motionState.
      String[] alertTexts = new String[2];
      if (motionState != null) {
        switch (carInfoMode) {
          case Time: {
            if (speedKmh > 0) {
              // Same truncation as the sign rows: 30 m at 50 km/h is 2.16 s, shown as 2.1.
              float timeToObject = (int)((motionState.distance / speedKmh) * 3.6f * 10) / 10.0f;
              alertTexts[0] = String.format("%.1f", timeToObject);
            } else {
              alertTexts[0] = "\u221e";
            }
            
            alertTexts[1] = getString(com.norderia.torvoDor.StringIds.unitSeconds);
            break;
          }
          case Distance: {
            // In metres, or in feet when imperial, truncated to a whole number: 30 m reads 98.
            float distanceValue = motionState.distance;
            if (!isMetricUnits) {
              distanceValue *= 3.28084f;
            }

            alertTexts[0] = Integer.toString((int)distanceValue);
            alertTexts[1] = getString(isMetricUnits ? com.norderia.torvoDor.StringIds.unitMeters : com.norderia.torvoDor.StringIds.unitFeet);
            break;
          }
          case Speed: {
            // errorValue is multiplied by 3.6 before being subtracted from km/h. With speedKmh 80 and
            // errorValue 10 the result is 80 - 36 = 44 km/h.
            float relativeSpeed = speedKmh - motionState.errorValue * 3.6f;
            // Converted after the subtraction, so the 44 km/h result reads 27 mph.
            if (!isMetricUnits) {
              relativeSpeed *= 0.621371f;
            }

            alertTexts[0] = Integer.toString((int)relativeSpeed);
            alertTexts[1] = getString(isMetricUnits ? com.norderia.torvoDor.StringIds.unitKph : com.norderia.torvoDor.StringIds.unitMph);

            break;
          }
          default:
            break;
        }
      }

      // The bubble appears only for a positive distance and a vehicleTrack strictly between 0
      // and referenceWidth. Anything else hides it and clears the alert texts.
      if (((motionState != null) && (motionState.distance > 0)) &&
          (motionState.vehicleTrack > 0) && (motionState.vehicleTrack < com.norderia.torvoDor.DebugLog.referenceWidth)) {
        // Centres the bubble on the vehicle. vehicleTrack, which was checked against
        // referenceWidth, goes through scaleX to become a screen x.
        int bubbleX = com.norderia.torvoDor.DebugLog.scaleX(motionState.vehicleTrack) - (bubbleAlertView.getMeasuredWidth() / 2);
        // The lift above horizonY shrinks as distance grows. With a 40 px bubble, distance 0
        // lifts 65 * 2 = 130 px and distance 1 lifts 65 * 1.5 = 97.5 px. The result is clamped at
        // 0 so the bubble never leaves the top edge.
        int bubbleY = (int)Math.max(com.norderia.torvoDor.DebugLog.scaleY(motionState.horizonY) - (bubbleAlertView.getMeasuredHeight() + 25) *
            (1.0f + 1.0f / (motionState.distance + 1.0f)), 0.0f);

        // AbsoluteLayout params place the bubble at the computed corner with its measured size.
        bubbleAlertView.setLayoutParams(
            new android.widget.AbsoluteLayout.LayoutParams(
            bubbleAlertView.getMeasuredWidth(), bubbleAlertView.getMeasuredHeight(),
            bubbleX, bubbleY));

        float shadowRadius;
        int textColorId, shadowColorId;

        if (speedKmh > 0) {
          // Seconds to the object: distance in metres over km/h times 3.6. It is compared against
          // stats.bubbleAlertTime with a 0.3 s second band.
          float timeToObject = motionState.distance / speedKmh * 3.6f;

          // The main display colours the bubble. The board instead colours the camera tile and
          // sets matching text and shadow colours on its alert value and unit. With
          // bubbleAlertTime 1.0, 0.8 s is red, 1.2 s yellow and 1.5 s neutral.
          if (isMainDisplay) {
            if (timeToObject < stats.bubbleAlertTime) {
              bubbleAlertView.setBackgroundResource(com.norderia.torvoDor.DrawableIds.bubbleRed);
            } else if (timeToObject < stats.bubbleAlertTime + .3f) {
              bubbleAlertView.setBackgroundResource(com.norderia.torvoDor.DrawableIds.bubbleYellow);
            } else {
              bubbleAlertView.setBackgroundResource(com.norderia.torvoDor.DrawableIds.bubbleNeutral);
            }
          } else {
            if (timeToObject < stats.bubbleAlertTime) {
              speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileRed);

              // In every band the shadow offset is 0 across and -2 down; only the colours change.
              shadowRadius = 2.0f;
              textColorId = com.norderia.torvoDor.ColorIds.white;
              shadowColorId = com.norderia.torvoDor.ColorIds.black;

              secondaryPanel.alertValueText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertValueText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
              secondaryPanel.alertUnitText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertUnitText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
            } else if (timeToObject < stats.bubbleAlertTime + .3f) {
              speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileYellow);

              shadowRadius = 2.0f;
              textColorId = com.norderia.torvoDor.ColorIds.darkGrey;
              shadowColorId = com.norderia.torvoDor.ColorIds.lightYellow;

              secondaryPanel.alertValueText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertValueText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
              secondaryPanel.alertUnitText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertUnitText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
            } else {
              speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileNeutral);
              
              shadowRadius = 2.0f;
              textColorId = com.norderia.torvoDor.ColorIds.lightBlue;
              shadowColorId = com.norderia.torvoDor.ColorIds.black;

              secondaryPanel.alertValueText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertValueText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
              secondaryPanel.alertUnitText.setTextColor(getResources().getColor(textColorId));
              secondaryPanel.alertUnitText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
            }
          }
        } else {
          // At zero speed no time can be computed, so the neutral colours are used.
          if (isMainDisplay) {
            bubbleAlertView.setBackgroundResource(com.norderia.torvoDor.DrawableIds.bubbleNeutral);
          } else {
            speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileNeutral);
            
            shadowRadius = 2.0f;
            textColorId = com.norderia.torvoDor.ColorIds.lightBlue;
            shadowColorId = com.norderia.torvoDor.ColorIds.black;

            secondaryPanel.alertValueText.setTextColor(getResources().getColor(textColorId));
            secondaryPanel.alertValueText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
            secondaryPanel.alertUnitText.setTextColor(getResources().getColor(textColorId));
            secondaryPanel.alertUnitText.setShadowLayer(shadowRadius, 0, -2, getResources().getColor(shadowColorId));
          }
        }

        // The texts go to activePanel, so on the board they land in the alert value and unit views
        // coloured above.
        activePanel.alertValueText.setText(alertTexts[0]);
        activePanel.alertUnitText.setText(alertTexts[1]);
        bubbleIcon.setVisibility(android.view.View.GONE);

        if (bubbleAlertView.getVisibility() != android.view.View.VISIBLE) {
          bubbleAlertView.setVisibility(android.view.View.VISIBLE);
        }
        // Kept so that onAngleChanged can tell that a bubble is on screen.
        bubblePosition = new android.graphics.Point(bubbleX, bubbleY);
      } else {
        // With no valid target, the bubble hides, its texts clear, the tile goes back to the
        // camera-on background and the scanning icon shows again.
        bubblePosition = null;
        if (bubbleAlertView.getVisibility() == android.view.View.VISIBLE) {
          bubbleAlertView.setVisibility(android.view.View.GONE);
        }
        activePanel.alertValueText.setText("");
        activePanel.alertUnitText.setText("");
        speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileCameraOn);
        bubbleIcon.setVisibility(android.view.View.VISIBLE);
      }

      // The lane is drawn only with a positive auxValue, a positive laneRight and a nonzero
      // speed. Otherwise it is cleared.
      if (((motionState != null) && (motionState.auxValue > 0)) &&
          (speedKmh > 0) && (motionState.laneRight > 0)) {
        laneView.updateLane(motionState.laneLeft, motionState.laneRight, motionState.hoodLine,
            motionState.auxValue,
            motionState.horizonY, motionState.distance);
      } else {
        laneView.clearLane();
      }

      // Lane markers show only in test mode.
      laneView.setMarkersVisible(stats.testMode);

      // Apart from onResume, the clock is refreshed only here, so it advances only while detection
      // callbacks keep arriving.
      clockText.setText(android.text.format.DateUtils.formatDateTime(this, System.currentTimeMillis(), android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_CAP_AMPM));
      boolean showFps = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_fps", false);

      if (showFps) {
        android.widget.TextView frameRateText = (android.widget.TextView)findViewById(com.norderia.torvoDor.ViewIds.frameRateText);
        frameRateText.setVisibility(android.view.View.VISIBLE);
        frameRateText.setText(String.format("%.1fms", com.norderia.torvoDor.data.MovingAverages.longAverage.windowAverage()));

        if ((motionState != null) && (motionState.night)) {
          frameRateText.setTextColor(0xffffffff);
          frameRateText.setBackgroundColor(0xff000000);
        } else {
          frameRateText.setTextColor(0xff000000);
          frameRateText.setBackgroundColor(0xffffffff);
        }
      }
    }
  }

  @Override
  public final void setRecording(boolean value) {
    isSpinnerActive = value;
  }

  /**
   * Called with each location update. Test and debug mode force the speed to 60. A fix with any
   * nonzero coordinate counts as GPS present: it stamps lastSensorTime, swaps the GPS status for
   * the speed panel and may start a weather request.
   */
  @Override
  public final void onLocationFix(double longitude, double latitude, float bearing, float bearingRate, float speed, boolean isSpeeding) {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    if (DetectorService.debugMode || (stats != null && stats.testMode)) {
      speed = 60.0f;
    }

    if ((longitude != 0) || (latitude != 0)) {
      lastSensorTime = System.nanoTime() / 1000000L;

      if (activePanel.gpsView.getVisibility() != android.view.View.VISIBLE) {
        activePanel.gpsView.setVisibility(android.view.View.VISIBLE);
      }

      if (activePanel.gpsStatus.getVisibility() == android.view.View.VISIBLE) {
        activePanel.gpsStatus.setVisibility(android.view.View.GONE);
      }

      // A new request starts only when none is running and more than weatherRefreshMs has passed
      // since the last one started. With fixes every second and the five-minute gap, that is one
      // request every five minutes.
      if (((weatherTask == null) || !weatherTask.isAlive()) &&
          ((lastSensorTime - lastWeatherTime) > weatherRefreshMs)) {
        startWeatherTask(longitude, latitude);
      }
    }

    // While speedKmh is 0, readings under 10 are dropped and the display keeps its text. For
    // example, 0 and 8 are ignored, 12 is accepted, then 5 and 0 are accepted, after which 7 is
    // ignored again.
    if ((speedKmh == 0) && (speed < 10)) {
      return;
    }

    speedKmh = speed;
    this.bearing = bearing;
    this.bearingRate = bearingRate;

    float value = speed;
    if (!isMetricUnits) {
      value *= 0.621371f;
    }
    activePanel.speedText.setText(Integer.toString((int)value));
    // The speed turns red when the caller flags speeding.
    activePanel.speedText.setTextColor(getResources().getColor(isSpeeding ? com.norderia.torvoDor.ColorIds.red : com.norderia.torvoDor.ColorIds.white));

    updateBearingMatrix();
  }

  /**
   * Builds the needle matrix from scratch on each call: scale first, then rotate by bearing. A
   * panel scale other than 1 takes priority; otherwise the height ratio is applied only when it is
   * above 1, so smaller screens keep the needle unscaled.
   */
  private void updateBearingMatrix() {
    android.graphics.Matrix matrix = new android.graphics.Matrix();
    if (activePanel.scale != 1) {
      matrix.postScale(activePanel.scale, activePanel.scale);
    } else if ((com.norderia.torvoDor.DebugLog.screenHeight / 480.0f) > 1) {
      matrix.postScale(com.norderia.torvoDor.DebugLog.screenHeight / 480.0f, com.norderia.torvoDor.DebugLog.screenHeight / 480.0f);
    }

    // The pivot is half the measured size minus the left and top padding, so a 100 x 100 view with
    // 10 px padding rotates around (40, 40). Before any measure the size is 0, which is why
    // onCreate measures the board needle.
    matrix.postRotate(bearing, (activePanel.compassView.getMeasuredWidth() / 2) - activePanel.compassView.getPaddingLeft(), (activePanel.compassView.getMeasuredHeight() / 2) - activePanel.compassView.getPaddingTop());
    activePanel.compassView.setImageMatrix(matrix);
  }

  @Override
  public final void onAngleChanged(float pitch, float tilt) {
    // There is no feedback with the camera off or before onResume creates levelOverlay.
    if (!useCamera || (levelOverlay == null)) {
      return;
    }

    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    // Real angles are passed only on the main display, with no lane, no bubble, a bearing rate
    // under 15 in magnitude and outside test mode. Every other case sends zeros.
    if (isMainDisplay && !laneView.isActive() && (bubblePosition == null) && (Math.abs(bearingRate) < 15) &&
        ((stats == null) || !stats.testMode)) {
      // The third argument is true only while speedKmh is 0.
      levelOverlay.update(pitch, tilt, speedKmh == 0);
    } else {
      levelOverlay.update(0, 0, false);
    }
  }

  @Override
  public final void setMuted(boolean value) {
    // Shows calibrationText when true and removes it from the layout when false. onPause calls
    // this with false.
    calibrationText.setVisibility(value ? android.view.View.VISIBLE : android.view.View.GONE);
  }

  /**
   * Does nothing in test and debug mode, and nothing within ten seconds of the last fix. After
   * that it clears speeding, shows the GPS status in place of the speed panel, and either advances
   * the spinner or shows the GPS-off icon and text.
   */
  public final void updateSpinner() {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    if (DetectorService.debugMode || (stats != null && stats.testMode)) {
      return;
    }

    long nowMs = System.nanoTime() / 1000000L;
    long deltaMs = nowMs - lastSensorTime;

    if (deltaMs >= tenSecondsMs) {
      int imageId;
      int textId;

      stats.setSpeedingActive(false);
      if (activePanel.gpsStatus.getVisibility() != android.view.View.VISIBLE) {
        activePanel.gpsStatus.setVisibility(android.view.View.VISIBLE);
      }

      if (activePanel.gpsView.getVisibility() == android.view.View.VISIBLE) {
        activePanel.gpsView.setVisibility(android.view.View.GONE);
      }

      if (isSpinnerActive) {
        // The frame index cycles 0, 1, 2, 0. It is added to DrawableIds.gpsSpinner1, so the three spinner
        // drawables must have consecutive resource ids.
        int index = ((Integer)activePanel.spinnerIcon.getTag() + 1) % 3;
        imageId = com.norderia.torvoDor.DrawableIds.gpsSpinner1 + index;
        activePanel.spinnerIcon.setTag(index);
        activePanel.spinnerText.setText(com.norderia.torvoDor.StringIds.gpsSearching);
        activePanel.spinnerText.setTextColor(getResources().getColor(com.norderia.torvoDor.ColorIds.lightBlue));
      } else {
        imageId = com.norderia.torvoDor.DrawableIds.gpsOff;
        textId = com.norderia.torvoDor.StringIds.gpsOff;
        activePanel.spinnerText.setText(textId);
        activePanel.spinnerText.setTextColor(getResources().getColor(com.norderia.torvoDor.ColorIds.white));
      }

      activePanel.spinnerIcon.setImageResource(imageId);
    }
  }

  public final void cycleBubbleIcon() {
    if (bubbleIcon.getVisibility() == android.view.View.VISIBLE) {
      // Cycles 0 to 3 and adds the value to DrawableIds.carScan1, so four consecutive drawable ids are
      // required. Nothing changes while the icon is hidden.
      int icon = ((Integer)bubbleIcon.getTag() + 1) % 4;
      bubbleIcon.setTag(icon);

      int drawableId = icon;
      drawableId += com.norderia.torvoDor.DrawableIds.carScan1;
      bubbleIcon.setImageResource(drawableId);
    }
  }

  @Override
  public final android.content.Context getContext() {
    return this;
  }

  /**
   * Ends this screen. true is a real exit: the session end cause becomes Exit, and a running,
   * connected service is paused. false, used by the run-in-background button, only finishes and
   * leaves the service alone. The switch transition is used only in test mode.
   */
  @Override
  public final void setAlertsEnabled(boolean value) {
    boolean isTesting = false;

    if (value) {
      final com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
      if (stats != null) {
        stats.endCause = com.norderia.torvoDor.data.EndCause.Exit;
        isTesting = stats.testMode;
      }
      if (DetectorService.serviceRunning && (detectorService != null)) {
        detectorService.markPaused();
      }
    }

    finish();
    if (isTesting) {
      overridePendingTransition(com.norderia.torvoDor.AnimIds.switchEnter, com.norderia.torvoDor.AnimIds.switchExit);
    }
  }

  /**
   * Shows the exit dialog only when neither calibration nor the level overlay is active.
   * levelOverlay is read without a null check, so onResume must have run first.
   */
  @Override
  public final void startDetection() {
    if (calibrationPanel.getVisibility() != android.view.View.VISIBLE && !levelOverlay.getActive()) {
      showDialog(com.norderia.torvoDor.ViewIds.dialogExit);
    }
  }

  /**
   * Shows exactly one of the five status views; the primary panel's view ids serve as keys for
   * both panels. Asking again for the current status returns early, so the buttons are not
   * notified on every frame. Any status other than clear calls onAlertDismissed on each present
   * button.
   */
  private void showPanel(int panelIndex) {
    boolean isSameStatus = false;

    if (panelIndex == com.norderia.torvoDor.ViewIds.statusClear) {
      if (activePanel.normalView.getVisibility() == android.view.View.VISIBLE) {
        isSameStatus = true;
      }
    } else if (panelIndex == com.norderia.torvoDor.ViewIds.statusCarAhead) {
      if (activePanel.warningView.getVisibility() == android.view.View.VISIBLE) {
        isSameStatus = true;
      }
    } else if (panelIndex == com.norderia.torvoDor.ViewIds.statusBrake) {
      if (activePanel.cautionView.getVisibility() == android.view.View.VISIBLE) {
        isSameStatus = true;
      }
    } else if (panelIndex == com.norderia.torvoDor.ViewIds.statusDriftRight) {
      if (activePanel.alertView.getVisibility() == android.view.View.VISIBLE) {
        isSameStatus = true;
      }
    } else if (panelIndex == com.norderia.torvoDor.ViewIds.statusDriftLeft) {
      if (activePanel.infoView.getVisibility() == android.view.View.VISIBLE) {
        isSameStatus = true;
      }
    }

    if (!isSameStatus) {
      int mainPanelVis = (panelIndex == com.norderia.torvoDor.ViewIds.statusClear) ? android.view.View.VISIBLE : android.view.View.GONE;
      activePanel.normalView.setVisibility(mainPanelVis);

      mainPanelVis = (panelIndex == com.norderia.torvoDor.ViewIds.statusCarAhead) ? android.view.View.VISIBLE : android.view.View.GONE;
      activePanel.warningView.setVisibility(mainPanelVis);

      mainPanelVis = (panelIndex == com.norderia.torvoDor.ViewIds.statusBrake) ? android.view.View.VISIBLE : android.view.View.GONE;
      activePanel.cautionView.setVisibility(mainPanelVis);

      mainPanelVis = (panelIndex == com.norderia.torvoDor.ViewIds.statusDriftRight) ? android.view.View.VISIBLE : android.view.View.GONE;
      activePanel.alertView.setVisibility(mainPanelVis);

      mainPanelVis = (panelIndex == com.norderia.torvoDor.ViewIds.statusDriftLeft) ? android.view.View.VISIBLE : android.view.View.GONE;
      activePanel.infoView.setVisibility(mainPanelVis);

      if (panelIndex != com.norderia.torvoDor.ViewIds.statusClear) {
        if (activePanel.cameraButton != null) {
          activePanel.cameraButton.onAlertDismissed();
        }
        activePanel.phoneButton.onAlertDismissed();
        activePanel.navigationButton.onAlertDismissed();
        activePanel.musicButton.onAlertDismissed();
        activePanel.extraButton.onAlertDismissed();
        if (activePanel.shareButton != null) {
          activePanel.shareButton.onAlertDismissed();
        }
        if (activePanel.alertButton != null) {
          activePanel.alertButton.onAlertDismissed();
        }
      }
    }
  }

  /**
   * One handler for every wired view. The first matching state wins: a locked click, an open quit
   * overlay, an open calibration panel, then the main display or the board. Each state reacts only
   * to its own ids, so taps on other views do nothing.
   */
  @Override
  public void onClick(View view) {
    if (isClickLocked) {
      return;
    }
    
    com.norderia.torvoDor.data.Statistics stats = null;
    final int id = view.getId();

    if (overlayPanel.getVisibility() == android.view.View.VISIBLE) {
      if (id == com.norderia.torvoDor.ViewIds.backgroundButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.quitDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.runInBackgroundName);
        setAlertsEnabled(false);
      } else if (id == com.norderia.torvoDor.ViewIds.exitButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.quitDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.exitName);
        setAlertsEnabled(true);
      } else if (id == com.norderia.torvoDor.ViewIds.overlayCancelButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.quitDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.cancelName);
        hideView(overlayPanel);
      }
    } else if (calibrationPanel.getVisibility() == android.view.View.VISIBLE) {
      if (id == com.norderia.torvoDor.ViewIds.calibrationDoneButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.calibrationDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.doneName);
        setCalibrationVisible(false);

        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // calibrated stops the panel from reappearing on the next resume. The dragged hood percent
        // is saved and also copied into the current session.
        prefs.edit().putBoolean("calibrated", true).commit();
        prefs.edit().putInt("hood_visibility", touchListener.getPercent()).commit();
        if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
          com.norderia.torvoDor.data.Statistics.getCurrent().hoodVisibility = touchListener.getPercent();
        }
      } else if (id == com.norderia.torvoDor.ViewIds.calibrationSkipButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.calibrationDialogName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.laterName);
        setCalibrationVisible(false);
      }
    } else if (isMainDisplay) {
      if (id == com.norderia.torvoDor.ViewIds.cameraView) {
        stats = com.norderia.torvoDor.data.Statistics.getCurrent();
        // Taps in the first second of the drive, or while the level overlay is active, are
        // ignored. In test mode the argument is false, which matches the current main display, so
        // switchDisplayMode does nothing.
        if (stats != null &&
            (System.currentTimeMillis() - stats.driveStartTime) > oneSecondMs &&
            (levelOverlay == null || !levelOverlay.getActive())) {
          com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.tapName, com.norderia.torvoDor.TrackingLabels.screenName);
          switchDisplayMode(!stats.testMode);
        }
      } else if (id == com.norderia.torvoDor.ViewIds.captureButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.snapshotName);
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.snapshotTagName);

        // A snapshot is requested when the service is connected. Unless never_share is set or
        // FacebookSharer reports a login, the share button is then offered with the show
        // animation.
        if (detectorService != null) {
          detectorService.requestSnapshot();
        }

        if (!android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("never_share", false)) {
          if (!com.norderia.torvoDor.service.FacebookSharer.getInstance(this).isLoggedIn()) {
            com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.showName, com.norderia.torvoDor.TrackingLabels.facebookName);
            // The show animation starts only when setVisible returns true.
            if (activePanel.shareButton.setVisible(true)) {
              activePanel.shareButton.startAnimation(showAnimation);
            }
          }
        }
      } else if (id == com.norderia.torvoDor.ViewIds.facebookButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.facebookName);
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.facebookTagName);
        // The share button hides as the share dialog opens.
        activePanel.shareButton.setVisible(false);
        showDialog(com.norderia.torvoDor.ViewIds.dialogShare);
      } else if (id == com.norderia.torvoDor.ViewIds.recordButton) {
        onAlertClick();
      } else if (id == com.norderia.torvoDor.ViewIds.speedUnitsToggle) {
        toggleSpeedUnits();
      } else if (id == com.norderia.torvoDor.ViewIds.temperatureRow) {
        toggleTemperatureScale();
      } else if (id == com.norderia.torvoDor.ViewIds.gpsStatus) {
        openLocationSettings();
      } else if (id == com.norderia.torvoDor.ViewIds.bubble) {
        cycleCarInfo();
      } else if (id == com.norderia.torvoDor.ViewIds.phoneButton) {
        dialPhone();
      } else if (id == com.norderia.torvoDor.ViewIds.navigationButton) {
        launchNavigation();
      } else if (id == com.norderia.torvoDor.ViewIds.musicButton) {
        launchMusic();
      }
    } else {
      if (id == com.norderia.torvoDor.ViewIds.boardSpeedToggle) {
        // While the GPS status is showing, the speed and temperature areas open location settings
        // instead of toggling units.
        if (activePanel.gpsStatus.getVisibility() == android.view.View.VISIBLE) {
          openLocationSettings();
        } else {
          toggleSpeedUnits();
        }
      } else if (id == com.norderia.torvoDor.ViewIds.boardTemperatureRow) {
        if (activePanel.gpsStatus.getVisibility() == android.view.View.VISIBLE) {
          openLocationSettings();
        } else {
          toggleTemperatureScale();
        }
      } else if (id == com.norderia.torvoDor.ViewIds.cameraTile) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.toggleCameraName);
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.crashGuardName);

        // The activate or deactivate event is logged only when switchCamera succeeds, after
        // useCamera holds its new value.
        if (switchCamera(!useCamera, false)) {
          com.flurry.android.FlurryAgent.logEvent(useCamera ? com.norderia.torvoDor.TrackingLabels.activateName : com.norderia.torvoDor.TrackingLabels.deactivateName);
        }
      } else if ((id == com.norderia.torvoDor.ViewIds.boardAlertValueText) || (id == com.norderia.torvoDor.ViewIds.boardAlertUnitText)) {
        cycleCarInfo();
      } else if (id == com.norderia.torvoDor.ViewIds.boardCameraButton) {
        com.norderia.torvoDor.TrackingLabels.trackEvent(com.norderia.torvoDor.TrackingLabels.augmentedName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.backToArName);

        // Returns to the main display only once the camera is on. If switchCamera launches the
        // intro or fails, the board stays.
        if (switchCamera(true, true)) {
          switchDisplayMode(false);
        }
      } else if (id == com.norderia.torvoDor.ViewIds.boardPhoneButton) {
        dialPhone();
      } else if (id == com.norderia.torvoDor.ViewIds.boardNavigationButton) {
        launchNavigation();
      } else if (id == com.norderia.torvoDor.ViewIds.boardMusicButton) {
        launchMusic();
      } else if (id == com.norderia.torvoDor.ViewIds.boardGalleryButton) {
        if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
          com.norderia.torvoDor.data.Statistics.getCurrent().galleryActivations++;
        }
        com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.galleryName);
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.buttonClickName);
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.galleryTagName);

        // The preference holds three fields split on |, with the package second and the activity
        // class third; the first field is not read here. Any other field count shows a toast.
        String rawPackage = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("list_gallery_app", SettingsActivity.galleryApp);
        String[] parts = rawPackage.split("\\|");
        if (parts.length == 3) {
          launchApp(parts[1], parts[2]);
        } else {
          android.widget.Toast.makeText(this, com.norderia.torvoDor.StringIds.noGalleryApp, android.widget.Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Toggles video recording on the service, and does nothing without a session or a service. Only
   * an appVersion ending in p or v may start recording; other versions get the upgrade dialog.
   * Stopping restores the idle button and, for those other versions, shows a success or failure
   * dialog.
   */
  private void onAlertClick() {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();
    if (stats == null) {
      return;
    }

    if (detectorService == null) {
      return;
    }

    final boolean isPhoneOnlyVersion =
        stats.appVersion.endsWith("p") || stats.appVersion.endsWith("v");

    if (detectorService.isRecording()) {
      final boolean success = detectorService.stopVideoRecording();

      // The controller for the same view is rebuilt with the idle drawables.
      activePanel.alertButton =
          new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.recordButton, com.norderia.torvoDor.DrawableIds.recordButton,
          com.norderia.torvoDor.DrawableIds.recordButtonPressed);

      if (!isPhoneOnlyVersion) {
        showVideoDialog(success);
      }
    } else {
      if (isPhoneOnlyVersion) {
        final boolean success = detectorService.startVideoRecording();

        if (success) {
          activePanel.alertButton =
              new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.recordButton, com.norderia.torvoDor.DrawableIds.recordActive,
                  com.norderia.torvoDor.DrawableIds.recordActivePressed);
        }
      } else {
        showDialog(com.norderia.torvoDor.ViewIds.dialogUpgrade);
      }
    }
  }

  /**
   * A stop request from the service goes through the same toggle as the record button.
   */
  @Override
  public final void stopDetection() {
    onAlertClick();
  }

  final void showVideoDialog(boolean success) {
    showDialog(success ? com.norderia.torvoDor.ViewIds.dialogNotice : com.norderia.torvoDor.ViewIds.dialogWarning);
  }

  /**
   * Counts and logs the activation, then launches the configured app. list_phone_app defaults to
   * an empty string, which splits into one field, so by default the system dialer opens. If
   * starting it throws, a toast is shown.
   */
  private void dialPhone() {
    if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
      com.norderia.torvoDor.data.Statistics.getCurrent().phoneActivations++;
    }

    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.phoneName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.buttonClickName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.phoneTagName);

    String rawPackage = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        .getString("list_phone_app", "");
    String[] parts = rawPackage.split("\\|");

    if (parts.length == 3) {
      launchApp(parts[1], parts[2]);
    } else {
      try {
        startActivity(new android.content.Intent(android.content.Intent.ACTION_DIAL));
        overridePendingTransition(com.norderia.torvoDor.AnimIds.switchEnter, com.norderia.torvoDor.AnimIds.switchExit);
      } catch (Exception ignore) {
        android.widget.Toast.makeText(this, com.norderia.torvoDor.StringIds.noPhoneApp, android.widget.Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Uses the same launch scheme. The default entry is SettingsActivity.navigationApp, or mapsApp
   * when that is empty, matching onResume.
   */
  private void launchNavigation() {
    if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
      com.norderia.torvoDor.data.Statistics.getCurrent().navActivations++;
    }
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.navigationName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.buttonClickName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.navigationTagName);

    String gPackage =
        SettingsActivity.navigationApp.equals("") ? SettingsActivity.mapsApp : SettingsActivity.navigationApp;
    String rawPackage = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("list_navigation_app", gPackage);
    String[] parts = rawPackage.split("\\|");

    if (parts.length == 3) {
      launchApp(parts[1], parts[2]);
    } else {
      android.widget.Toast.makeText(this, com.norderia.torvoDor.StringIds.noNavigationApp, android.widget.Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the same launch scheme, with SettingsActivity.musicApp as the default. An entry without
   * three fields shows a toast.
   */
  private void launchMusic() {
    if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
      com.norderia.torvoDor.data.Statistics.getCurrent().musicActivations++;
    }
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.buttonName, com.norderia.torvoDor.TrackingLabels.musicName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.buttonClickName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.musicTagName);

    String rawPackage = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("list_music_app", SettingsActivity.musicApp);
    String[] parts = rawPackage.split("\\|");

    if (parts.length == 3) {
      launchApp(parts[1], parts[2]);
    } else {
      android.widget.Toast.makeText(this, com.norderia.torvoDor.StringIds.noMusicApp, android.widget.Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Starts an explicit activity in a new task. Any exception is caught, and the result is false
   * only when starting threw.
   */
  private boolean launchApp(String packName, String className) {
    boolean result = false;
    try {
      android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
      intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setClassName(packName, className);

      startActivity(intent);
      overridePendingTransition(com.norderia.torvoDor.AnimIds.switchEnter, com.norderia.torvoDor.AnimIds.switchExit);

      result = true;
    } catch (Exception ignore) {
    }

    return result;
  }

  /**
   * Opens the system location settings. A failure to start them is ignored.
   */
  private void openLocationSettings() {
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.tapName, com.norderia.torvoDor.TrackingLabels.gpsName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.tapTagName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.gpsSettingsName);

    try {
      startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      overridePendingTransition(com.norderia.torvoDor.AnimIds.launchEnter, com.norderia.torvoDor.AnimIds.launchExit);
    } catch (Exception ignore) {
    }
  }

  /**
   * Flips the units, saves the preference string, and redraws the speed from speedKmh at once: 100
   * km/h shows 62 after switching to imperial.
   */
  private void toggleSpeedUnits() {
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.tapName, com.norderia.torvoDor.TrackingLabels.speedName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.tapTagName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.changeSpeedUnitsName);

    android.content.SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    isMetricUnits = !isMetricUnits;
    pref.edit().putString("list_speed_units",
        getString(isMetricUnits ? com.norderia.torvoDor.StringIds.speedUnitsMetric : com.norderia.torvoDor.StringIds.speedUnitsImperial)).commit();
    activePanel.speedUnitText.setText(isMetricUnits ? com.norderia.torvoDor.StringIds.unitKph : com.norderia.torvoDor.StringIds.unitMph);

    float textSpeed = speedKmh;
    if (!isMetricUnits) {
      textSpeed *= 0.621371f;
    }

    activePanel.speedText.setText(Integer.toString((int)textSpeed));
  }

  /**
   * Flips the scale, saves it, and shows the cached text for the new scale. Before the first valid
   * weather result that text is empty.
   */
  private void toggleTemperatureScale() {
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.tapName, com.norderia.torvoDor.TrackingLabels.weatherName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.tapTagName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.changeWeatherUnitsName);

    android.content.SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    isCelsius = !isCelsius;
    pref.edit().putString("list_temperature_scale", getString(isCelsius ? com.norderia.torvoDor.StringIds.temperatureCelsius : com.norderia.torvoDor.StringIds.temperatureFahrenheit)).commit();
    activePanel.temperatureUnitText.setText(isCelsius ? com.norderia.torvoDor.StringIds.unitCelsius : com.norderia.torvoDor.StringIds.unitFahrenheit);
    activePanel.temperatureText.setText(isCelsius ? tempCelsiusText : tempFahrenheitText);
  }

  /**
   * Rotates Time, Distance, Speed and back to Time, and saves the matching string. Nothing is
   * redrawn here; the bubble and rows pick up the new mode on later removeDetectionState calls.
   */
  private void cycleCarInfo() {
    com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.tapName, com.norderia.torvoDor.TrackingLabels.bubbleName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.tapTagName);
    com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.changeCarInfoName);

    int gResId = com.norderia.torvoDor.StringIds.carInfoTime;
    switch (carInfoMode) {
      case Time: {
        carInfoMode = TripMetric.Distance;
        gResId = com.norderia.torvoDor.StringIds.carInfoDistance;
        break;
      }
      case Distance: {
        carInfoMode = TripMetric.Speed;
        gResId = com.norderia.torvoDor.StringIds.carInfoSpeed;
        break;
      }
      case Speed: {
        carInfoMode = TripMetric.Time;
        gResId = com.norderia.torvoDor.StringIds.carInfoTime;
        break;
      }
      default:
        break;
    }

    android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putString("list_car_info", getString(gResId)).commit();
  }

  /**
   * Returns true when the camera already has the requested state or the change worked. Returns
   * false when turning on launches the full intro because show_full_intro is still true
   * (launchScreen also stops the service), when the service is not connected, or when the camera
   * fails to open.
   */
  private boolean switchCamera(boolean value, boolean fromButtonBoard) {
    boolean result = true;

    if (useCamera != value) {
      android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
      boolean showFullIntro = prefs.getBoolean("show_full_intro", true);

      if (value && showFullIntro) {
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.augmentedIntroName);
        launchScreen(com.norderia.torvoDor.intro.FullIntroActivity.class.getName(), com.norderia.torvoDor.data.EndCause.ActivateCam, fromButtonBoard, false);
        result = false;
      } else if (detectorService == null) {
        com.flurry.android.FlurryAgent.logEvent(com.norderia.torvoDor.TrackingLabels.errorName);

        result = false;
      } else {
        // The flag and the preference are stored before the camera is opened, and set back if it
        // fails to open.
        useCamera = value;
        prefs.edit().putBoolean("use_camera", useCamera).commit();

        if (useCamera) {
          if (!detectorService.openCamera()) {
            useCamera = false;
            prefs.edit().putBoolean("use_camera", false).commit();
            result = false;
          } else {
            detectorService.setPreviewDisplay(cameraHolder, isOppositeDisplay);
            secondaryPanel.alertUnitText.setTextColor(getResources().getColor(com.norderia.torvoDor.ColorIds.lightBlue));
            speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileCameraOn);
            cameraBadge.setVisibility(android.view.View.VISIBLE);
            bubbleIcon.setVisibility(android.view.View.VISIBLE);
          }
        } else {
          // Closing the camera sets the camera-off tile and hides the badge and the scanning icon.
          detectorService.closeCamera();          
          onAngleChanged(0, 0);

          speedBackground.setBackgroundResource(com.norderia.torvoDor.DrawableIds.tileCameraOff);
          cameraBadge.setVisibility(android.view.View.GONE);
          bubbleIcon.setVisibility(android.view.View.GONE);
        }
      }
    }

    return result;
  }

  /**
   * Acts only when the requested mode differs from the current one. The target panel copies
   * visibility and texts from the current one, so status, speed and weather carry over, and then
   * becomes activePanel. The slide panel animates in for the board and out for the main display.
   */
  private void switchDisplayMode(boolean isSecondary) {
    if (isMainDisplay == isSecondary) {
      isMainDisplay = !isSecondary;

      com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.stoppedName, "");
      trackingName = isMainDisplay ? com.norderia.torvoDor.TrackingLabels.augmentedName : com.norderia.torvoDor.TrackingLabels.buttonBoardName;
      com.norderia.torvoDor.TrackingLabels.trackEvent(trackingName, com.norderia.torvoDor.TrackingLabels.startedName, "");

      if (com.norderia.torvoDor.data.Statistics.getCurrent() != null) {
        com.norderia.torvoDor.data.Statistics.getCurrent().setButtonBoardActive(isSecondary);
      }

      MainViewHolder activeHolder = isSecondary ? secondaryPanel : primaryPanel;
      activeHolder.normalView.setVisibility(activePanel.normalView.getVisibility());
      activeHolder.warningView.setVisibility(activePanel.warningView.getVisibility());
      activeHolder.cautionView.setVisibility(activePanel.cautionView.getVisibility());
      activeHolder.gpsView.setVisibility(activePanel.gpsView.getVisibility());
      activeHolder.gpsStatus.setVisibility(activePanel.gpsStatus.getVisibility());
      activeHolder.alertView.setVisibility(activePanel.alertView.getVisibility());
      activeHolder.infoView.setVisibility(activePanel.infoView.getVisibility());
      
      activeHolder.alertValueText.setText(activePanel.alertValueText.getText());
      activeHolder.alertUnitText.setText(activePanel.alertUnitText.getText());
      activeHolder.speedText.setText(activePanel.speedText.getText());
      activeHolder.speedUnitText.setText(activePanel.speedUnitText.getText());
      activeHolder.temperatureRow.setVisibility(activePanel.temperatureRow.getVisibility());
      activeHolder.temperatureText.setText(activePanel.temperatureText.getText());
      activeHolder.temperatureUnitText.setText(activePanel.temperatureUnitText.getText());
      activeHolder.weatherIcon.setImageDrawable(activePanel.weatherIcon.getDrawable());

      activePanel = activeHolder;      
      // Redraws the compass for the new panel's scale.
      updateBearingMatrix();

      slidePanel.setVisibility(android.view.View.VISIBLE);
      android.view.animation.Animation animation = isMainDisplay ? hideAnimation : showAnimation;
      slidePanel.startAnimation(animation);

      animation.setAnimationListener(new ActivityAnimationListener(this));
    }
  }

  /**
   * Called by ActivityAnimationListener when the slide animation ends. Back on the main display
   * the slide panel is hidden, as applyLayout does.
   */
  final void onAnimationFinished() {
    if (isMainDisplay) {
      slidePanel.setVisibility(android.view.View.GONE);
    }
  }

  /**
   * Logs one session tag unless the screen came from the intro, saves display_mode, and mirrors
   * the panels, clock, sign icon and buttons for the opposite display. The final branch shows the
   * driving widgets for a session outside test mode; otherwise it hides them and shows the info
   * text.
   */
  final void applyLayout() {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();

    if (!runByIntro) {
      final String tag;
      if ((stats == null) || stats.testMode) {
        tag = com.norderia.torvoDor.TrackingLabels.testDriveName;
      } else if (isMainDisplay) {
        tag = com.norderia.torvoDor.TrackingLabels.augmentedTagName;
      } else {
        tag = com.norderia.torvoDor.TrackingLabels.drivingAssistantName;
      }
      com.flurry.android.FlurryAgent.logEvent(tag);
    }
    runByIntro = false;

    slidePanel.setVisibility(isMainDisplay ? android.view.View.GONE : android.view.View.VISIBLE);
    cameraBadge.setVisibility(useCamera ? android.view.View.VISIBLE : android.view.View.GONE);
    speedBackground.setBackgroundResource(useCamera ? com.norderia.torvoDor.DrawableIds.tileCameraOn : com.norderia.torvoDor.DrawableIds.tileCameraOff);

    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    // Saved as 1 or 2, which fits the == 1 check in onResume.
    prefs.edit().putInt("display_mode", isMainDisplay ? 1 : 2).commit();

    mirroredBubble.setVisibility(isOppositeDisplay ? android.view.View.VISIBLE : android.view.View.GONE);
    normalBubble.setVisibility(isOppositeDisplay ? android.view.View.GONE : android.view.View.VISIBLE);

    // In opposite mode the left panel moves to the right edge and the right panel lays out to its
    // left, so the two columns swap sides.
    android.widget.RelativeLayout.LayoutParams lLayout = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    if (isOppositeDisplay) {
      lLayout.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
    } else {
      lLayout.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);      
    }

    leftPanel.setLayoutParams(lLayout);

    android.widget.RelativeLayout.LayoutParams rLayout = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    if (isOppositeDisplay) {
      rLayout.addRule(android.widget.RelativeLayout.LEFT_OF, com.norderia.torvoDor.ViewIds.leftPanel);
    } else {
      rLayout.addRule(android.widget.RelativeLayout.RIGHT_OF, com.norderia.torvoDor.ViewIds.leftPanel);
    }
    rightPanel.setLayoutParams(rLayout);

    android.widget.FrameLayout.LayoutParams layout = (android.widget.FrameLayout.LayoutParams)clockText.getLayoutParams();
    if (isOppositeDisplay) {
      layout.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
    } else {
      layout.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
    }
    clockText.setLayoutParams(layout);

    android.widget.FrameLayout.LayoutParams iconLayout = (android.widget.FrameLayout.LayoutParams)alertIcon.getLayoutParams();
    if (isOppositeDisplay) {
      iconLayout.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
    } else {
      iconLayout.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
    }
    alertIcon.setLayoutParams(iconLayout);

    android.widget.LinearLayout bottomLayout = (android.widget.LinearLayout)findViewById(com.norderia.torvoDor.ViewIds.recordColumn);
    android.widget.FrameLayout.LayoutParams bottomParams = (android.widget.FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
    if (isOppositeDisplay) {
      bottomParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
    } else {
      bottomParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL;
    }
    bottomLayout.setLayoutParams(bottomParams);

    if (isMainDisplay) {
      android.widget.FrameLayout.LayoutParams parentLayout = (android.widget.FrameLayout.LayoutParams)primaryPanel.bottomBar.getLayoutParams();
      if (isOppositeDisplay) {
        parentLayout.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
      } else {
        parentLayout.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
      }
      primaryPanel.bottomBar.setLayoutParams(parentLayout);
    }

    android.widget.LinearLayout textLayout = (android.widget.LinearLayout)findViewById(com.norderia.torvoDor.ViewIds.infoRows);
    android.widget.FrameLayout.LayoutParams textParams = (android.widget.FrameLayout.LayoutParams)textLayout.getLayoutParams();
    if (isOppositeDisplay) {
      textParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.BOTTOM;
      textLayout.setGravity(android.view.Gravity.LEFT);
    } else {
      textParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM;
      textLayout.setGravity(android.view.Gravity.RIGHT);
    }
    textLayout.setLayoutParams(textParams);

    android.view.View extraButtonView = findViewById(com.norderia.torvoDor.ViewIds.captureButton);
    android.widget.FrameLayout.LayoutParams extraButtonParams = (android.widget.FrameLayout.LayoutParams)extraButtonView.getLayoutParams();
    if (isOppositeDisplay) {
      extraButtonParams.gravity = android.view.Gravity.LEFT;
    } else {
      extraButtonParams.gravity = android.view.Gravity.RIGHT;
    }
    extraButtonView.setLayoutParams(extraButtonParams);

    // The share controller is rebuilt, with mirrored drawables in opposite mode, replacing the
    // primary one set earlier.
    if (isOppositeDisplay) {
      primaryPanel.shareButton =
          new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.facebookButton, com.norderia.torvoDor.DrawableIds.shareButtonMirrored, com.norderia.torvoDor.DrawableIds.shareButtonMirroredPressed);
    } else {
      primaryPanel.shareButton =
          new ImageButtonController(this, this, com.norderia.torvoDor.ViewIds.facebookButton, com.norderia.torvoDor.DrawableIds.shareButton, com.norderia.torvoDor.DrawableIds.shareButtonPressed);
    }

    android.view.View facebookIcon = findViewById(com.norderia.torvoDor.ViewIds.facebookIcon);
    android.widget.FrameLayout.LayoutParams facebookIconParams = (android.widget.FrameLayout.LayoutParams)facebookIcon.getLayoutParams();
    if (isOppositeDisplay) {
      facebookIconParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.BOTTOM;
    } else {
      facebookIconParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM;
    }
    facebookIcon.setLayoutParams(facebookIconParams);

    if ((stats != null) && !stats.testMode) {
      activePanel.infoText.setVisibility(android.view.View.GONE);
      activePanel.bottomBar.setVisibility(android.view.View.VISIBLE);

      // The speed panel comes back only while the GPS status is hidden, so a lost fix keeps the
      // status showing.
      if (activePanel.gpsStatus.getVisibility() != android.view.View.VISIBLE) {
        activePanel.gpsView.setVisibility(android.view.View.VISIBLE);
      }

      findViewById(com.norderia.torvoDor.ViewIds.phoneRow).setVisibility(android.view.View.VISIBLE);
      findViewById(com.norderia.torvoDor.ViewIds.navigationRow).setVisibility(android.view.View.VISIBLE);
      findViewById(com.norderia.torvoDor.ViewIds.musicRow).setVisibility(android.view.View.VISIBLE);
      clockText.setVisibility(android.view.View.VISIBLE);
      // The sign icon is shown only while a sign is still within its hold time.
      alertIcon.setVisibility((lastIconTime == 0) ? android.view.View.GONE : android.view.View.VISIBLE);
      findViewById(com.norderia.torvoDor.ViewIds.recordColumn).setVisibility(android.view.View.VISIBLE);
      findViewById(com.norderia.torvoDor.ViewIds.infoRows).setVisibility(android.view.View.VISIBLE);
      findViewById(com.norderia.torvoDor.ViewIds.facebookIcon).setVisibility(stats.facebookShare ? android.view.View.VISIBLE : android.view.View.GONE);
    } else {
      activePanel.infoText.setVisibility(android.view.View.VISIBLE);
      activePanel.bottomBar.setVisibility(android.view.View.INVISIBLE);
      activePanel.gpsView.setVisibility(android.view.View.GONE);
      activePanel.gpsStatus.setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.phoneRow).setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.navigationRow).setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.musicRow).setVisibility(android.view.View.GONE);
      clockText.setVisibility(android.view.View.GONE);
      alertIcon.setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.recordColumn).setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.infoRows).setVisibility(android.view.View.GONE);
      findViewById(com.norderia.torvoDor.ViewIds.facebookIcon).setVisibility(android.view.View.GONE);
    }
  }

  /**
   * lastWeatherTime marks when the request began, so the gap in onLocationFix counts from the
   * start of a request rather than from its result. The task receives the current messageHandler.
   */
  private void startWeatherTask(double longitude, double latitude) {
    lastWeatherTime = (System.nanoTime() / 1000000L);

    weatherTask = new com.norderia.torvoDor.background.WeatherFetcher(this, messageHandler, longitude, latitude);
    weatherTask.start();
  }

  /**
   * A locality sets city and country together. A country alone is stored only when no city is
   * known yet.
   */
  public final void onWeatherResult(com.norderia.torvoDor.background.WeatherResult result) {
    com.norderia.torvoDor.data.Statistics stats = com.norderia.torvoDor.data.Statistics.getCurrent();

    if (stats != null) {
      if (result.locality != null) {
        stats.city = result.locality;
        stats.country = result.country;
      } else if ((result.country != null) && (stats.city == null)) {
        stats.country = result.country;
      }
    }

    // A temperature of exactly -273.15 means no reading. The display keeps its last values and the
    // next request may start after 30 seconds; a valid reading restores the five-minute gap.
    if (result.temperature == -273.15f) {
      weatherRefreshMs = thirtySecondsMs;
    } else {
      weatherRefreshMs = fiveMinutesMs;

      activePanel.temperatureRow.setVisibility(android.view.View.VISIBLE);
      // Both scales are cached and truncated toward zero: 21.7 gives 21 and 71.
      tempCelsiusText = formatTemperature((int)result.temperature);
      tempFahrenheitText = formatTemperature((int)((result.temperature * 9 / 5) + 32));

      activePanel.temperatureText.setText(isCelsius ? tempCelsiusText : tempFahrenheitText);
      // An icon id of 0 keeps the current image.
      if (result.iconRes != 0) {
        activePanel.weatherIcon.setImageResource(result.iconRes);
      }

      if (stats != null) {
        stats.weather = result.description;
      }
    }
  }

  /**
   * Pads on the left with spaces to three characters: 5 becomes two spaces then 5, while -12 and
   * 100 stay as they are. Longer values are left unchanged.
   */
  private static String formatTemperature(Integer value) {
    String result = value.toString();

    while (result.length() < 3) {
      result = " " + result;
    }

    return result;
  }

  @Override
  public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
    if (detectorService != null) {
      detectorService.setPreviewDisplay(cameraHolder, isOppositeDisplay);
    } else {
      surfaceNeedsBinding = true;
    }
  }

  @Override
  public void surfaceCreated(android.view.SurfaceHolder holder) {
  }

  @Override
  public void surfaceDestroyed(android.view.SurfaceHolder holder) {
    surfaceNeedsBinding = false;
    if (detectorService != null) {
      detectorService.setPreviewDisplay(null, isOppositeDisplay);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int responseCode, android.content.Intent data) {
    super.onActivityResult(requestCode, responseCode, data);

    // Forward the event to Facebook
    com.norderia.torvoDor.service.FacebookSharer.getInstance(this).onActivityResult(requestCode, responseCode, data);
  }
}
