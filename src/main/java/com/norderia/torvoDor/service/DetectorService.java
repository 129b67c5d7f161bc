/*
 * Runs a camera-based driving assistant as a long-lived Android service. Mount and unmount events
 * start and end a drive: onMounted checks package integrity, opens the camera and starts GPS and
 * sensors, and onUnmounted finalizes the drive's Statistics, scores it and may save a parking
 * snapshot. Each preview frame goes through the native AnalyzeImage and is smoothed in a
 * SmoothingState. updateDetection then turns the results into forward-collision, lane-departure,
 * tailgating and speeding alerts, using speed, bearing and position fields that onLocationChanged
 * keeps current. A bound client activity attaches through setCallback and detaches through
 * onPreviewStopped; with no client attached, alerts open AlertActivity instead.
 */
package com.norderia.torvoDor.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.SoundPlayer;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.background.GpsLocator;
import com.norderia.torvoDor.background.PermissionChecker;
import com.norderia.torvoDor.carlocator.ParkingData;
import com.norderia.torvoDor.carlocator.ParkingSaveStatus;
import com.norderia.torvoDor.carlocator.PriceFetcher;
import com.norderia.torvoDor.carlocator.SaveParkingActivity;
import com.norderia.torvoDor.data.AccEvent;
import com.norderia.torvoDor.data.Alert;
import com.norderia.torvoDor.data.EndCause;
import com.norderia.torvoDor.data.LdwAlert;
import com.norderia.torvoDor.data.MovingAverages;
import com.norderia.torvoDor.data.RoutePoint;
import com.norderia.torvoDor.data.SnapshotInfo;
import com.norderia.torvoDor.data.StartStatus;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.data.Stop;
import com.norderia.torvoDor.data.TrafficSign;
import com.norderia.torvoDor.data.TrafficSignType;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.ui.AlertActivity;
import com.norderia.torvoDor.ui.AlertType;
import com.norderia.torvoDor.ui.DetectorClientActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DetectorService extends Service implements Camera.PreviewCallback, SensorEventListener, LocationListener, MediaScannerConnection.MediaScannerConnectionClient, UpdateListener, MountCallback, OrientationListener {

	/**
	 * Milliseconds a drive must exceed, outside debug mode, before onUnmounted shows a summary,
	 * adds safety points and tries to save the parking location.
	 */
	private static final long MINIMUM_DRIVE_TIME = 60000;
	/**
	 * Number of preview frames handed straight back to the camera after initCamera resets
	 * startupFrames, before any frame is analysed.
	 */
	private static final int STARTUP_FRAME_COUNT = 10;
	/**
	 * Delay in milliseconds of the previewTimeout message posted to frameHandler when a frame is
	 * not returned to the camera at once, or after the preview restarts.
	 */
	private static final long PREVIEW_TIMEOUT = 500;
	/**
	 * Minimum milliseconds between general snapshots kept in snapshotBuffer; the same span also
	 * marks a GPS fix as stale for that check.
	 */
	private static final long SNAPSHOT_PERIOD = 4000;
	private static final long BLACK_CHECK_PERIOD = 500;

	/**
	 * Read when a frame reports an error: 786 posts errorWithoutCode, and any other value is sent
	 * as the code of errorWithCode. Nothing in this class assigns it.
	 */
	public static int lastErrorCode = -1;

	/**
	 * Set in onStartCommand and cleared in onDestroy; onPreviewStopped does nothing beyond
	 * clearing the callback while it is false.
	 */
	public static boolean serviceRunning;
	/**
	 * True from a successful onMounted until the teardown branch of onUnmounted, and it guards
	 * both against running twice. isGpsAvailable also returns it.
	 */
	public static boolean detecting;
	public static boolean appActive;
	/**
	 * Loaded from the debug_mode preference; it forces speed to 60 km/h, opens the frame-analysis
	 * gate and lets short drives reach the summary and parking logic.
	 */
	public static boolean debugMode;
	/**
	 * When set, every analysed frame takes the error branch, as a frame with errorValue above
	 * 100000 does.
	 */
	public static boolean ignoreDetections;

	public static native void Prepare();

	public static native void Finalize();

	public static native void YUVtoRGB(byte[] yuv, int width, int height, int[] rgb, boolean swap);

	public static native void CreateSnapshot(byte[] yuv, int width, int height, int[] rgb, boolean swap);

	/**
	 * The state array is both input and output: the caller fills its 15 slots with the previous
	 * results and reads the new results back from the same slots.
	 */
	public static native void AnalyzeImage(byte[] data, int width, int height, float realtimeFps, int speed, int bearingRate, boolean flipped, float[] state);

	public static native void ManualCalibration(float cameraHeight, float horizontalViewAngle, float verticalViewAngle, int horizonX, int horizonY, int cropStartX, int cropStartY, int cropEndX, int cropEndY, int laneLeftX, int laneRightX, int toleranceX, int toleranceY, boolean trackCars, boolean trackMotorcycles, boolean trackPedestrians, boolean enableTsr, boolean suppressNonCarOnNight, float targetVehicleWidth, float selfVehicleWidth, boolean bikeMode);

	public static native void ResetVehicleTracking();

	/**
	 * Returns 1 for a black frame; the result is compared with 1 only.
	 */
	public static native int IsBlackImage(byte[] data, int width, int height);

	public static native int GenerateKey(String carNumber, String expdata, String activationCode, int activationVersion, byte[] buffer);

	public static native void EncodeVoucher(String userID, String voucherNumber);

	public static native int Verify(byte[] key);

	/**
	 * Takes the signature hash combined with the classes.dex CRC and returns a value that
	 * onMounted compares with one fixed expected result.
	 */
	public static native int Check(int crc);

	/**
	 * Shows the foreground, drive-state, trip-summary, milestone and car-locator notifications.
	 */
	public ServiceNotifier notifications;

	private final IBinder binder = new LocalBinder(this);
	/**
	 * The attached client activity, or null when none is attached; null sends alerts to
	 * AlertActivity and makes onMounted open the client UI or a background notification.
	 */
	private DetectorCallback callback;
	/**
	 * Holds the latest per-frame analysis results. It is refilled from the native state array on
	 * each analysed frame and then smoothed by update().
	 */
	private SmoothingState detection = new SmoothingState(this);
	private AnalyticsSession analyticsTracker;

	private AlertHandler uiHandler;

	private BatteryReceiver batteryReceiver;
	private MovementMonitor movementMonitor;
	/**
	 * Holds recent small JPEG frames from general snapshots, so saveParkingLocation can pick one
	 * taken about a second before the car became stable.
	 */
	private DualSlotBuffer snapshotBuffer;

	private SensorManager sensorManager;
	private OrientationSensor orientationSensor;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private VideoRecorder recorder;
	/**
	 * Receives the previewTimeout messages, handled by CameraBufferCallback, that are scheduled
	 * whenever a frame's buffer is not handed back to the camera right away.
	 */
	private Handler frameHandler = new Handler(new CameraBufferCallback(this));

	/**
	 * Null whenever the camera is closed; several methods test it to decide between storing
	 * settings and applying them.
	 */
	Camera camera;
	/**
	 * Set once the preview size is chosen, so later camera openings reuse DebugLog.referenceWidth
	 * and referenceHeight and the existing previewBuffer size stays valid.
	 */
	private boolean previewSizeChosen;
	/**
	 * Set by markPaused; when it is set, onPreviewStopped tears detection down even if background
	 * running is enabled.
	 */
	private boolean paused;
	/**
	 * True while the single preview buffer belongs to the camera and a frame is awaited, false
	 * while onPreviewFrame holds it; the exception handler checks it so the buffer is not queued
	 * twice.
	 */
	boolean previewStale;
	private boolean testMode;
	/**
	 * Set once the speed exceeds 20 km/h; a later drop below 2 km/h then opens a Stop and clears
	 * it.
	 */
	private boolean speedWasHigh;
	private boolean burstMode;
	/**
	 * Whether the display is rotated 180 degrees; it flips the camera orientation, snapshots, the
	 * native analysis input and orientation signs.
	 */
	private boolean oppositeDisplay;

	/**
	 * The time fields below hold milliseconds from System.nanoTime, a monotonic clock, and not
	 * wall-clock time.
	 */
	private long lastPreviewTime = 0;
	private long lastHeadwayTime;
	private long lastLocationTime;
	private long lastBearingTime;
	private long fcwStartTime;
	private long fcwLastTime;
	private long ldwStartTime;
	private long ldwLastTime;
	private long lastTailgatingTime;
	private long lastSnapshotTime;
	/**
	 * Holds the lane offset of the previous analysed frame, not a time; LDW needs it non-zero to
	 * open a new episode.
	 */
	private long lastLaneOffset;
	long lastAnalysisTime = 0;
	private long lastBlackCheck;
	private long lastLocationSaveTime;

	/**
	 * Each is non-null while an alert episode is open. updateDetection closes FCW and LDW episodes
	 * once a second passes without a qualifying frame.
	 */
	private Alert pendingFcwEvent;
	private LdwAlert pendingLdwEvent;
	private AccEvent pendingAccEvent;

	private float lastHeadway;
	/**
	 * Speed in km/h, converted from the m/s given by GPS.
	 */
	private float speed;
	private float bearing;
	/**
	 * Degrees per second, kept within -180 to 180 by onLocationChanged.
	 */
	private float bearingRate;
	/**
	 * km/h per second, from successive GPS speeds; below -3 it raises the FCW minimum speed.
	 */
	private float acceleration;
	private float accuracy;
	private float lastDistance;
	private int altitude;
	private double longitude;
	private double latitude;
	/**
	 * Consecutive analysed frames with a tracked vehicle; headway needs at least 2 and the
	 * tailgating sound needs at least 5.
	 */
	private int frameCount;

	private int startupFrames = 0;

	/**
	 * Fallback horizon row computed from the orientation sensor, used when the native analysis
	 * gives no horizon.
	 */
	private int horizonY = 0;
	private int sampleCounter = 0;
	/**
	 * Last provider availability; any non-idle state shows as No_GPS while it is false.
	 */
	private boolean gpsFix;
	private SurfaceHolder surfaceHolder;
	/**
	 * Whether the camera already has a preview surface; that decides whether setPreviewDisplay
	 * must stop and restart the preview.
	 */
	private boolean surfaceAttached;

	private Stop currentStop;

	/**
	 * Frames still to save as user snapshots; onPreviewFrame decrements it once per saved frame.
	 */
	private int burstRemaining;
	/**
	 * Speeding state of the previous fix, so the warning sound and count fire only when speeding
	 * begins.
	 */
	private boolean overSpeed;
	/**
	 * Cleared on each analysed frame and set by updateDetection when headway is under 0.7 s; it
	 * feeds setTailgatingActive.
	 */
	private boolean closeWarning;
	/**
	 * Last black-image result reported to the client, so setMuted is called only on a change.
	 */
	private boolean blackImage;

	/**
	 * Both arrays are filled only under verbose logging, and they are used only to build
	 * accelerometer log lines.
	 */
	private float[] orientationValues = new float[3];
	private float[] gyroValues = new float[3];
	private boolean accEventPending;
	/**
	 * Set when the integrity check or a frame error reports a problem; it stops the frame error
	 * from being posted again.
	 */
	private boolean cameraFault;

	private MediaScannerConnection mediaScanner;
	/**
	 * Paths waiting for the media scanner to connect; onMediaScannerConnected scans and clears
	 * them.
	 */
	private List<String> pendingScans = new ArrayList<String>();

	@Override
	public void onCreate() {
		Log.i("torvoDor", "Service Created");
		EasyTracker.getTracker().setContext(this);

		torvoDor.initDisplaySize(this);
		DebugLog.initLogger(this);

		// Must run before testMode is read, because it copies the test_mode preference into the
		// current Statistics.
		loadPreferences();

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		orientationSensor = new OrientationSensor(sensorManager);

		testMode = Statistics.getCurrent().testMode;
		if (!testMode) {
			GpsLocator.create(this);
		}

		notifications = new ServiceNotifier(this);
		SoundPlayer.initialize(this);
		uiHandler = new AlertHandler(this);
		batteryReceiver = new BatteryReceiver(this, uiHandler);
		batteryReceiver.register();
		movementMonitor = new MovementMonitor(orientationSensor, batteryReceiver);
		snapshotBuffer = new DualSlotBuffer();
		recorder = new VideoRecorder(this, this);
		// A preset speed of 60 km/h opens the 10 km/h analysis gate in onPreviewFrame without a
		// GPS fix.
		if (testMode || debugMode) {
			speed = 60;
		}

		// Started last so that every collaborator it reports to already exists.
		movementMonitor.start(this, this, testMode);
		startService(new Intent(this, PassiveLocationService.class));
	}

	/**
	 * Reuses the current Statistics or starts a new one, fills it with device facts and
	 * preferences, and starts it. onCreate and each onMounted call it, so settings changed between
	 * drives take effect.
	 */
	private Statistics loadPreferences() {
		Statistics result = Statistics.getCurrent();
		if (result == null) {
			result = Statistics.startNew();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		debugMode = prefs.getBoolean("debug_mode", false);

		result.userId = getUserId(this, prefs);
		result.appVersion = getAppVersion(this);
		result.model = Build.MODEL;
		result.firmwareVersion = Build.VERSION.RELEASE;
		result.cpu = torvoDor.getCpuInfo();
		result.memorySize = Runtime.getRuntime().maxMemory();
		result.screenRes = String.format(Locale.US, "%dx%d", DebugLog.screenWidth, DebugLog.screenHeight);
		result.previewSize = String.format(Locale.US, "%dx%d", DebugLog.referenceWidth, DebugLog.referenceHeight);

		result.bubbleAlert = prefs.getBoolean("bubble_alert", true);
		result.ldwEnabled = prefs.getBoolean("ldw_alert", true);
		result.activeSound = prefs.getBoolean("active_sound", true);
		result.useSpeaker = prefs.getBoolean("use_speaker", true);
		result.yellowAlert = prefs.getFloat("yellow_alert", 2.5f);
		result.redAlert = prefs.getFloat("red_alert", 1.5f);
		result.bubbleAlertTime = prefs.getFloat("bubble_alert_time", 0.7f);
		result.lowBattery = prefs.getInt("battery_level_high", 20);
		result.veryLowBattery = prefs.getInt("battery_level_low", 10);
		result.hoodVisibility = prefs.getInt("hood_visibility", 0);
		result.distanceChange = prefs.getInt("dist_change", 0);
		result.saveParking = prefs.getString("save_parking", getString(StringIds.saveParkingAsk));
		result.showParking = prefs.getBoolean("parking_notification", true);
		result.showSummary = prefs.getBoolean("summary_notification", true);

		boolean isDefaultUnits = prefs.getString("list_speed_units", getString(StringIds.speedUnitsMetric)).equals(getString(StringIds.speedUnitsMetric));
		result.speedLimit = prefs.getInt("speed_limit", 0);
		// The limit is stored in the user's units, and mph is converted to km/h to match the speed
		// field: a stored 65 becomes (int)(65 / 0.621371) = 104.
		if (!isDefaultUnits) {
			result.speedLimit = (int) (result.speedLimit / 0.621371f);
		}

		result.testMode = prefs.getBoolean("test_mode", false);

		// When an account is found, its name is also saved to the email_account preference.
		Account account = findAccount(this);
		if (account != null) {
			result.accountName = account.name;
			result.accountType = account.type;
			prefs.edit().putString("email_account", result.accountName).commit();
		}

		result.start();

		result.initialCalibration = prefs.getFloat("initial_bearing", 0.5f);
		FlurryAgent.setUserId(result.userId);
		return result;
	}

	/**
	 * Returns the cached user_id preference, creating it the first time. It uses the telephony
	 * device id; when that is null, it uses ANDROID_ID plus "-" plus a seed, which is a CRC32 of
	 * the first account's name and type or else the current nanoTime.
	 */
	public static String getUserId(Context context, SharedPreferences prefs) {
		String userId = prefs.getString("user_id", "");
		if (userId.equals("")) {
			userId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (userId == null) {
				long seed = 0;
				Account account = findAccount(context);
				if (account != null) {
					CRC32 crc = new CRC32();
					crc.update((account.name + account.type).getBytes());
					seed = crc.getValue();
				} else {
					seed = System.nanoTime();
				}
				userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Long.toString(seed);
			}

			prefs.edit().putString("user_id", userId).commit();

			// Runs only when the ID is first created and no clc preference exists; it seeds the
			// stored count with 5, which saveParkingLocation later requires to be above zero and
			// decrements.
			if (prefs.getString("clc", null) == null) {
				PriceFetcher.storeCount(prefs, userId, 5);
			}
		}
		return userId;
	}

	/**
	 * Looks up versionName for the context's own package; it returns an empty string when the
	 * package is not found.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			ComponentName comp = new ComponentName(context, context.getClass().getName());
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Prefers Google accounts, then the Facebook login type, then any account, and returns the
	 * first match or null when the device has none.
	 */
	private static Account findAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length == 0) {
			accounts = am.getAccountsByType("com.facebook.auth.login");
		}
		if (accounts.length == 0) {
			accounts = am.getAccounts();
		}

		return (accounts.length == 0) ? null : accounts[0];
	}

	/**
	 * Stops event sources first, ends any running drive through onUnmounted(false), which does
	 * nothing unless detecting, and then releases native and GPS resources.
	 */
	@Override
	public void onDestroy() {
		Log.i("torvoDor", "Service Destroyed");

		movementMonitor.stop();
		batteryReceiver.unregister();
		onUnmounted(false);
		Statistics.clearCurrent();
		Finalize();
		GpsLocator.shutdown();
		if (mediaScanner != null) {
			mediaScanner.disconnect();
			mediaScanner = null;
		}
		serviceRunning = false;
		notifications.cancelForeground();
		DebugLog.closeLogger();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceRunning = true;
		notifications.showForeground();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public final void onAlertStart() {
		// Mount detection in progress only changes the notification, and only while no drive is
		// running.
		if (!detecting) {
			setState(DriveState.Detecting_Drive);
		}
	}

	@Override
	public final void onAlertStop() {
		if (!detecting) {
			setState(DriveState.Idle);
		}
	}

	/**
	 * Starts a drive unless one is already running. Order: integrity check, camera, optional
	 * manual calibration, analytics, wake lock, sensors, GPS, Statistics and UI. Any failure
	 * before detecting is set returns with detecting still false. setCallback also calls it with
	 * the current speed.
	 */
	@Override
	public final void onMounted(boolean isNew, float speed) {
		if (!detecting) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean cameraEnabled = prefs.getBoolean("use_camera", true);
			boolean showMainUI = prefs.getBoolean("auto_run_app", true);
			oppositeDisplay = prefs.getBoolean("opposite_display", false);

			// integrity check of the package signature and classes.dex
			try {
				// The integrity check must pass before the camera opens: missing signatures, a
				// missing classes.dex or an unexpected Check result sets cameraFault, posts an
				// error code and returns. Any exception in the check returns silently.
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				if (pi.signatures == null) {
					cameraFault = true;
					uiHandler.sendMessage(uiHandler.obtainMessage(ViewIds.errorWithCode, 0, 1365));
					TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.sigNotFoundName, "");
					FlurryAgent.logEvent(TrackingLabels.sigNotFoundTagName);
					return;
				}
				final ZipFile zipFile = new ZipFile(getApplicationInfo().sourceDir);
				final ZipEntry entry = zipFile.getEntry("classes.dex");
				if (entry == null) {
					cameraFault = true;
					uiHandler.sendMessage(uiHandler.obtainMessage(ViewIds.errorWithCode, 0, 1638));
					TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.dexNotFoundName, "");
					FlurryAgent.logEvent(TrackingLabels.dexNotFoundTagName);
					return;
				}
				// The CRC is a long, and only its low 32 bits take part in the XOR with the
				// signature hash.
				int crc = pi.signatures[0].hashCode() ^ (int) entry.getCrc();
				int checkResult = Check(crc);
				if (checkResult != 42370923) {
					cameraFault = true;
					uiHandler.sendMessage(uiHandler.obtainMessage(ViewIds.errorWithCode, checkResult, 1911));
					if (checkResult == 0) {
						TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.compromisedName, "");
						FlurryAgent.logEvent(TrackingLabels.compromisedTagName);
					}
					return;
				}
			} catch (Exception e) {
				return;
			}
			cameraFault = false;

			// With use_camera off, detection starts without a camera; otherwise initCamera must
			// succeed or nothing else in this block runs.
			if (!cameraEnabled || initCamera()) {
				detecting = true;

				// Manual calibration values are stored as strings and parsed here before one
				// native call replaces the automatic calibration.
				if (prefs.getBoolean("manual_calibration", false)) {
					float cameraHeight = Float.parseFloat(prefs.getString("mc_camera_height", "1.3"));
					float horizontalViewAngle = Float.parseFloat(prefs.getString("mc_horizontal_view_angle", "0"));
					float verticalViewAngle = Float.parseFloat(prefs.getString("mc_vertical_view_angle", "0"));
					int horizonX = Integer.parseInt(prefs.getString("mc_horizon_x", "0"));
					int horizonY = Integer.parseInt(prefs.getString("mc_horizon_y", "0"));
					int cropStartX = Integer.parseInt(prefs.getString("mc_crop_start_x", "0"));
					int cropStartY = Integer.parseInt(prefs.getString("mc_crop_start_y", "0"));
					int cropEndX = Integer.parseInt(prefs.getString("mc_crop_end_x", "0"));
					int cropEndY = Integer.parseInt(prefs.getString("mc_crop_end_y", "0"));
					int laneLeftX = Integer.parseInt(prefs.getString("mc_lane_left_x", "0"));
					int laneRightX = Integer.parseInt(prefs.getString("mc_lane_right_x", "0"));
					int toleranceX = Integer.parseInt(prefs.getString("mc_tolerance_x", "0"));
					int toleranceY = Integer.parseInt(prefs.getString("mc_tolerance_y", "0"));
					boolean trackCars = prefs.getBoolean("mc_track_cars", true);
					boolean trackMotorcycles = prefs.getBoolean("mc_track_motorcycles", false);
					boolean trackPedestrians = prefs.getBoolean("mc_track_pedestrians", false);
					boolean enableTsr = prefs.getBoolean("mc_tsr", false);
					boolean suppressNonCarOnNight = prefs.getBoolean("mc_supress_non_car_on_night", false);
					float targetVehicleWidth = Float.parseFloat(prefs.getString("mc_target_vehicle_width", "1.55"));
					float selfVehicleWidth = Float.parseFloat(prefs.getString("mc_self_vehicle_width", "1.8"));
					boolean bikeMode = prefs.getBoolean("mc_bike_mode", false);
					ManualCalibration(cameraHeight, horizontalViewAngle, verticalViewAngle, horizonX, horizonY, cropStartX, cropStartY, cropEndX, cropEndY, laneLeftX, laneRightX, toleranceX, toleranceY, trackCars, trackMotorcycles, trackPedestrians, enableTsr, suppressNonCarOnNight, targetVehicleWidth, selfVehicleWidth, bikeMode);
				}

				analyticsTracker = new AnalyticsSession();
				EasyTracker.getTracker().trackActivityStart(analyticsTracker);
				FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));
				TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.startedName, "");
				if (isNew)
					FlurryAgent.logEvent(TrackingLabels.addName);
				if (!showMainUI) {
					FlurryAgent.logEvent(TrackingLabels.backgroundName);
				}

				// The dim wake lock is released in onUnmounted's teardown.
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(StringIds.wakeLockTag));
				wakeLock.acquire();
				orientationSensor.addListener(this);
				// Raw accelerometer and gyroscope data are registered only under verbose logging,
				// and onSensorChanged only logs them.
				if (DebugLog.verboseLogging) {
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
				}
				if (DebugLog.verboseLogging) {
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
				}
				// Per-drive reset: with lastBearingTime at 0, the first fix of this drive sets a
				// bearing without computing a rate from a stale time.
				accEventPending = false;
				lastHeadway = 0;
				lastHeadwayTime = 0;
				lastBearingTime = 0;
				bearingRate = 0;
				if (!testMode) {
					GpsLocator.getInstance().register(this, 0);
				}
				this.speed = speed;
				lastSnapshotTime = 0;
				snapshotBuffer.clear();

				// Settings are reloaded for the new drive, and setState records whether it was a
				// new mount, whether it runs without a client and whether the camera is used.
				Statistics stats = loadPreferences();
				stats.setState(isNew, callback == null, cameraEnabled);

				boolean runsInBackground = false;
				// Without an attached client, the main UI is started, or only a notification is
				// shown when auto_run_app is off; in the latter case the Active state notification
				// is skipped.
				if (callback == null) {
					if (showMainUI) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(this, DetectorClientActivity.class.getName());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						notifications.showActiveNotification();
						runsInBackground = true;
					}
				}

				if (!runsInBackground) {
					setState(DriveState.Active);
				}
				batteryReceiver.setEnabled(true);
				// PermissionChecker.running keeps a second checker from starting.
				if (!PermissionChecker.running) {
					new PermissionChecker(this, uiHandler).start();
				}
				if (stats.activeSound) {
					SoundPlayer.playBeep();
				}
			}
		}
	}

	/**
	 * Ends a drive, except when the call is automatic and either a client is attached with
	 * auto_close_app off, or no camera is open. In that case detection continues and, with both a
	 * client and a camera, the client is told to restart detection.
	 */
	@Override
	public final void onUnmounted(boolean autolaunched) {
		if (detecting) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoCloseApp = prefs.getBoolean("auto_close_app", false);

			// && binds tighter than ||: with autolaunched=true, autoCloseApp=false, a client and a
			// camera, the first branch runs; with autolaunched=false, the teardown branch runs.
			if (autolaunched && (!autoCloseApp && callback != null || camera == null)) {
				if (callback != null && camera != null) {
					callback.startDetection();
				}
			} else {
				detecting = false;
				wakeLock.release();
				sensorManager.unregisterListener(this);
				orientationSensor.removeListener(this);
				if (!testMode) {
					GpsLocator.getInstance().unregister(this);
				}
				batteryReceiver.setEnabled(false);

				Statistics stats = Statistics.getCurrent();
				if (currentStop != null) {
					stats.endStop(currentStop);
					currentStop = null;
				}
				// An end cause set earlier is kept; only an unset cause becomes Unmounted.
				if (stats.endCause == EndCause.NotSet) {
					stats.endCause = EndCause.Unmounted;
				}
				stats.oppositeDisplay = oppositeDisplay;
				stats.averageAlgTime = MovingAverages.longAverage.totalAverage();
				stats.averageFrameRate = MovingAverages.shortAverage.totalAverage();
				stats.stop();
				if (!testMode) {
					FlurryAgent.logEvent(autolaunched ? TrackingLabels.autoCloseName : TrackingLabels.exitTagName);
				}

				// Reports a single outcome per drive: no camera, no algorithm time, no detections,
				// lane only, car only, or both.
				if (camera == null) {
					FlurryAgent.logEvent(TrackingLabels.crashGuardOffName);
				} else if (stats.algorithmTime == 0) {
					FlurryAgent.logEvent(TrackingLabels.noAlgorithmName);
				} else if (stats.carDetectTime == 0 && stats.laneDetectTime == 0) {
					FlurryAgent.logEvent(TrackingLabels.noDetectionName);
				} else if (stats.carDetectTime == 0) {
					FlurryAgent.logEvent(TrackingLabels.onlyLaneName);
				} else if (stats.laneDetectTime == 0) {
					FlurryAgent.logEvent(TrackingLabels.onlyCarName);
				} else {
					FlurryAgent.logEvent(TrackingLabels.fullDetectionName);
				}

				TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.stoppedName, "");

				EasyTracker.getTracker().trackActivityStop(analyticsTracker);
				FlurryAgent.onEndSession(this);
				analyticsTracker = null;

				// Without a client the camera is released here; with a client the camera stays
				// open and the client's angle display is reset.
				if (callback == null) {
					releaseCamera();
				} else {
					callback.onAngleChanged(0, 0);
				}
				boolean autoRunService = prefs.getBoolean("auto_run_service", false);

				if (autoCloseApp && callback != null) {
					callback.setAlertsEnabled(false);
				}

				long driveTime = stats.endTime - stats.driveStartTime;
				// Summary, points, milestones and the parking save need a non-test drive longer
				// than 60 s with algorithm time, unless debugMode is on.
				if ((!testMode && driveTime > MINIMUM_DRIVE_TIME && stats.getAlgorithmTime() > 0) || debugMode) {
					if (stats.algorithmTime != 0) {
						int totalPoints = prefs.getInt("total_safety_points", 0) + (int) stats.safetyPoints;
						if (prefs.getBoolean("summary_notification", true)) {
							notifications.showTripSummary(totalPoints);
						}
						prefs.edit().putInt("total_safety_points", totalPoints).commit();

						boolean appRated = prefs.getBoolean("app_rated", false);
						boolean appLiked = prefs.getBoolean("app_liked", false);
						// Liked leads to Share, rated but not liked leads to Like, and otherwise
						// Rate.
						NotificationAction action = appLiked ? NotificationAction.Share : (appRated ? NotificationAction.Like : NotificationAction.Rate);

						// drive time is kept in seconds, milestones are in hours
						int totalTime = prefs.getInt("total_drive_time", 0);
						int newTime = (int) ((stats.endTime - stats.driveStartTime) / 1000);
						// Notifies on the first milestone this drive crosses. Example: 3500 s
						// stored plus a 200 s drive crosses a 1-hour milestone (3600 s); the break
						// keeps it to one notification per drive.
						for (int i = 0; i < DebugLog.driveHourMilestones.length; i++) {
							if (totalTime < DebugLog.driveHourMilestones[i] * 3600 && totalTime + newTime >= DebugLog.driveHourMilestones[i] * 3600) {
								notifications.showActionNotification(action, DebugLog.driveHourMilestones[i]);
								break;
							}
						}

						prefs.edit().putInt("total_drive_time", totalTime + newTime).commit();
					}
					saveParkingLocation();
				}

				// Statistics are sent for drives longer than 3 s unless the user opted out,
				// separately from the 60 s gate above.
				if (!prefs.getBoolean("dont_send_stats", false) && driveTime > 3000) {
					stats.send(this);
				}
				// A fresh Statistics starts at once for the next drive, and the test_mode
				// preference is cleared so test mode lasts a single drive.
				Statistics.startNew().start();
				prefs.edit().putBoolean("test_mode", false).commit();
				setState(DriveState.Idle);

				if (stats.activeSound) {
					SoundPlayer.playAlert();
				}

				// With auto_run_service on outside test mode, the service and movement monitor
				// keep running to detect the next mount.
				if (autoRunService && !testMode) {
					return;
				}

				movementMonitor.stop();
				stopSelf();
			}
		}
	}

	@Override
	public final void onProviderChanged(boolean available) {
		if (callback != null) {
			callback.setRecording(available);
		}
		// Stored before setState so that the state shown reflects the new provider availability.
		gpsFix = available;

		if (detecting) {
			setState(DriveState.Active);
		} else if (movementMonitor.isAlerting()) {
			setState(DriveState.Detecting_Drive);
		}
	}

	@Override
	public final void onCallStateChanged(boolean active) {
		// Speakerphone turns off whenever a call ends, but turns on only for an active call during
		// detection with use_speaker enabled.
		if (!active) {
			SoundPlayer.disableSpeakerphone();
		}

		if (detecting) {
			Statistics stats = Statistics.getCurrent();
			if (stats != null) {
				if (stats.useSpeaker && active) {
					SoundPlayer.enableSpeakerphone();
				}
			}
		}
	}

	@Override
	public final boolean isGpsAvailable() {
		// Reports the detecting flag; no GPS state is read here.
		return detecting;
	}

	/**
	 * Returns the bg_enabled preference, but with bg_when_mounted on and a camera open it returns
	 * false when the movement monitor reports neither mounted nor ready.
	 */
	public final boolean isBackgroundEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean result = prefs.getBoolean("bg_enabled", false);
		boolean whenMounted = prefs.getBoolean("bg_when_mounted", true);

		if (result) {
			if (whenMounted && camera != null && !movementMonitor.isMounted() && !movementMonitor.isReady(false)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Attaches a client: the horizon is recomputed, Statistics is paused, burst mode is read and
	 * onMounted starts a drive if none is running. paused is cleared last.
	 */
	public final void setCallback(final DetectorCallback callback) {
		this.callback = callback;
		updateHorizon();
		Statistics.getCurrent().pause();
		burstMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("burst_mode", false);
		uiHandler.setCallback(callback);
		onMounted(false, speed);
		paused = false;
	}

	/**
	 * Detaches the client. Unless background running is allowed and the client did not pause, the
	 * drive is ended and the camera and monitor GPS stopped; otherwise a still-open drive
	 * continues with a background notification.
	 */
	public final void onPreviewStopped() {
		callback = null;
		uiHandler.clearCallback();
		if (serviceRunning) {
			Statistics.getCurrent().resume();
			if (!isBackgroundEnabled() || paused) {
				onUnmounted(false);
				releaseCamera();
				movementMonitor.stopGps();
			} else if (Statistics.getCurrent().endCause == EndCause.NotSet) {
				FlurryAgent.logEvent(TrackingLabels.backgroundName);
				notifications.showActiveNotification();
			}
		}
		paused = false;
	}

	public final void markPaused() {
		paused = true;
	}

	/**
	 * openCamera and closeCamera also mark the LDW feature as running or stopped in the current
	 * Statistics.
	 */
	public final boolean openCamera() {
		if (Statistics.getCurrent() != null) {
			Statistics.getCurrent().setLdwRunning(true);
		}
		return initCamera();
	}

	public final void closeCamera() {
		if (Statistics.getCurrent() != null) {
			Statistics.getCurrent().setLdwRunning(false);
		}
		releaseCamera();
	}

	/**
	 * With no camera open, the holder and orientation are only stored for initCamera and false is
	 * returned. A null holder detaches the preview. A new holder or orientation needs a full
	 * preview restart when a surface is attached or the orientation changes, and a plain attach
	 * otherwise.
	 */
	public final boolean setPreviewDisplay(SurfaceHolder holder, boolean opposite) {
		boolean result = false;
		DebugLog.log(String.format("D,SetPreviewDisplay,%b,%b,%b,%b,%b,%b", camera, surfaceHolder, oppositeDisplay, surfaceAttached, holder, opposite));
		if (camera == null) {
			surfaceHolder = holder;
			oppositeDisplay = opposite;
		} else {
			try {
				if (holder == null) {
					camera.setPreviewDisplay(null);
					surfaceHolder = null;
					result = true;
				} else {
					if (holder != surfaceHolder || opposite != oppositeDisplay) {
						if (surfaceAttached || opposite != oppositeDisplay) {
							camera.setPreviewCallbackWithBuffer(null);
							camera.stopPreview();
							camera.setPreviewDisplay(holder);
							// The orientation is set only when the old or new setting is rotated;
							// when both are unrotated, the 0 degrees set in initCamera still
							// holds.
							if (opposite || oppositeDisplay) {
								camera.setDisplayOrientation(opposite ? 180 : 0);
							}
							camera.setPreviewCallbackWithBuffer(this);
							camera.startPreview();
							previewStale = false;
							// A restarted preview schedules a previewTimeout unless one is already
							// pending, so two are never queued.
							if (!frameHandler.hasMessages(ViewIds.previewTimeout)) {
								frameHandler.sendEmptyMessageDelayed(ViewIds.previewTimeout, PREVIEW_TIMEOUT);
							}
						} else {
							camera.setPreviewDisplay(holder);
						}
						surfaceHolder = holder;
						oppositeDisplay = opposite;
						surfaceAttached = true;
					}
					result = true;
				}
			} catch (Exception e) {
				DebugLog.log(String.format("D,SetPreviewDisplay,error,%s", e.toString()));
				Toast.makeText(this, StringIds.cameraError, Toast.LENGTH_LONG).show();
				releaseCamera();
			}
		}
		return result;
	}

	/**
	 * A request is ignored while a burst is still running. Otherwise it queues 10 frames in burst
	 * mode for a known device, 3 in burst mode for others, and 1 without burst mode.
	 */
	public final void requestSnapshot() {
		if (burstRemaining <= 0) {
			if (burstMode) {
				burstRemaining = DebugLog.isKnownDevice(Statistics.getCurrent().userId) ? 10 : 3;
			} else {
				burstRemaining = 1;
			}
			Statistics stats = Statistics.getCurrent();
			if (stats != null) {
				stats.userSnapshots++;
			}
			SoundPlayer.playCamera();
		}
	}

	/**
	 * Needs a preview surface and no recording in progress. The status is preset to StartFailed so
	 * that any early exit leaves that value.
	 */
	public final boolean startVideoRecording() {
		boolean result;
		if (surfaceHolder != null && !recorder.isRecording()) {
			Statistics stats = Statistics.getCurrent();
			if (stats != null) {
				stats.lastVideoRecStatus = StartStatus.StartFailed;
			}
			try {
				String folder = PreferenceManager.getDefaultSharedPreferences(this).getString("video_folder", "/");
				if (folder.contains("sdcard") && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, getText(StringIds.sdCardNotMounted), Toast.LENGTH_LONG).show();
					result = false;
				} else {
					File dir = new File(folder);
					if (!dir.exists() && !dir.mkdirs()) {
						Toast.makeText(this, getText(StringIds.recordingFailed), Toast.LENGTH_LONG).show();
						result = false;
					} else {
						// Fills latitude and longitude from the last known GPS fix when no fix has
						// arrived; with no fix at all they stay 0.
						ensureLocation();
						if (recorder.start(camera, surfaceHolder.getSurface(), dir, oppositeDisplay, latitude, longitude)) {
							// After the recorder starts, the frame callback is re-registered and
							// the preview restarted, so analysis continues during recording; a
							// startPreview failure here is ignored.
							camera.setPreviewCallbackWithBuffer(this);
							try {
								camera.startPreview();
							} catch (Exception e) {
							}
							previewStale = false;
							if (!frameHandler.hasMessages(ViewIds.previewTimeout)) {
								frameHandler.sendEmptyMessageDelayed(ViewIds.previewTimeout, PREVIEW_TIMEOUT);
							}
							if (stats != null) {
								stats.lastVideoRecStatus = StartStatus.Started;
							}
							DebugLog.log("R,Start");
							Toast.makeText(this, getText(StringIds.recordingStarted), Toast.LENGTH_SHORT).show();
							result = true;
						} else {
							Toast.makeText(this, getText(StringIds.recordingFailed), Toast.LENGTH_LONG).show();
							result = false;
						}
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, getText(StringIds.recordingFailed), Toast.LENGTH_LONG).show();
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns true when nothing was recording. Otherwise it returns true only if the stop
	 * succeeded, the file exists and exceeds 50000 bytes, and frames were recent: lastPreviewTime
	 * 10000 at time 12500 counts, at 13000 it does not.
	 */
	public final boolean stopVideoRecording() {
		boolean framesRecent = true;
		boolean saved = false;
		if (recorder.isRecording()) {
			// the recording only counts if preview frames arrived within the last 3 seconds
			if (System.nanoTime() / 1000000 - lastPreviewTime >= 3000) {
				framesRecent = false;
			}
			if (recorder.stop(camera)) {
				DebugLog.log("R,Stop");
				Toast.makeText(this, getText(StringIds.recordingStopped), Toast.LENGTH_SHORT).show();
				String path = recorder.getOutputPath();
				File file = new File(path);
				if (file.exists() && file.length() > 50000) {
					scanMediaFile(path);
					saved = framesRecent;
				}
			}
			Statistics stats = Statistics.getCurrent();
			if (stats != null) {
				if (saved) {
					stats.userVideos++;
					stats.lastVideoRecStatus = StartStatus.Succeeded;
				} else {
					stats.lastVideoRecStatus = StartStatus.Failed;
				}
			}
			framesRecent = saved;
		}
		return framesRecent;
	}

	public final boolean isRecording() {
		return recorder != null && recorder.isRecording();
	}

	@Override
	public final void onUpdate() {
		if (callback == null) {
			stopVideoRecording();
		} else {
			callback.stopDetection();
		}
	}

	/**
	 * Maps the averaged tangent ratio from onOrientation to a preview row: center plus ratio times
	 * half the height, clamped to [h/6, h - h/6 - 1]. For h=480 a ratio of 0.25 gives 300, and -1
	 * gives 0, clamped to 80.
	 */
	private void updateHorizon() {
		horizonY = (int) (MovingAverages.veryShortAverage.windowAverage() * DebugLog.referenceHeight / 2.0f) + DebugLog.referenceHeight / 2;
		if (horizonY < DebugLog.referenceHeight / 6) {
			horizonY = DebugLog.referenceHeight / 6;
		}
		if (horizonY >= DebugLog.referenceHeight - DebugLog.referenceHeight / 6) {
			horizonY = DebugLog.referenceHeight - DebugLog.referenceHeight / 6 - 1;
		}
	}

	/**
	 * Does nothing and returns true when a camera is already open. Otherwise it opens the camera,
	 * applies parameters and starts the buffered preview, releasing the camera and returning false
	 * on each failure.
	 */
	private boolean initCamera() {
		DebugLog.log(String.format("D,initCamera,%b,%b,%b,%b", camera, surfaceHolder, oppositeDisplay, surfaceAttached));
		if (camera == null) {
			// Resetting here makes onPreviewFrame skip the first STARTUP_FRAME_COUNT frames of
			// each camera session.
			startupFrames = 0;
			try {
				camera = Camera.open();
			} catch (Exception e) {
				DebugLog.log(String.format("D,initCamera,error1,%s", e.toString()));
				Toast.makeText(this, StringIds.cameraError, Toast.LENGTH_LONG).show();
				return false;
			}
			try {
				if (!setCameraParameters()) {
					throw new Exception();
				}
			} catch (Exception e2) {
				DebugLog.log(String.format("D,initCamera,error2,%s", e2.toString()));
				Toast.makeText(this, StringIds.cameraUnsupported, Toast.LENGTH_LONG).show();
				if (camera != null) {
					camera.release();
					camera = null;
				}
				return false;
			}

			try {
				camera.setPreviewCallbackWithBuffer(this);
				if (previewBuffer == null) {
					// YUV 4:2:0 needs width*height*1.5 bytes: 640x480 gives 460800. The single
					// buffer is allocated once; its size stays correct because the preview size is
					// fixed after the first choice.
					previewBuffer = new byte[(int) (DebugLog.referenceWidth * DebugLog.referenceHeight * 1.5)];
				}
				camera.addCallbackBuffer(previewBuffer);
				previewStale = true;
				camera.setDisplayOrientation(oppositeDisplay ? 180 : 0);
				camera.startPreview();
				// Without a holder, surfaceAttached stays false, so a later setPreviewDisplay
				// attaches without restarting the preview.
				if (surfaceHolder != null) {
					camera.setPreviewDisplay(surfaceHolder);
					surfaceAttached = true;
				} else {
					surfaceAttached = false;
				}
			} catch (Exception e3) {
				DebugLog.log(String.format("D,initCamera,error3,%s", e3.toString()));
				Toast.makeText(this, StringIds.cameraError, Toast.LENGTH_LONG).show();
				if (camera != null) {
					releaseCamera();
					camera = null;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops any recording first, then detaches the callback, stops the preview and releases the
	 * camera, logging but passing over errors from each step. The stored holder is also forgotten.
	 */
	private void releaseCamera() {
		DebugLog.log(String.format("D,releaseCamera,%b,%b,%b,%b", camera, surfaceHolder, oppositeDisplay, surfaceAttached));
		if (camera != null) {
			stopVideoRecording();
			try {
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
			} catch (Exception e) {
				DebugLog.log(String.format("D,releaseCamera,error1,%s", e.toString()));
			}
			try {
				camera.release();
			} catch (Exception e) {
				DebugLog.log(String.format("D,releaseCamera,error2,%s", e.toString()));
			}
			camera = null;
			surfaceHolder = null;
			surfaceAttached = false;
		}
	}

	/**
	 * Returns false when no supported preview size qualifies, and initCamera treats that as an
	 * unsupported camera. Focus, frame rate and stabilization are optional and each sits in its
	 * own try block.
	 */
	private boolean setCameraParameters() {
		Camera.Parameters parameters = camera.getParameters();

		try {
			Statistics.getCurrent().viewAngle = String.format(Locale.US, "%3.2fx%3.2f", parameters.getHorizontalViewAngle(), parameters.getVerticalViewAngle());
		} catch (Exception e) {
		}

		// The first size after sorting must be at most 960 wide, at least 480 high and no wider
		// than 16:9. 800x480 passes (7200 <= 7680), and 864x480 fails (7776 > 7680).
		if (!previewSizeChosen) {
			List<Camera.Size> previews = parameters.getSupportedPreviewSizes();
			Collections.sort(previews, new PreviewSizeComparator(this));

			Camera.Size size = previews.get(0);
			if (size == null || size.width > 960 || size.height < 480 || size.width * 9 > size.height * 16) {
				return false;
			}
			DebugLog.referenceWidth = size.width;
			DebugLog.referenceHeight = size.height;
			// The small snapshot keeps the preview's aspect ratio at the fixed smallWidth.
			DebugLog.smallHeight = DebugLog.smallWidth * size.height / size.width;
			previewSizeChosen = true;
		}
		parameters.setPreviewSize(DebugLog.referenceWidth, DebugLog.referenceHeight);
		camera.setParameters(parameters);

		recorder.queryResolutions(parameters);

		try {
			for (String s : parameters.getSupportedFocusModes()) {
				if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					camera.setParameters(parameters);
					break;
				}
			}
		} catch (Exception e) {
			DebugLog.log(String.format("D,setCameraParameters,error,%s", e.toString()));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				// The range is in thousandths of a frame per second, so this asks for a fixed 15
				// fps.
				parameters.setPreviewFpsRange(15000, 15000);
				camera.setParameters(parameters);
			} catch (Exception e) {
				DebugLog.log(String.format("D,setCameraParameters,error,%s", e.toString()));
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				if (parameters.isVideoStabilizationSupported()) {
					parameters.setVideoStabilization(true);
					camera.setParameters(parameters);
				}
			} catch (Exception e) {
				DebugLog.log(String.format("D,setCameraParameters,error,%s", e.toString()));
			}
		}
		return true;
	}

	byte[] previewBuffer;

	final void dropPendingFrame() {
		frameHandler.removeMessages(ViewIds.previewTimeout);
	}

	final void requestPreviewFrame() {
		previewStale = true;
	}

	/**
	 * Frame loop around one reusable buffer: the camera delivers a frame only after the buffer is
	 * handed back. It goes back at once during startup, at the end of analysis, 100 ms later
	 * through previewTimeout on hold frames, and 500 ms later when analysis is off or after an
	 * error.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		DebugLog.log(String.format("F,%d,%f", data == null ? -1 : data.length, speed));
		// The post-increment lets counts 0 to 9 through here, so ten frames are skipped.
		if (startupFrames++ < STARTUP_FRAME_COUNT) {
			camera.addCallbackBuffer(previewBuffer);
			previewStale = true;
			return;
		}
		try {
			previewStale = false;
			// A pending user snapshot is saved from this frame at full preview resolution before
			// analysis runs.
			if (burstRemaining > 0) {
				burstRemaining--;

				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String folder = prefs.getString("snapshot_folder", "/");
					if (folder.contains("sdcard") && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(this, getText(StringIds.sdCardNotMounted), Toast.LENGTH_LONG).show();
					} else {
						File dir = new File(folder);
						if (!dir.exists() && !dir.mkdirs()) {
							Toast.makeText(this, getText(StringIds.snapshotFailed), Toast.LENGTH_LONG).show();
						} else {
							int[] intBuffer = new int[DebugLog.referenceWidth * DebugLog.referenceHeight];
							YUVtoRGB(data, DebugLog.referenceWidth, DebugLog.referenceHeight, intBuffer, oppositeDisplay);
							Bitmap bitmap = Bitmap.createBitmap(intBuffer, DebugLog.referenceWidth, DebugLog.referenceHeight, Bitmap.Config.ARGB_8888);

							Time time = new Time();
							time.set(System.currentTimeMillis());
							// Time.month is zero-based, hence the +1. In a 3-frame burst the
							// remaining count drops to 2, 1, 0, giving suffixes 1, 2 and 3.
							String filename = String.format("torvoDor-%d.%02d.%02d-%02d.%02d.%02d-%d.jpg", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second, burstMode ? 3 - burstRemaining : 0);
							File file = new File(dir, filename);
							file.createNewFile();
							FileOutputStream stream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
							stream.close();

							// Starts as the raw frame and becomes JPEG bytes on the last burst
							// frame when sharing is on; it is used only for sharing.
							byte[] jpegData = data;
							boolean shareOnFacebook = prefs.getBoolean("share_on_facebook", false);

							if (shareOnFacebook && burstRemaining == 0) {
								ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteStream);
								jpegData = byteStream.toByteArray();
								byteStream.close();
							}
							bitmap.recycle();
							System.gc();

							String path = file.getPath();
							// The GPS tags are written only when ensureLocation finds a position.
							// Signs are removed from the rationals and carried by the N/S and E/W
							// reference tags.
							if (ensureLocation()) {
								ExifInterface exif = new ExifInterface(path);
								exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatGpsCoordinate(latitude));
								exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
								exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatGpsCoordinate(longitude));
								exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
								exif.saveAttributes();
							}

							scanMediaFile(file.getPath());

							// More burst frames pending play the shutter sound again; the last
							// frame is uploaded or reported as saved.
							if (burstRemaining > 0) {
								SoundPlayer.playCamera();
							} else if (shareOnFacebook) {
								SnapshotInfo snapshotInfo = Statistics.getCurrent().addSnapshot();
								snapshotInfo.speed = speed;
								snapshotInfo.bearing = bearing;
								snapshotInfo.longitude = longitude;
								snapshotInfo.latitude = latitude;
								snapshotInfo.altitude = altitude;
								snapshotInfo.gpsAccuracy = accuracy;
								snapshotInfo.horizon = MovingAverages.veryShortAverage.windowAverage();

								if (FacebookSharer.getInstance(this).uploadSnapshot(jpegData, snapshotInfo, detection.night)) {
									Toast.makeText(this, getText(StringIds.snapshotShared), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(this, getText(StringIds.snapshotSaved), Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(this, getText(StringIds.snapshotSaved), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					Toast.makeText(this, getText(StringIds.snapshotFailed), Toast.LENGTH_LONG).show();
				}
			}

			long currentTime = System.nanoTime() / 1000000;
			lastPreviewTime = currentTime;
			// A pending acceleration event takes this frame's snapshot in place of the periodic
			// general snapshot.
			if (accEventPending) {
				captureAlertImage(data, EventType.AccEvent);
				accEventPending = false;
			} else {
				// A general snapshot is kept at most every 4 s once the monitor is ready, while
				// slower than 30 km/h, when the last fix is over 4 s old, or in debug mode.
				// saveParkingLocation later chooses from these.
				if (currentTime - lastSnapshotTime > SNAPSHOT_PERIOD && movementMonitor.isReady(true) && (speed < 30 || (currentTime - lastLocationTime) > SNAPSHOT_PERIOD || debugMode)) {
					lastSnapshotTime = currentTime;
					captureAlertImage(data, EventType.General);
				}
			}
			// Analysis runs only at 10 km/h or faster, unless in test or debug mode.
			if (speed >= 10 || testMode || debugMode) {
				if (DebugLog.verboseLogging) {
					DebugLog.log(String.format("V0,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d,%d", MovingAverages.shortAverage.windowAverage(), detection.night ? 1 : 0, detection.distance, detection.timeToCollision, detection.errorValue, detection.vehicleTrack, detection.laneLeft, detection.horizonY, detection.auxValue, detection.laneRight, detection.hoodLine, detection.holdFrame ? 1 : 0, detection.laneOffset));
				}

				Statistics stats = Statistics.getCurrent();
				stats.setAlgorithmActive(true);
				long startTime = System.nanoTime() / 1000000;

				float state[] = new float[15];
				// hood_visibility is the percentage of rows hidden at the bottom: 20 percent of
				// 480 rows gives a hood line at 80*480/100 = 384.
				int hoodLine = (100 - (testMode ? 0 : stats.hoodVisibility)) * DebugLog.referenceHeight / 100;
				detection.distance = 0;
				detection.rawDistance = 0;
				detection.timeToCollision = 0;
				detection.errorValue = 0;
				detection.hoodLine = hoodLine;

				// State layout: 0 night, 1 distance, 2 time to collision, 3 error, 4 vehicle
				// track, 5 left lane, 6 horizon, 7 aux, 8 right lane, 9 hood line, 10 hold, 11
				// lane offset, 12 sign type ordinal, 13 sign value, 14 sign extent. Distance, time
				// to collision and error start at zero; the other slots carry the previous frame's
				// values.
				state[0] = detection.night ? 1 : 0;
				state[1] = detection.distance;
				state[2] = detection.timeToCollision;
				state[3] = detection.errorValue;
				state[4] = detection.vehicleTrack;
				state[5] = detection.laneLeft;
				state[6] = detection.horizonY;
				state[7] = detection.auxValue;
				state[8] = detection.laneRight;
				state[9] = detection.hoodLine;
				state[10] = detection.holdFrame ? 1 : 0;
				state[11] = detection.laneOffset;
				state[12] = TrafficSignType.NotRecognized.ordinal();
				state[13] = 0;
				state[14] = 0;

				AnalyzeImage(data, DebugLog.referenceWidth, DebugLog.referenceHeight, MovingAverages.shortAverage.windowAverage(), (int) speed, (int) bearingRate, oppositeDisplay, state);

				detection.night = state[0] == 1;
				detection.rawDistance = detection.distance = state[1];
				detection.timeToCollision = state[2];
				detection.errorValue = state[3];
				detection.vehicleTrack = (int) state[4];
				detection.laneLeft = (int) state[5];
				detection.horizonY = (int) state[6];
				detection.auxValue = (int) state[7];
				detection.laneRight = (int) state[8];
				detection.hoodLine = (int) state[9];
				detection.holdFrame = state[10] == 1;
				detection.laneOffset = (int) state[11];
				detection.signType = TrafficSignType.values()[(int) state[12]];
				detection.signValue = state[13];
				detection.signExtent = state[14];

				long endTime = System.nanoTime() / 1000000;
				boolean rateAndWrite = false;
				// The algorithm-time average skips the first frame of a session, while
				// lastAnalysisTime is still 0.
				if (lastAnalysisTime > 0) {
					MovingAverages.longAverage.add(endTime - startTime);
				}
				if (DebugLog.verboseLogging) {
					DebugLog.log(String.format("V1,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d,%d", MovingAverages.shortAverage.windowAverage(), detection.night ? 1 : 0, detection.distance, detection.timeToCollision, detection.errorValue, detection.vehicleTrack, detection.laneLeft, detection.horizonY, detection.auxValue, detection.laneRight, detection.hoodLine, detection.holdFrame ? 1 : 0, detection.laneOffset));
				}

				// distance is scaled by the user's percentage (dist_change 10 gives x1.10), while
				// rawDistance keeps the native value.
				if (stats.distanceChange != 0) {
					detection.distance *= (stats.distanceChange + 100) / 100.0f;
				}

				detection.update();
				if (DebugLog.verboseLogging) {
					DebugLog.log(String.format("V2,%f,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d,%d", MovingAverages.shortAverage.windowAverage(), detection.night ? 1 : 0, detection.distance, detection.timeToCollision, detection.errorValue, detection.vehicleTrack, detection.laneLeft, detection.horizonY, detection.auxValue, detection.laneRight, detection.hoodLine, detection.holdFrame ? 1 : 0, detection.laneOffset));
				}
				// An error value above 100000 or ignoreDetections posts the error once, guarded by
				// cameraFault. This branch neither returns the buffer nor schedules
				// previewTimeout.
				if (detection.errorValue > 100000 || ignoreDetections) {
					if (!cameraFault) {
						if (lastErrorCode == 786) {
							uiHandler.sendEmptyMessage(ViewIds.errorWithoutCode);
						} else {
							uiHandler.sendMessage(uiHandler.obtainMessage(ViewIds.errorWithCode, 0, lastErrorCode));
						}
						TrackingLabels.trackEvent(TrackingLabels.serviceName, TrackingLabels.unauthorizedName, "");
						FlurryAgent.logEvent(TrackingLabels.unauthorizedTagName);
						cameraFault = true;
					}
				} else {
					if (lastAnalysisTime > 0 && endTime > lastAnalysisTime) {
						// The frame rate comes from the gap between analysis end times: 66 ms
						// gives 1000/66 = 15.15 fps.
						MovingAverages.shortAverage.add(1000.0f / (endTime - lastAnalysisTime));

						// When the gap shrinks, timeGap is the seconds left at this frame's
						// closing rate: 20 m after 21 m at 15 fps gives 20/1/15 = 1.33 s. FCW is
						// allowed only if that is under 2.5 times the native time to collision. A
						// steady or growing distance allows it.
						if (detection.distance != 0 && lastDistance != 0 && !(detection.distance >= lastDistance)) {
							float timeGap = detection.distance / (lastDistance - detection.distance) / MovingAverages.shortAverage.windowAverage();
							lastDistance = detection.distance;
							rateAndWrite = timeGap < detection.timeToCollision * 2.5f;
						} else {
							lastDistance = detection.distance;
							rateAndWrite = true;
						}
					}
					lastAnalysisTime = endTime;

					stats.setNightActive(detection.night);
					// The black-image check runs at most every BLACK_CHECK_PERIOD (500 ms).
					// The client is told only on a change.
					if (startTime - lastBlackCheck > BLACK_CHECK_PERIOD) {
						lastBlackCheck = startTime;
						boolean isBlack = IsBlackImage(data, DebugLog.referenceWidth, DebugLog.referenceHeight) == 1;
						if (blackImage != isBlack) {
							blackImage = isBlack;
							if (callback != null) {
								callback.setMuted(isBlack);
							}
						}
					}

					// A hold frame keeps the buffer and asks again 100 ms later; otherwise any
					// pending timeout is cancelled and the buffer goes straight back for the next
					// frame.
					if (detection.holdFrame) {
						frameHandler.sendEmptyMessageDelayed(ViewIds.previewTimeout, 100);
					} else {
						frameHandler.removeMessages(ViewIds.previewTimeout);
						camera.addCallbackBuffer(previewBuffer);
						previewStale = true;
					}

					if (detection.horizonY <= 0) {
						detection.horizonY = horizonY;
					}
					// Offsets within 3 count as centered, so they never start a lane departure.
					if (Math.abs(detection.laneOffset) <= 3) {
						detection.laneOffset = 0;
					}

					// Counts consecutive frames with a tracked vehicle; one frame without a
					// vehicle resets it.
					if (detection.distance > 0 && detection.vehicleTrack > 0) {
						frameCount++;
					} else {
						frameCount = 0;
					}

					boolean hasLane = detection.laneLeft > 0 && detection.laneRight > 0;
					boolean hasVehicle = detection.distance > 0 && detection.vehicleTrack > 0;
					stats.setLaneActive(hasLane);
					stats.setCarActive(hasVehicle);

					if (detection.signType != TrafficSignType.NotRecognized) {
						TrafficSign sign = stats.addTrafficSign();
						sign.sign = detection.signType;
						sign.speed = speed;
						sign.bearing = bearing;
						sign.longitude = longitude;
						sign.latitude = latitude;
						sign.altitude = altitude;
						sign.gpsAccuracy = accuracy;
						stats.trafficSigns.add(sign);
					}

					closeWarning = false;
					// While decelerating harder than -3 km/h per second, FCW needs 35 km/h;
					// otherwise 25 km/h.
					int minFcwSpeed = acceleration < -3.0f ? 35 : 25;
					// Forward collision: time to collision between 0.5 s and the yellow threshold
					// (default 2.5 s) on a frame that passed the closing-rate test; under the red
					// threshold (default 1.5 s) the alert is red.
					if (speed >= minFcwSpeed && detection.timeToCollision > 0.5f && detection.timeToCollision < stats.yellowAlert && rateAndWrite) {
						DebugLog.saveImage(data);

						boolean redCrashAlert = detection.timeToCollision < Statistics.getCurrent().redAlert;
						// Sound plays when an episode opens, or when a yellow episode turns red,
						// not on every frame.
						if (pendingFcwEvent == null || (!pendingFcwEvent.red && redCrashAlert)) {
							if (redCrashAlert) {
								SoundPlayer.playTurn();
							} else {
								SoundPlayer.playSpeed();
							}
						}

						if (callback != null) {
							callback.addDetectionState(detection);
						} else {
							// Without a client, the alert screen is opened or refreshed under a
							// bright wake lock; ON_AFTER_RELEASE keeps the screen on for a while
							// after the release.
							PowerManager.WakeLock wakeLock2 = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(StringIds.wakeLockTag));
							wakeLock2.acquire();
							AlertActivity.alertType = redCrashAlert ? AlertType.RedCrashAlert : AlertType.YellowCrashAlert;
							AlertActivity.lockOrientation = oppositeDisplay;

							if (AlertActivity.instance == null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setClassName(this, AlertActivity.class.getName());
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								AlertActivity.instance.updateAlertViews();
							}
							wakeLock2.release();
						}

						// A new episode records its first and minimum values and a snapshot. Later
						// frames keep red once set and lower the minima. duration resets to 0 at
						// each new minimum time to collision and is set to the elapsed time on the
						// first frame after the minimum.
						if (pendingFcwEvent == null) {
							fcwStartTime = System.nanoTime() / 1000000;
							fcwLastTime = fcwStartTime;

							pendingFcwEvent = Statistics.getCurrent().addAlert();
							pendingFcwEvent.red = redCrashAlert;
							pendingFcwEvent.distance = detection.distance;
							pendingFcwEvent.impactTime = detection.timeToCollision;

							pendingFcwEvent.minDistance = detection.distance;
							pendingFcwEvent.minImpactTime = detection.timeToCollision;

							pendingFcwEvent.speed = speed;
							pendingFcwEvent.bearing = bearing;

							pendingFcwEvent.longitude = longitude;
							pendingFcwEvent.latitude = latitude;
							pendingFcwEvent.altitude = altitude;
							pendingFcwEvent.gpsAccuracy = accuracy;

							captureAlertImage(data, EventType.FCW);
						} else {
							long newTime = System.nanoTime() / 1000000;
							fcwLastTime = newTime;
							if (!pendingFcwEvent.red) {
								pendingFcwEvent.red = redCrashAlert;
							}
							if (detection.distance < pendingFcwEvent.minDistance) {
								pendingFcwEvent.minDistance = detection.distance;
							}
							if (detection.timeToCollision <= pendingFcwEvent.minImpactTime) {
								pendingFcwEvent.minImpactTime = detection.timeToCollision;
								pendingFcwEvent.duration = 0;
							} else if (pendingFcwEvent.duration == 0) {
								pendingFcwEvent.duration = (int) (newTime - fcwStartTime);
							}
						}
					} else {
						// FCW frames skip updateDetection, so an FCW episode can only close on a
						// later frame without FCW.
						updateDetection(detection, data);
					}
					stats.setTailgatingActive(closeWarning);
				}
			} else {
				// Below the speed gate, updateDetection(null) still closes open episodes and
				// scores elapsed time, and native vehicle tracking is reset.
				Statistics.getCurrent().setAlgorithmActive(false);
				frameCount = 0;
				updateDetection(null, null);
				if (blackImage) {
					blackImage = false;
					if (callback != null) {
						callback.setMuted(false);
					}
				}
				// This branch does not return the buffer. The next frame depends on the
				// previewTimeout message scheduled PREVIEW_TIMEOUT (500 ms) later.
				ResetVehicleTracking();
				if (!frameHandler.hasMessages(ViewIds.previewTimeout)) {
					frameHandler.sendEmptyMessageDelayed(ViewIds.previewTimeout, PREVIEW_TIMEOUT);
				}
			}
			// Runs on every frame that gets past startup, analysed or not.
			movementMonitor.checkTimeout(currentTime);
		} catch (Exception e) {
			// After an exception the buffer is handed back only if this frame still holds it, so
			// it is never queued twice.
			if (camera != null && !previewStale) {
				frameHandler.removeMessages(ViewIds.previewTimeout);
				camera.addCallbackBuffer(previewBuffer);
				previewStale = true;
			}
		}
	}

	/**
	 * Makes a small snapshot. For FCW, LDW and AccEvent it stores a Base64 JPEG string in the
	 * matching pending event, which the caller must have created. General snapshots go as raw JPEG
	 * bytes into snapshotBuffer. On failure the exception text is stored in the target field.
	 */
	private void captureAlertImage(byte[] data, EventType eventType) {
		try {
			int[] imageData = new int[DebugLog.smallWidth * DebugLog.smallHeight];
			CreateSnapshot(data, DebugLog.referenceWidth, DebugLog.referenceHeight, imageData, oppositeDisplay);
			Bitmap bitmap = Bitmap.createBitmap(imageData, DebugLog.smallWidth, DebugLog.smallHeight, Bitmap.Config.ARGB_8888);

			if (eventType != EventType.General) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				Base64OutputStream payloadStream = new Base64OutputStream(byteStream, Base64.DEFAULT);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, payloadStream);
				payloadStream.close();
				byteStream.close();
				switch (eventType) {
				case FCW:
					pendingFcwEvent.snapshot = byteStream.toString();
					break;
				case LDW:
					pendingLdwEvent.snapshot = byteStream.toString();
					break;
				case AccEvent:
					pendingAccEvent.snapshot = byteStream.toString();
					break;
				default:
					break;
				}
			} else {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteStream);
				byteStream.close();
				snapshotBuffer.store(byteStream.toByteArray());
			}
			bitmap.recycle();
		} catch (Exception e) {
			switch (eventType) {
			case General:
				Statistics.getCurrent().snapshotName = "Exception: " + e.toString();
				break;
			case FCW:
				pendingFcwEvent.snapshot = "Exception: " + e.toString();
				break;
			case LDW:
				pendingLdwEvent.snapshot = "Exception: " + e.toString();
				break;
			case AccEvent:
				pendingAccEvent.snapshot = "Exception: " + e.toString();
				break;
			default:
				break;
			}
		}
	}

	private boolean saveParkingLocation() {
		// Parking is saved only below 30 km/h, unless in debug mode.
		if (speed >= 30 && !debugMode) {
			DebugLog.log("S,HighSpeed");
			return false;
		}

		// Asks for a snapshot from one second before stableSince().
		byte[] snapshot = snapshotBuffer.select(movementMonitor.stableSince() - 1000);
		if (snapshot == null) {
			TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.notFoundName, "");
			DebugLog.log("S,NotFound");
			return false;
		}

		// A 0,0 position counts as unknown and is filled from the last known GPS fix when one
		// exists.
		if (latitude == 0 && longitude == 0) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}

		ParkingData data = new ParkingData();
		data.latitude = latitude;
		data.longitude = longitude;
		data.savedTime = System.currentTimeMillis();

		try {
			Statistics stats = Statistics.getCurrent();
			// A save needs the drive to end by unmount or exit and a stored count above zero.
			// "ask" saves a temporary snapshot and opens SaveParkingActivity; "always" saves at
			// once and decrements the count. Any other value saves nothing.
			if ((stats.endCause == EndCause.Unmounted || stats.endCause == EndCause.Exit) && PriceFetcher.getStoredCount(this) > 0) {
				if (stats.saveParking.equals(getString(StringIds.saveParkingAsk))) {
					if (!data.saveTempSnapshot(snapshot)) {
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.errorSavingSnapshotName);
						DebugLog.log("S,SaveFailed,ErrorSavingSnapshot");
						return false;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this, SaveParkingActivity.class.getName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("RunEndTime", Statistics.getCurrent().endTime);
					startActivity(intent);
				} else if (stats.saveParking.equals(getString(StringIds.saveParkingAlways))) {
					ParkingSaveStatus status = data.saveLastSnapshot(snapshot);
					switch (status) {
					case Exception:
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.exceptionName);
						DebugLog.log("S,SaveFailed,Exception");
						return false;
					case SDNotMounted:
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.sdNotMountedName);
						DebugLog.log("S,SaveFailed,SDNotMounted");
						return false;
					case FolderCreationFailed:
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.errorCreatingDirName);
						DebugLog.log("S,SaveFailed,ErrorCreatingDir");
						return false;
					case ErrorSavingData:
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.errorSavingDataName);
						DebugLog.log("S,SaveFailed,ErrorSavingData");
						return false;
					case ErrorSavingSnapshot:
						TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.errorSavingSnapshotName);
						DebugLog.log("S,SaveFailed,ErrorSavingSnapshot");
						return false;
					default:
						PriceFetcher.decrementStoredCount(this);
						if (stats.showParking) {
							notifications.notifyCarLocator();
						}
						break;
					}
				}
			} else {
				DebugLog.log("S,EndCauseOrNoCredits");
			}
			// Reached on success and also when the end cause or count ruled out saving; the chosen
			// snapshot is kept in Statistics as Base64 either way.
			Statistics.getCurrent().snapshotName = Base64.encodeToString(snapshot, Base64.DEFAULT);
			return true;
		} catch (Exception e) {
			TrackingLabels.trackEvent(TrackingLabels.parkingSnapshotName, TrackingLabels.saveFailedName, TrackingLabels.exceptionName);
			DebugLog.log("S,SaveFailed,Exception," + e.getMessage());
		}
		return false;
	}

	/**
	 * Treats 0,0 as no position and fills it from the last known GPS fix. It returns false only
	 * when no such fix exists, and it changes latitude and longitude as a side effect.
	 */
	private boolean ensureLocation() {
		if (latitude == 0 && longitude == 0) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				return false;
			}
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
		}
		return true;
	}

	/**
	 * Builds the EXIF degrees/minutes/seconds rationals with seconds in thousandths. 48.8566 gives
	 * 48/1, 51/1 and 23760/1000, i.e. 23.76 s.
	 */
	private static String formatGpsCoordinate(double coord) {
		coord = Math.abs(coord);
		return String.format(Locale.US, "%d/1,%d/1,%d/1000", (int) coord, (int) (coord * 60) % 60, (int) (coord * 3600000) % 60000);
	}

	/**
	 * Called with the detection state for each analysed frame that raised no FCW, and with null
	 * when analysis is off. It runs LDW episodes, headway, tailgating sound, episode closing and
	 * safety-point scoring.
	 */
	private void updateDetection(SmoothingState state, byte[] data) {
		final Statistics stats = Statistics.getCurrent();
		final long currentTime = System.nanoTime() / 1000000;

		if (state != null) {
			// A new lane departure needs a non-zero offset on two frames in a row and more than 5
			// s since the last LDW frame; an open LDW episode continues on any non-zero offset. No
			// LDW runs while an FCW episode is open.
			if (stats.ldwEnabled && pendingFcwEvent == null && state.laneOffset != 0 && (lastLaneOffset != 0 && currentTime - ldwLastTime > 5000 || pendingLdwEvent != null)) {
				int stateValue = state.laneOffset;
				if (pendingLdwEvent == null) {
					SoundPlayer.playStop();

					if (callback == null) {
						PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(StringIds.wakeLockTag));
						wakeLock.acquire();
						// A positive offset means a right departure and a negative one a left
						// departure.
						AlertActivity.alertType = stateValue > 0 ? AlertType.LDWRightAlert : AlertType.LDWLeftAlert;
						AlertActivity.lockOrientation = oppositeDisplay;

						if (AlertActivity.instance == null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClassName(this, AlertActivity.class.getName());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							AlertActivity.instance.updateAlertViews();
						}
						wakeLock.release();
					}

					ldwStartTime = currentTime;
					ldwLastTime = ldwStartTime;

					pendingLdwEvent = Statistics.getCurrent().addLdwAlert();
					pendingLdwEvent.startValue = detection.laneOffset;
					pendingLdwEvent.endValue = detection.laneOffset;

					pendingLdwEvent.speed = speed;
					pendingLdwEvent.bearing = bearing;
					pendingLdwEvent.longitude = longitude;
					pendingLdwEvent.latitude = latitude;
					pendingLdwEvent.altitude = altitude;
					pendingLdwEvent.gpsAccuracy = accuracy;

					captureAlertImage(data, EventType.LDW);
				} else {
					ldwLastTime = currentTime;
					pendingLdwEvent.endValue = detection.laneOffset;
					pendingLdwEvent.duration = (int) (ldwLastTime - ldwStartTime);

					if (AlertActivity.instance != null) {
						AlertActivity.instance.updateAlertViews();
					}
				}
				lastLaneOffset = state.laneOffset;
			} else {
				lastLaneOffset = state.laneOffset;
				// Offsets that do not start or continue a departure are zeroed in the state, so
				// the client does not show them.
				state.laneOffset = 0;
			}
		} else {
			lastLaneOffset = 0;
		}

		float headway = 0;
		if (state != null && frameCount >= 2) {
			// Distance in meters over speed in km/h, times 3.6, gives seconds: 20 m at 72 km/h is
			// 1.0 s. It needs two consecutive vehicle frames.
			headway = state.distance / speed * 3.6f;
			stats.addTimeGap(headway);
		}

		// lastTailgatingTime is refreshed on every qualifying frame. Continuous tailgating
		// therefore sounds once, and again only after a gap of more than 5 s.
		if (pendingFcwEvent == null && pendingLdwEvent == null && stats.bubbleAlert && frameCount >= 5 && headway > 0 && headway < stats.bubbleAlertTime) {
			if (currentTime - lastTailgatingTime > 5000) {
				stats.bubbleAlerts++;
				SoundPlayer.playLane();
			}
			lastTailgatingTime = currentTime;
		}

		AlertLevel level = AlertLevel.None;
		// An FCW or LDW episode closes, and is scored once, a full second after its last
		// qualifying frame. Otherwise the headway band is chosen: under bubbleAlertTime is red, up
		// to 0.3 s above it is yellow, higher is green, and no headway in this or the previous
		// call is NoDist.
		if (pendingFcwEvent != null) {
			if (pendingFcwEvent.duration == 0) {
				pendingFcwEvent.duration = (int) (currentTime - fcwStartTime);
			}
			if (currentTime - fcwLastTime > 1000) {
				level = pendingFcwEvent.red ? AlertLevel.RedAlert : AlertLevel.YellowAlert;
				pendingFcwEvent.endSpeed = speed;
				pendingFcwEvent = null;
			}
		} else if (pendingLdwEvent != null) {
			if (currentTime - ldwLastTime > 1000) {
				level = AlertLevel.LDWAlert;
				pendingLdwEvent = null;
			}
		} else if (lastHeadwayTime > 0 && speed >= 10) {
			if (headway > 0 && lastHeadway > 0) {
				closeWarning = headway < 0.7f;
				level = headway < stats.bubbleAlertTime ? AlertLevel.RedDist : (headway < stats.bubbleAlertTime + 0.3f ? AlertLevel.YellowDist : AlertLevel.GreenDist);
			} else {
				level = AlertLevel.NoDist;
			}
		}
		// No points change in test mode or before any algorithm time has accrued.
		AlertLevel checkedLevel = testMode || stats.getAlgorithmTime() == 0 ? AlertLevel.None : level;

		long timeDiff = currentTime - lastHeadwayTime;
		final Statistics current = Statistics.getCurrent();
		// Fixed penalties apply per closed episode. The distance bands score per elapsed time: red
		// -1 per s, green +2 per s, no vehicle +1 per s, yellow 0. A 66 ms green interval adds
		// 0.132.
		switch (checkedLevel) {
		case RedAlert:
			current.safetyPoints -= 100;
			break;
		case YellowAlert:
			current.safetyPoints -= 40;
			break;
		case LDWAlert:
			current.safetyPoints -= 40;
			break;
		case RedDist:
			current.safetyPoints -= timeDiff / 1000.0f;
			break;
		case GreenDist:
			current.safetyPoints += timeDiff / 500.0f;
			break;
		case NoDist:
			current.safetyPoints += timeDiff / 1000.0f;
			break;
		default:
			break;
		}
		if (current.safetyPoints < 0) {
			current.safetyPoints = 0;
		}

		// Stored for the next call's NoDist test and timeDiff.
		lastHeadway = headway;
		lastHeadwayTime = currentTime;

		if (callback != null) {
			callback.removeDetectionState(state);
		}
	}

	/**
	 * Flips the angles for a rotated display and derives tilt as 90 + roll. tan(tilt)/tan(half the
	 * vertical FOV) places the horizon in half-frame units: 5 degrees with a 40-degree FOV gives
	 * 0.0875/0.364 = 0.24, which is row 297 of 480 in updateHorizon.
	 */
	@Override
	public final void onOrientation(float azimuth, float pitch, float roll) {
		float tiltAngle;
		if (oppositeDisplay) {
			pitch = -pitch;
			roll = -roll;
		}
		tiltAngle = 90.0f + roll;

		float angleCenter = (float) (Math.tan(tiltAngle * Math.PI / 180.0) / Math.tan(DebugLog.verticalFovDegrees * Math.PI / 360.0));
		MovingAverages.veryShortAverage.add(angleCenter);

		updateHorizon();
		if (callback != null && detecting) {
			callback.onAngleChanged(pitch, tiltAngle);
		}

		if (DebugLog.verboseLogging) {
			DebugLog.log(String.format("O,%f,%f,%f", tiltAngle, pitch, azimuth));
			orientationValues[0] = azimuth;
			orientationValues[1] = tiltAngle;
			orientationValues[2] = pitch;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Both sensor types are registered only under verbose logging, and their values are only
		// logged; gyro values are kept for the accelerometer line.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			if (DebugLog.verboseLogging) {
				DebugLog.log(String.format("A,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f", event.values[0], event.values[1], event.values[2], gyroValues[0], gyroValues[1], gyroValues[2], orientationValues[0], orientationValues[1], orientationValues[2], speed));
			}
			break;
		case Sensor.TYPE_GYROSCOPE:
			if (DebugLog.verboseLogging) {
				DebugLog.log(String.format("Y,%f,%f,%f", event.values[0], event.values[1], event.values[2]));
				gyroValues = event.values.clone();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Converts speed from m/s to km/h, keeping the old speed when a fix has none; debug mode
	 * forces 60. A fix above 250 km/h is dropped whole. Speed, acceleration and route points
	 * change only on fixes that carry the matching data.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			Statistics stats = Statistics.getCurrent();
			long currentTime = System.nanoTime() / 1000000;
			float newSpeed = 0;
			if (location.hasSpeed()) {
				newSpeed = location.getSpeed() * 3.6f;
			} else {
				newSpeed = speed;
			}
			if (debugMode) {
				newSpeed = 60;
			}
			if (newSpeed > 250) {
				return;
			}

			if (location.hasSpeed()) {
				if (currentTime > lastLocationTime) {
					// km/h per second: 50 to 54 km/h over 2000 ms gives 2.
					acceleration = (newSpeed - speed) / (currentTime - lastLocationTime) * 1000;
				}
				speed = newSpeed;

				if (stats != null) {
					stats.addSpeed(speed);
				}
			}

			if (location.hasBearing()) {
				if (lastBearingTime > 0) {
					// The rate is folded into -180..180: 350 to 10 degrees over 1000 ms gives
					// -340, then 20 degrees per second.
					bearingRate = (location.getBearing() - bearing) * 1000 / (currentTime - lastBearingTime);
					if (bearingRate > 180) {
						bearingRate -= 360;
					}
					if (bearingRate < -180) {
						bearingRate += 360;
					}
				}
				lastBearingTime = currentTime;
				bearing = location.getBearing();
			}
			lastLocationTime = currentTime;
			accuracy = location.getAccuracy();

			// A zero longitude or latitude is treated as no position and left out; a route point
			// is stored at most every 5 s.
			if (location.getLongitude() != 0 && location.getLatitude() != 0) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				if (location.hasAltitude()) {
					altitude = (int) (location.getAltitude());
				}

				if (currentTime - lastLocationSaveTime > 5000) {
					lastLocationSaveTime = currentTime;

					if (stats != null) {
						RoutePoint point = stats.addRoutePoint();
						point.speed = (int) speed;
						point.bearing = bearing;
						point.longitude = (float) (point.preciseLongitude = longitude);
						point.latitude = (float) (point.preciseLatitude = latitude);
						point.altitude = altitude;
						point.gpsAccuracy = accuracy;
						point.horizon = MovingAverages.veryShortAverage.windowAverage();
					}
				}
			}

			DebugLog.log(String.format("L,%f,%f,%f,%f,%d,%f,%f", speed, bearing, longitude, latitude, altitude, accuracy, acceleration));

			if (newSpeed > 20) {
				speedWasHigh = true;
			}
			// A stop needs a speed above 20 km/h earlier and then below 2 km/h; it ends once speed
			// exceeds 2 km/h.
			if (speedWasHigh && newSpeed < 2 && currentStop == null) {
				if (stats != null) {
					currentStop = stats.beginStop();
				}
				speedWasHigh = false;
			}
			if (newSpeed > 2 && currentStop != null) {
				if (stats != null) {
					stats.endStop(currentStop);
				}
				currentStop = null;
			}

			boolean isSpeeding = stats.speedLimit > 0 && newSpeed > stats.speedLimit;
			// The warning sound and count fire when speeding begins, not on each fix above the
			// limit.
			if (isSpeeding && !overSpeed) {
				SoundPlayer.playWarning();
				stats.speedingAlerts++;
			}
			overSpeed = isSpeeding;
			stats.setSpeedingActive(overSpeed);

			if (callback != null) {
				callback.onLocationFix(longitude, latitude, bearing, bearingRate, speed, isSpeeding);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// A zero speed closes the analysis gate in onPreviewFrame until GPS speed returns, except
		// in debug mode.
		speed = debugMode ? 60 : 0;
		onProviderChanged(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		onProviderChanged(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Scans at once when connected; otherwise queues the path and connects, and
	 * onMediaScannerConnected scans the queue.
	 */
	private void scanMediaFile(String filePath) {
		if (mediaScanner == null) {
			mediaScanner = new MediaScannerConnection(this, this);
		}
		if (mediaScanner.isConnected()) {
			mediaScanner.scanFile(filePath, null);
		} else {
			pendingScans.add(filePath);
			mediaScanner.connect();
		}
	}

	@Override
	public void onMediaScannerConnected() {
		if (mediaScanner != null) {
			for (String path : pendingScans) {
				mediaScanner.scanFile(path, null);
			}
		}
		pendingScans.clear();
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
	}

	/**
	 * Any state other than Idle is shown as No_GPS while there is no fix.
	 */
	private void setState(DriveState state) {
		if (state == DriveState.Idle) {
			notifications.updateState(state);
		} else {
			if (gpsFix) {
				notifications.updateState(state);
			} else {
				notifications.updateState(DriveState.No_GPS);
			}
		}
	}

}
