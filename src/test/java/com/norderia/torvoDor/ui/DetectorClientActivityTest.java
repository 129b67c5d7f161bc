/*
 * Drives DetectorClientActivity, the driving screen, against a real DetectorService created in
 * setUp and registered with the application shadow, so the activity's bindService connects to that
 * instance. Tests set preferences first, then call start, which builds and resumes the activity
 * and idles the looper once so the bind callback arrives. They then feed location fixes, detection
 * states, clicks and key events, and check views, stored preferences, the current Statistics
 * record and the intents the screen started. Timed behaviour runs on the looper clock through
 * idle, except where the screen measures wall-clock time and the test must sleep.
 */
package com.norderia.torvoDor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.R;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.data.EndCause;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.data.TrafficSignType;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.service.SmoothingState;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The driving screen, bound to a real DetectorService as the OS binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DetectorClientActivityTest {
	/**
	 * Holds the video folder and the backend server's files, and is deleted after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private SharedPreferences prefs;
	private DetectorService service;
	private DetectorClientActivity screen;
	/**
	 * Started only by tests that need the backend; tearDown stops it when set.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Marks the camera as calibrated so the calibration panel stays hidden; the calibration
		// test clears this flag.
		prefs.edit().putBoolean("calibrated", true).commit();
		DebugLog.screenWidth = 0;
		DetectorService.serviceRunning = false;
		// Starts each test with a fresh drive record, so counters such as userSnapshots and
		// phoneActivations begin at zero.
		Statistics.clearCurrent();
		service = Robolectric.buildService(DetectorService.class).create().get();
		// Hands this service's binder to any bindService call for DetectorService, which is why
		// screen.detectorService is this same object.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DetectorService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	/**
	 * setup runs create, start and resume; idle(0) then delivers the posted service connection.
	 */
	private DetectorClientActivity start() {
		screen = Robolectric.buildActivity(DetectorClientActivity.class).setup().get();
		idle(0);
		return screen;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Returns the resource id the image's drawable was loaded from, so tests can compare it with
	 * R.drawable values.
	 */
	private int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * performClick returns true only when a click listener ran, so this also fails if the view has
	 * none.
	 */
	private void click(int id) {
		assertTrue(view(id).performClick());
	}

	/**
	 * Each call takes the next intent from the started-activity queue, or null when none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Base detection frame with a speed-80 sign and a car at the given distance; a distance of 0
	 * is treated as no car ahead. Tests set timeToCollision or laneOffset on their own instances.
	 */
	private static SmoothingState carAhead(float metres) {
		SmoothingState state = new SmoothingState(null);
		state.signType = TrafficSignType.Speed80;
		state.distance = metres;
		state.vehicleTrack = 320;
		state.horizonY = 300;
		state.auxValue = 300;
		state.laneRight = 400;
		state.laneLeft = 240;
		state.hoodLine = 250;
		return state;
	}

	@Test
	public void bindsTheServiceShowsTheBannerAndUnbindsOnPause() {
		start();
		assertSame(service, screen.detectorService);
		assertEquals(View.VISIBLE, view(ViewIds.startupBanner).getVisibility());
		// The startup banner is expected to be gone within 1.5 s.
		idle(1500);
		assertEquals(View.GONE, view(ViewIds.startupBanner).getVisibility());
		screen.onPause();
		// onPause unbinds, and the activity itself is the ServiceConnection.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(screen));
	}

	@Test
	public void detectionStateShowsSignBubbleLaneAndStatus() {
		start();
		// The fifth argument is the speed in km/h. 72 km/h is 20 m/s, and 28 / 20 gives the 1.4
		// shown.
		screen.onLocationFix(34.78, 32.08, 0, 0, 72, false);
		screen.removeDetectionState(carAhead(28));
		assertEquals(View.VISIBLE, view(ViewIds.speedLimitSign).getVisibility());
		assertEquals(R.drawable.speed_limit_080, image(ViewIds.speedLimitSign));
		// 28 m at 72 km/h: 1.4 s to the car ahead.
		assertEquals(View.VISIBLE, view(ViewIds.bubble).getVisibility());
		assertEquals("1.4", text(ViewIds.bubbleValueText));
		assertEquals("sec", text(ViewIds.bubbleUnitText));
		assertTrue(((LaneView) view(ViewIds.laneView)).isActive());

		SmoothingState red = carAhead(10);
		// A timeToCollision of 1.0 s switches the status to brake and hides the clear icon.
		red.timeToCollision = 1.0f;
		screen.addDetectionState(red);
		assertEquals(View.VISIBLE, view(ViewIds.statusBrake).getVisibility());
		assertEquals(View.GONE, view(ViewIds.statusClear).getVisibility());
		SmoothingState lane = carAhead(0);
		// A laneOffset of 1 shows the right-drift status, replacing the brake one.
		lane.laneOffset = 1;
		screen.removeDetectionState(lane);
		assertEquals(View.VISIBLE, view(ViewIds.statusDriftRight).getVisibility());
		assertEquals(View.GONE, view(ViewIds.statusBrake).getVisibility());
		// Muting shows the blacked-out picture text.
		screen.setMuted(true);
		assertEquals(View.VISIBLE, view(ViewIds.blackImageText).getVisibility());
	}

	@Test
	public void bubbleLeavesWhenNoCarIsAhead() throws Exception {
		start();
		screen.onLocationFix(34.78, 32.08, 0, 0, 72, false);
		screen.removeDetectionState(carAhead(28));
		assertEquals(View.VISIBLE, view(ViewIds.bubble).getVisibility());
		// The bubble, clock and lane are refreshed at most every 360 ms (wall clock).
		Thread.sleep(400);
		screen.removeDetectionState(carAhead(0));
		assertEquals(View.GONE, view(ViewIds.bubble).getVisibility());
		// The value text is emptied as well as hidden.
		assertEquals("", text(ViewIds.bubbleValueText));
	}

	@Test
	public void gpsFixShowsSpeedAndTurnsTheCompass() {
		start();
		// From standstill, readings under 10 km/h are taken as GPS noise.
		screen.onLocationFix(34.78, 32.08, 90, 0, 5, false);
		assertEquals("0", text(ViewIds.speedText));
		// With true as the last argument, the speed is drawn in red. Once a fix arrives, the speed
		// panel replaces the GPS status.
		screen.onLocationFix(34.78, 32.08, 90, 0, 72, true);
		assertEquals("72", text(ViewIds.speedText));
		assertEquals(app.getResources().getColor(R.color.red), ((TextView) view(ViewIds.speedText)).getCurrentTextColor());
		assertEquals(View.VISIBLE, view(ViewIds.speedPanel).getVisibility());
		assertEquals(View.GONE, view(ViewIds.gpsStatus).getVisibility());
		// The point (12, 0) of the needle image is mapped through its matrix. After a bearing of
		// 90 it is expected at about (40, 28), within half a pixel.
		float[] north = { 12, 0 };
		((ImageView) view(ViewIds.compassNeedle)).getImageMatrix().mapPoints(north);
		assertEquals(40, north[0], 0.5f);
		assertEquals(28, north[1], 0.5f);
	}

	@Test
	public void withoutAFixTheGpsStatusSpinsAndATapOpensLocationSettings() {
		start();
		// Ten seconds without a fix show the GPS-off icon and text.
		idle(10000);
		assertEquals(View.VISIBLE, view(ViewIds.gpsStatus).getVisibility());
		assertEquals(R.drawable.gps_off, image(ViewIds.gpsSpinner));
		assertEquals(app.getString(R.string.gpsOff), text(ViewIds.gpsStatusText));
		// While recording, the status switches to a three-frame spinner with the searching text.
		screen.setRecording(true);
		idle(350);
		// The starting frame depends on timing, so the test reads it and checks the next one,
		// which assumes gps_spinner_1 to 3 are consecutive ids. From offset 2, the next is (2 + 1)
		// % 3 = 0, which is gps_spinner_1.
		int first = image(ViewIds.gpsSpinner) - R.drawable.gps_spinner_1;
		assertTrue(first >= 0 && first < 3);
		idle(350);
		assertEquals(R.drawable.gps_spinner_1 + (first + 1) % 3, image(ViewIds.gpsSpinner));
		assertEquals(app.getString(R.string.gpsSearching), text(ViewIds.gpsStatusText));
		click(ViewIds.gpsStatus);
		// Tapping the status opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void weatherRowShowsTheNearestStation() throws Exception {
		// The weather for the last known GPS location is fetched from this server.
		server = BackendServer.start(folder.newFolder());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Haifa: Tel Aviv is the nearest station.
		here.setLatitude(32.79);
		here.setLongitude(34.99);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		start();
		// The fetch completes on another thread. The test therefore sleeps in real time and idles
		// the looper to deliver the result, for at most 100 rounds of 50 ms, about 5 s.
		for (int i = 0; i < 100 && view(ViewIds.temperatureRow).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertEquals(View.VISIBLE, view(ViewIds.temperatureRow).getVisibility());
		// The temperature text carries a leading space.
		assertEquals(" 24", text(ViewIds.temperatureText));
		assertEquals(R.drawable.weather_clear, image(ViewIds.weatherIcon));
		// The weather description is also stored on the current drive record.
		assertEquals("sky is clear", Statistics.getCurrent().weather);
		// A failed fetch (no reading) leaves the shown temperature.
		com.norderia.torvoDor.background.WeatherResult failed = new com.norderia.torvoDor.background.WeatherResult(null);
		failed.temperature = -273.15f;
		screen.onWeatherResult(failed);
		assertEquals(" 24", text(ViewIds.temperatureText));
	}

	@Test
	public void fpsOverlayShowsOnlyWithShowFps() {
		start();
		screen.addDetectionState(carAhead(30));
		assertEquals(View.GONE, view(ViewIds.frameRateText).getVisibility());
		// The show_fps preference is read on each state, so no restart is needed.
		prefs.edit().putBoolean("show_fps", true).commit();
		screen.addDetectionState(carAhead(30));
		assertEquals(View.VISIBLE, view(ViewIds.frameRateText).getVisibility());
		// The frame-rate text is a time in milliseconds.
		assertTrue(text(ViewIds.frameRateText).endsWith("ms"));
	}

	@Test
	public void screenOffClosesTheScreen() {
		start();
		// A screen-off broadcast finishes the activity.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void temperatureTapTogglesTheScaleAndStoresIt() {
		start();
		com.norderia.torvoDor.background.WeatherResult weather = new com.norderia.torvoDor.background.WeatherResult(null);
		weather.temperature = 20;
		screen.onWeatherResult(weather);
		assertEquals(" 20", text(ViewIds.temperatureText));
		click(ViewIds.temperatureRow);
		// 20 °C is shown as 20 × 9 / 5 + 32 = 68 °F. The stored scale is the Fahrenheit title
		// string, and a second tap returns to Celsius.
		assertEquals(" 68", text(ViewIds.temperatureText));
		assertEquals("°F", text(ViewIds.temperatureUnitText));
		assertEquals(app.getString(R.string.unit_temperature_fahrenheit_title), prefs.getString("list_temperature_scale", ""));
		click(ViewIds.temperatureRow);
		assertEquals("°C", text(ViewIds.temperatureUnitText));
		assertEquals(app.getString(R.string.unit_temperature_celsius_title), prefs.getString("list_temperature_scale", ""));
	}

	@Test
	public void speedTapTogglesTheUnitsAndStoresThem() {
		start();
		screen.onLocationFix(34.78, 32.08, 0, 0, 100, false);
		click(ViewIds.speedUnitsToggle);
		// 100 km/h is shown as 62, since 100 / 1.609 is about 62.1.
		assertEquals("62", text(ViewIds.speedText));
		assertEquals("MPH", text(ViewIds.speedUnitText));
		assertEquals(app.getString(R.string.unit_speed_mph_title), prefs.getString("list_speed_units", ""));
		click(ViewIds.speedUnitsToggle);
		assertEquals("KPH", text(ViewIds.speedUnitText));
		assertEquals(app.getString(R.string.unit_speed_kmh_title), prefs.getString("list_speed_units", ""));
	}

	@Test
	public void bubbleTapCyclesTimeDistanceSpeedAndStoresIt() {
		start();
		screen.onLocationFix(34.78, 32.08, 0, 0, 72, false);
		// Three taps return to Time, so the cycle is Time, Distance, Speed and the first tap moves
		// from Time to Distance.
		click(ViewIds.bubble);
		assertEquals("Distance", prefs.getString("list_car_info", ""));
		screen.removeDetectionState(carAhead(28));
		// In Distance mode the bubble shows the metres to the car ahead with the unit "m".
		assertEquals("28", text(ViewIds.bubbleValueText));
		assertEquals("m", text(ViewIds.bubbleUnitText));
		click(ViewIds.bubble);
		assertEquals("Speed", prefs.getString("list_car_info", ""));
		click(ViewIds.bubble);
		assertEquals("Time", prefs.getString("list_car_info", ""));
	}

	@Test
	public void captureTakesASnapshotThenOffersTheSharePrompt() {
		start();
		click(ViewIds.captureButton);
		// The capture is counted on the drive record and offers the Facebook button.
		assertEquals(1, Statistics.getCurrent().userSnapshots);
		assertEquals(View.VISIBLE, view(ViewIds.facebookButton).getVisibility());
		click(ViewIds.facebookButton);
		ShareDialog prompt = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// Opening the prompt hides the button again.
		assertEquals(View.GONE, view(ViewIds.facebookButton).getVisibility());

		prompt.findViewById(ViewIds.shareLaterButton).performClick();
		assertFalse(prompt.isShowing());
		// "Later" only closes the prompt. "Never" stores never_share, after which a capture no
		// longer offers the button.
		assertFalse(prefs.getBoolean("never_share", false));
		screen.showDialog(ViewIds.dialogShare);
		prompt.findViewById(ViewIds.shareNeverButton).performClick();
		assertTrue(prefs.getBoolean("never_share", false));
		click(ViewIds.captureButton);
		assertEquals(View.GONE, view(ViewIds.facebookButton).getVisibility());
		// Login: the sign-in is answered as cancelled, so sharing stays off.
		screen.showDialog(ViewIds.dialogShare);
		prompt.findViewById(ViewIds.shareLoginButton).performClick();
		// The default of true means this passes only if false was actually stored.
		assertFalse(prefs.getBoolean("share_on_facebook", true));
	}

	@Test
	public void recordButtonOffersTheUpgradeAndTheTrialRecordsTenSeconds() throws Exception {
		// Recordings go to a temporary folder.
		prefs.edit().putString("video_folder", folder.newFolder().getPath()).commit();
		start();
		// Gives the camera surface a 640 by 480 size before the camera is opened.
		screen.surfaceChanged(((android.view.SurfaceView) view(ViewIds.cameraView)).getHolder(), 0, 640, 480);
		// The camera that onMounted opens once its integrity check has passed.
		assertTrue(service.openCamera());
		assertEquals("1.0", Statistics.getCurrent().appVersion);

		// The first record tap offers the upgrade instead of recording.
		click(ViewIds.recordButton);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgradeMessage), shadowOf(upgrade).getMessage().toString());
		assertFalse(service.isRecording());
		// The neutral button starts the trial. A toast appears at once, recording is on by 5 s
		// later and off again after 10 more seconds, and then the notice dialog shows.
		upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertEquals(app.getString(R.string.trialStarting), ShadowToast.getTextOfLatestToast());
		idle(5000);
		assertTrue(service.isRecording());
		assertEquals(R.drawable.record_active, image(ViewIds.recordButton));
		idle(10000);
		assertFalse(service.isRecording());
		assertEquals(R.drawable.record_button, image(ViewIds.recordButton));
		assertEquals(app.getString(R.string.noticeMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void upgradeOpensTheUpgradePageAndStopsTheService() {
		start();
		click(ViewIds.recordButton);
		// The positive button opens the upgrade link, marks the drive as ended by upgrade and
		// stops the service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(app.getString(R.string.upgradeLink), nextStarted().getDataString());
		assertEquals(EndCause.Upgrade, Statistics.getCurrent().endCause);
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void appButtonsLaunchTheStoredAppOrFallBack() {
		// Each stored app is "label|package|class", and its second and third fields become the
		// component that is started. An empty value means no app is chosen.
		prefs.edit().putString("list_phone_app", "Dialer|com.example.dialer|com.example.dialer.Main")
				.putString("list_navigation_app", "").putString("list_music_app", "Player|com.example.music|com.example.music.Play")
				.commit();
		start();
		click(ViewIds.phoneButton);
		Intent phone = nextStarted();
		assertEquals(new ComponentName("com.example.dialer", "com.example.dialer.Main"), phone.getComponent());
		assertTrue((phone.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		click(ViewIds.musicButton);
		assertEquals("com.example.music.Play", nextStarted().getComponent().getClassName());
		// With no navigation app nothing is started, and a toast says so.
		click(ViewIds.navigationButton);
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.noNavigationApp), ShadowToast.getTextOfLatestToast());
		prefs.edit().putString("list_phone_app", "").commit();
		click(ViewIds.phoneButton);
		// With no phone app, the dialer is opened instead.
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		// Both phone taps count: the stored app and the dialer fallback.
		assertEquals(2, Statistics.getCurrent().phoneActivations);
	}

	@Test
	public void previewTapSlidesTheBoardInAndItsCameraButtonSlidesItOut() throws Exception {
		prefs.edit().putBoolean("show_full_intro", false).putString("list_navigation_app", "").commit();
		start();
		// Taps on the picture count from the first second of the drive (wall-clock time).
		Thread.sleep(1100);
		click(ViewIds.cameraView);
		// The board slides in within 400 ms of the tap.
		idle(400);
		assertEquals(View.VISIBLE, view(ViewIds.buttonBoard).getVisibility());
		screen.onLocationFix(34.78, 32.08, 0, 0, 72, false);
		// While the board is open, the speed is shown on the board's own text.
		assertEquals("72", text(ViewIds.boardSpeedText));
		// No car ahead: the tile's scanning icon steps through its four frames.
		int frame = image(ViewIds.carScanIcon) - R.drawable.car_scan_1;
		assertTrue(frame >= 0 && frame < 4);
		// After 700 ms the scanning icon has moved exactly one frame. The check wraps from the
		// fourth frame to car_scan_1 and assumes car_scan_1 to 4 are consecutive ids.
		idle(700);
		assertEquals(R.drawable.car_scan_1 + (frame + 1) % 4, image(ViewIds.carScanIcon));
		click(ViewIds.boardNavigationButton);
		assertEquals(app.getString(R.string.noNavigationApp), ShadowToast.getTextOfLatestToast());

		click(ViewIds.boardCameraButton);
		// Drawn until the slide ends; then the board is taken away and taps count again.
		assertEquals(View.VISIBLE, view(ViewIds.buttonBoard).getVisibility());
		idle(400);
		assertEquals(View.GONE, view(ViewIds.buttonBoard).getVisibility());
		// isClickLocked is cleared when the slide ends, so taps are accepted again.
		assertFalse(screen.isClickLocked);
		screen.onLocationFix(34.78, 32.08, 0, 0, 90, false);
		// With the board gone, the speed goes back to the main speed text.
		assertEquals("90", text(ViewIds.speedText));
	}

	@Test
	public void cameraToggleOpensTheFullIntroOnFirstUseThenSwitchesTheCamera() {
		// Starts with the camera off, so its badge is hidden.
		prefs.edit().putInt("display_mode", 2).putBoolean("use_camera", false).commit();
		start();
		assertEquals(View.GONE, view(ViewIds.cameraBadge).getVisibility());
		click(ViewIds.cameraTile);
		// show_full_intro is not yet off, so the first tap opens the full intro instead of
		// switching the camera.
		assertEquals(FullIntroActivityName, nextStarted().getComponent().getClassName());

		prefs.edit().putBoolean("show_full_intro", false).commit();
		click(ViewIds.cameraTile);
		// Later taps flip use_camera and show or hide the badge with it.
		assertTrue(prefs.getBoolean("use_camera", false));
		assertEquals(View.VISIBLE, view(ViewIds.cameraBadge).getVisibility());
		click(ViewIds.cameraTile);
		assertFalse(prefs.getBoolean("use_camera", true));
		assertEquals(View.GONE, view(ViewIds.cameraBadge).getVisibility());
	}

	/**
	 * Class name of the full intro, compared with the started intent.
	 */
	private static final String FullIntroActivityName = com.norderia.torvoDor.intro.FullIntroActivity.class.getName();

	@Test
	public void calibrationDragsTheHoodLineThenDoneStoresItAndSkipDoesNot() {
		prefs.edit().putBoolean("calibrated", false).commit();
		start();
		assertEquals(View.VISIBLE, view(ViewIds.calibrationPanel).getVisibility());
		assertEquals(View.GONE, view(ViewIds.cameraControls).getVisibility());
		// The screen is 480 dp high at mdpi, which is 480 px. Dragging from y 470 to 374 moves the
		// line up 96 px.
		View line = view(ViewIds.hoodLine);
		long t = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 470, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 374, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 374, 0));
		click(ViewIds.calibrationDoneButton);
		// 96 px of 480: 20 percent of the picture is hood.
		assertEquals(20, prefs.getInt("hood_visibility", 0));
		assertTrue(prefs.getBoolean("calibrated", false));
		assertEquals(View.GONE, view(ViewIds.calibrationPanel).getVisibility());
		assertEquals(View.VISIBLE, view(ViewIds.cameraControls).getVisibility());

		// Resets calibration with a known hood value; the pause and resume then show the panel
		// again.
		prefs.edit().putBoolean("calibrated", false).putInt("hood_visibility", 5).commit();
		screen.onPause();
		screen.onResume();
		// Skip hides the panel but leaves both the hood value and the calibrated flag as they
		// were.
		click(ViewIds.calibrationSkipButton);
		assertEquals(View.GONE, view(ViewIds.calibrationPanel).getVisibility());
		assertEquals(5, prefs.getInt("hood_visibility", 0));
		assertFalse(prefs.getBoolean("calibrated", false));
	}

	@Test
	public void oppositeDisplayMirrorsTheLayout() {
		prefs.edit().putBoolean("opposite_display", true).commit();
		start();
		android.widget.RelativeLayout.LayoutParams left =
				(android.widget.RelativeLayout.LayoutParams) view(ViewIds.leftPanel).getLayoutParams();
		// The left panel is aligned to the parent's right edge and, after layout, sits right of
		// the right panel.
		assertEquals(android.widget.RelativeLayout.TRUE, left.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_RIGHT]);
		// The bubble's pointer is swapped for its mirrored copy.
		assertEquals(View.VISIBLE, view(ViewIds.bubblePointerMirrored).getVisibility());
		assertEquals(View.GONE, view(ViewIds.bubblePointer).getVisibility());
		assertTrue(view(ViewIds.leftPanel).getLeft() > view(ViewIds.rightPanel).getLeft());
	}

	@Test
	public void testDriveShowsOnlyTheDetection() {
		prefs.edit().putBoolean("test_mode", true).commit();
		start();
		// In test mode the phone row, record column and GPS status are hidden.
		assertEquals(View.VISIBLE, view(ViewIds.testDriveInfo).getVisibility());
		assertEquals(View.GONE, view(ViewIds.phoneRow).getVisibility());
		assertEquals(View.GONE, view(ViewIds.recordColumn).getVisibility());
		assertEquals(View.GONE, view(ViewIds.gpsStatus).getVisibility());
		// The simulated drive runs at 60 km/h.
		assertEquals("60", text(ViewIds.speedText));
		// In test mode the back key finishes the screen at once, without the back overlay.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theOldHoodSettingIsCarriedOver() {
		// The older string setting, here the 30 percent entry, is turned into the int
		// hood_visibility on start.
		prefs.edit().putString("list_hood_visibility", app.getString(R.string.hoodVisibility30)).commit();
		start();
		assertEquals(30, prefs.getInt("hood_visibility", 0));
	}

	@Test
	public void levelOverlayShowsAfterThreeSecondsOfTilt() throws Exception {
		start();
		// A tilt of 10 in the first argument, held across two readings 3 s apart, shows only the
		// horizontal level track. A level reading hides it and shows the primary icon.
		screen.onAngleChanged(10, 0);
		// The overlay times the tilt on the wall clock.
		Thread.sleep(3000);
		screen.onAngleChanged(10, 0);
		assertEquals(View.VISIBLE, view(ViewIds.levelHorizontalTrack).getVisibility());
		assertEquals(View.GONE, view(ViewIds.levelVerticalTrack).getVisibility());
		assertEquals(View.GONE, view(ViewIds.levelPrimaryIcon).getVisibility());
		screen.onAngleChanged(0, 0);
		assertEquals(View.GONE, view(ViewIds.levelHorizontalTrack).getVisibility());
		assertEquals(View.VISIBLE, view(ViewIds.levelPrimaryIcon).getVisibility());
	}

	@Test
	public void backKeyOverlayRunsInBackgroundExitsOrCancels() {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed and opens an overlay instead of finishing.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.VISIBLE, view(ViewIds.backOverlay).getVisibility());
		// Running in background is offered only when the settings allow it.
		assertEquals(View.GONE, view(ViewIds.backgroundRow).getVisibility());
		click(ViewIds.overlayCancelButton);
		assertEquals(View.GONE, view(ViewIds.backOverlay).getVisibility());
		assertFalse(screen.isFinishing());

		prefs.edit().putBoolean("bg_enabled", true).commit();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.VISIBLE, view(ViewIds.backgroundRow).getVisibility());
		// Running in background finishes the screen but leaves endCause at NotSet.
		click(ViewIds.backgroundButton);
		assertTrue(screen.isFinishing());
		assertEquals(EndCause.NotSet, Statistics.getCurrent().endCause);

		// Builds a second screen on the same service and drive record; here Exit sets endCause to
		// Exit.
		start();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(ViewIds.exitButton);
		assertTrue(screen.isFinishing());
		assertEquals(EndCause.Exit, Statistics.getCurrent().endCause);
	}

	@Test
	public void optionsMenuOpensEachTarget() {
		start();
		// The PopupMenu only supplies an empty Menu to fill.
		android.view.Menu menu = new android.widget.PopupMenu(screen, view(ViewIds.cameraView)).getMenu();
		screen.onCreateOptionsMenu(menu);
		// Six items: intro, settings, share, accessories, help and exit.
		assertEquals(6, menu.size());
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuIntro));
		Intent intro = nextStarted();
		assertEquals(com.norderia.torvoDor.intro.IntroductionActivity.class.getName(), intro.getComponent().getClassName());
		// The intro is started with the RunByMain extra set to true.
		assertTrue(intro.getBooleanExtra("RunByMain", false));
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuSettings));
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuShare));
		assertEquals(ShareActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(ShareActivity.shareRequested);
		// shareRequested is static, so it is reset for later tests.
		ShareActivity.shareRequested = false;
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuAccessories));
		// Both web pages are opened with an "?a=" query added to the stored URL.
		assertTrue(nextStarted().getDataString().startsWith(app.getString(R.string.accessoriesUrl) + "?a="));
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuHelp));
		assertTrue(nextStarted().getDataString().startsWith(app.getString(R.string.helpUrl) + "?a="));
		assertFalse(screen.isFinishing());
		assertEquals("Exit", menu.findItem(ViewIds.menuExit).getTitle().toString());
		screen.onOptionsItemSelected(menu.findItem(ViewIds.menuExit));
		assertTrue(screen.isFinishing());
		assertEquals(EndCause.Exit, Statistics.getCurrent().endCause);
	}

	@Test
	public void unmountAsksToCloseAndAlwaysStoresAutoClose() {
		start();
		// startDetection, called while the screen is open, asks whether to close.
		screen.startDetection();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exitMessage), shadowOf(exit).getMessage().toString());
		// The negative button keeps the screen open. The positive one stores auto_close_app and
		// finishes.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(screen.isFinishing());
		screen.startDetection();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(prefs.getBoolean("auto_close_app", false));
		assertTrue(screen.isFinishing());
	}
}
