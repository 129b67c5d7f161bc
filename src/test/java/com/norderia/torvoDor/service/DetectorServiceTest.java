/*
 * Exercises DetectorService under Robolectric using fake camera frames, sensor events, GPS fixes
 * and battery broadcasts. The tests read its static flags, notifications, played sounds, started
 * activities and the current Statistics. setUp clears static state an earlier test could leave
 * behind and enables the GPS provider. tearDown clears detecting and destroys the service. Most
 * tests call detect(), set the Client callback, then send fix() and feed() and check results.
 * Helpers poll with short sleeps because GpsLocator and sensor timing work on other threads, and
 * reflection reaches private fields such as wakeLock, lastLocationTime and the recorder.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.SurfaceView;

import com.norderia.torvoDor.SoundPlayer;
import com.norderia.torvoDor.SoundResources;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.background.GpsLocator;
import com.norderia.torvoDor.carlocator.SaveParkingActivity;
import com.norderia.torvoDor.data.Alert;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.ui.AlertActivity;
import com.norderia.torvoDor.ui.AlertType;
import com.norderia.torvoDor.ui.DialogActivity;
import com.norderia.torvoDor.ui.RateActivity;
import com.norderia.torvoDor.ui.SummaryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * The detector service. Its integrity check stays in force (the native stand-in never passes it),
 * so the tests of detection begin behind it: detect() sets the state that onMounted sets once the
 * check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorServiceTest {
	/**
	 * Every fake frame is 640 × 480 NV21: 307200 luma bytes followed by 153600 chroma bytes.
	 */
	static final int W = 640, H = 480;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	ServiceController<DetectorService> controller;
	DetectorService service;
	Client client;

	/** The driving screen's side of DetectorCallback, recording what the service tells it. */
	static class Client implements DetectorCallback {
		/**
		 * A real built Activity, so getContext can host dialogs and the SurfaceView used for
		 * video.
		 */
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		/**
		 * Holds each timeToCollision in the order the service delivers states.
		 */
		final List<Float> collisionTimes = new ArrayList<Float>();
		/**
		 * Stays null until setMuted is called, so a test can tell "never told" apart from false.
		 */
		Boolean muted;
		float bearingRate;
		boolean speeding;
		public void setRecording(boolean status) {}
		public void onLocationFix(double lon, double lat, float bearing, float rate, float speed, boolean over) { bearingRate = rate; speeding = over; }
		public void onAngleChanged(float pitch, float roll) {}
		public void addDetectionState(SmoothingState state) { collisionTimes.add(state.timeToCollision); }
		public void setMuted(boolean m) { muted = m; }
		public void startDetection() {}
		public void removeDetectionState(SmoothingState state) {}
		public void stopDetection() {}
		public void setAlertsEnabled(boolean alerts) {}
		public Context getContext() { return activity; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The static audio manager is cleared, so SoundPlayer does not keep one from an earlier
		// test's application.
		ReflectionHelpers.setStaticField(SoundPlayer.class, "audioManager", null);
		DetectorService.detecting = false;
		AlertActivity.instance = null;
		// Vehicle tracking is static and is reset so no earlier test's cars affect this one.
		DetectorService.ResetVehicleTracking();
		// Without an enabled GPS provider, GpsLocator's location subscription would receive no
		// fixes.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		client = new Client();
	}

	@After
	public void tearDown() {
		DetectorService.detecting = false;
		// controller stays null when a test never started the service.
		if (controller != null)
			controller.destroy();
	}

	void start() throws InterruptedException {
		// Start flags 0 and start id 1, as for the first start of a service.
		controller = create().startCommand(0, 1);
		service = controller.get();
	}

	/** Creates the service and waits, as a running service has long before it ends, for GpsLocator's thread to take requests. */
	static ServiceController<DetectorService> create() throws InterruptedException {
		ServiceController<DetectorService> created = Robolectric.buildService(DetectorService.class).create();
		// Waits up to 400 × 5 ms, 2 s, for GpsLocator's handler to exist; it ends at once if there
		// is no GpsLocator instance.
		for (int i = 0; i < 400 && GpsLocator.getInstance() != null && ReflectionHelpers.getField(GpsLocator.getInstance(), "handler") == null; i++)
			Thread.sleep(5);
		return created;
	}

	/** What onMounted does once its integrity check has passed: camera, wake lock, orientation, GPS, a new drive. */
	void detect() throws InterruptedException {
		start();
		// feed() uses service.camera, so opening the camera must succeed first.
		assertTrue(service.openCamera());
		// A real wake lock, already held, is put into the private field that the service releases
		// later.
		PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "test");
		lock.acquire();
		ReflectionHelpers.setField(service, "wakeLock", lock);
		((OrientationSensor) ReflectionHelpers.getField(service, "orientationSensor")).addListener(service);
		GpsLocator.getInstance().register(service, 0);
		// GpsLocator subscribes on its own thread.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Waits up to 2 s for a location listener to appear on the shadow LocationManager.
		for (int i = 0; i < 400 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++)
			Thread.sleep(5);
		// A new drive starts in Statistics before detecting is set, so frames and fixes are
		// counted in it.
		Statistics.getCurrent().setState(false, true, true);
		DetectorService.detecting = true;
		// Ten plain road frames, with no car and no lanes, go through the preview callback before
		// any test frames.
		for (int i = 0; i < 10; i++)
			shadowOf(service.camera).invokePreviewCallback(frame(128, 0, null));
	}

	/** A GPS fix, delivered as the platform does, through GpsLocator. */
	void fix(float kmh, float bearing) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Location speed is in m/s, so 60 km/h is about 16.7.
		location.setSpeed(kmh / 3.6f);
		location.setBearing(bearing);
		location.setLatitude(48.1375);
		location.setLongitude(11.575);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// The service's last fix time is read before sending, so the loop below can tell when the
		// new fix has arrived.
		long before = ReflectionHelpers.getField(service, "lastLocationTime");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Polls up to 2 s, running the main looper each time, because the fix reaches the service
		// through GpsLocator's thread.
		for (int i = 0; i < 400 && before == (long) ReflectionHelpers.getField(service, "lastLocationTime"); i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
	}

	/** An NV21 frame: road luma, a dark car ahead carWidth pixels wide (0: none), lane lines shifted by laneShift (null: none). */
	static byte[] frame(int road, int carWidth, Integer laneShift) {
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, 0, W * H, (byte) road);
		// Chroma 128 is neutral, so the frame is grey with no colour.
		Arrays.fill(f, W * H, f.length, (byte) 128);
		// The car is a dark block (luma 20), centred, carWidth wide, starting at row 300 and three
		// quarters as tall as it is wide, ending by row 440. For example, width 100 covers rows
		// 300 to 374 and columns 270 to 369.
		for (int y = 300; y < 300 + carWidth * 3 / 4 && y < 440; y++)
			Arrays.fill(f, y * W + W / 2 - carWidth / 2, y * W + W / 2 - carWidth / 2 + carWidth, (byte) 20);
		// Lane lines are two stripes 6 pixels wide of luma 250 in rows 440 to 479, centred at x
		// 170 and 470 plus the shift; a shift of 120 moves them to 290 and 590.
		for (int y = 440; laneShift != null && y < H; y++)
			for (int x : new int[] { W / 2 - 150 + laneShift, W / 2 + 150 + laneShift })
				Arrays.fill(f, y * W + x - 3, y * W + x + 3, (byte) 250);
		return f;
	}

	/** Hands a frame to the service as the camera does, about 20 a second. */
	void feed(byte[] frame) throws InterruptedException {
		// The 50 ms pause spaces frames about as a 20 fps camera would, so per-second rates in the
		// service see realistic gaps.
		Thread.sleep(50);
		shadowOf(service.camera).invokePreviewCallback(frame);
	}

	static boolean played(int sound) {
		// Asks the shadow of SoundPlayer's static SoundPool whether this resource was played since
		// the last clearPlayed.
		return shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool")).wasResourcePlayed(sound);
	}

	void clearSounds() {
		// Clears the record, so a later played() counts only sounds played after this call.
		shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool")).clearPlayed();
	}

	/** The phone stands upright (landscape) for over 3 s, as MovementMonitor needs to call it mounted. */
	void holdUpright() throws InterruptedException {
		hold(9.81f, 0, 0);
	}

	/** The phone is held with this gravity reading for over 3 s, the time MovementMonitor waits. */
	void hold(float... gravity) throws InterruptedException {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A magnetic reading is sent first, so the accelerometer reading that follows has a field
		// to pair with.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { 0, 30, -30 }).build());
		SensorEventBuilder held = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity);
		shadowOf(sensors).sendSensorEventToListeners(held.build());
		// The same gravity reading is sent again after 3.1 s, so the monitor sees it held longer
		// than its 3 s wait.
		Thread.sleep(3100);
		shadowOf(sensors).sendSensorEventToListeners(held.build());
	}

	void addSensorsAndBattery() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// These sensors are registered with the shadow SensorManager, so getDefaultSensor finds
		// them for hold().
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		// A sticky broadcast, so the service reads 80 %, 30 °C and plugged in when it registers
		// for battery changes.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("temperature", 300).putExtra("plugged", 1));
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void theDrivingScreenBindsAndTheIntegrityCheckStaysInForce() throws Exception {
		start();
		assertTrue(DetectorService.serviceRunning);
		// The binder comes from the bound service's onBind, and setCallback on its service
		// attaches the client as the driving screen would.
		LocalBinder binder = (LocalBinder) controller.bind().get().onBind(new Intent(app, DetectorService.class));
		binder.getService().setCallback(client);
		ShadowLooper.idleMainLooper();
		assertFalse(DetectorService.detecting);
		// The integrity check does not pass, so the error dialog shows on the client and the
		// service is stopped.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Detection cannot run and the detector has stopped. Error code: 1365", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void anUprightPhoneAtSpeedIsTakenForADriveAndMeetsTheIntegrityCheck() throws Exception {
		addSensorsAndBattery();
		start();
		holdUpright();
		ShadowLooper.idleMainLooper();
		// Holding the phone upright alone moves the notification to the drive-detected text with
		// icon level 1.
		assertEquals("Detecting Drive", shadowOf(notification(ViewIds.serviceNotification)).getContentText());
		assertEquals(1, notification(ViewIds.serviceNotification).iconLevel);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 400 && shadowOf(locations).getLocationUpdateListeners().isEmpty(); i++)
			Thread.sleep(5);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// A 40 km/h fix lets the service go on to detection, where the integrity check fails.
		location.setSpeed(40 / 3.6f);
		shadowOf(locations).simulateLocation(location);
		Intent dialog = null;
		// Polls up to 2 s, running the main looper each time, until the error dialog's activity is
		// started.
		for (int i = 0; i < 400 && dialog == null; i++) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
			dialog = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertTrue(DialogActivity.message.endsWith("Error code: 1365"));
		assertFalse(DetectorService.detecting);
	}

	@Test
	public void leavingTheScreenKeepsDetectingInTheBackgroundUnlessPaused() throws Exception {
		// Background detection is allowed, and not only when mounted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bg_enabled", true).putBoolean("bg_when_mounted", false).commit();
		detect();
		service.setCallback(client);
		// With no pause marked, losing the preview keeps detection running and the notification
		// reads "Active".
		service.onPreviewStopped();
		assertTrue(DetectorService.detecting);
		assertEquals("Active", shadowOf(notification(ViewIds.serviceNotification)).getContentText());
		service.setCallback(client);
		// After markPaused, losing the preview ends detection and the service stops itself.
		service.markPaused();
		service.onPreviewStopped();
		assertFalse(DetectorService.detecting);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void belowWalkingSpeedTheCameraBufferComesBackEveryHalfSecond() throws Exception {
		detect();
		List<byte[]> buffers = shadowOf(service.camera).getAddedCallbackBuffers();
		int given = buffers.size();
		feed(frame(128, 100, 0));
		// No fix has been sent, so the speed is below walking and the frame's buffer is not
		// returned at once.
		assertEquals(given, buffers.size());
		// After 500 ms on the main looper the buffer is handed back, one more than before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(given + 1, buffers.size());
		// An algorithm time of 0 shows the frame was not analysed.
		assertEquals(0, Statistics.getCurrent().getAlgorithmTime());
	}

	@Test
	public void aCarComingCloserGivesAYellowThenARedAlert() throws Exception {
		detect();
		service.setCallback(client);
		// A 60 km/h fix puts the speed above walking, so frames are analysed.
		fix(60, 0);
		// The car's width grows by ever larger steps, so its time to collision keeps falling.
		for (int width = 100; width < 500; width += 2 + (width - 100) / 12)
			feed(frame(128, width, null));
		List<Float> times = client.collisionTimes;
		// The first time to collision is between 1.5 and 2.5 s and a later one is under 1.5 s; the
		// list is the failure message.
		assertTrue(times.toString(), times.get(0) >= 1.5f && times.get(0) < 2.5f && Collections.min(times) < 1.5f);
		assertTrue(played(SoundResources.speed));
		assertTrue(played(SoundResources.turn));
		// The yellow and red warnings of one approach count as a single alert, stored as red.
		assertEquals(1, Statistics.getCurrent().alerts.size());
		Alert alert = Statistics.getCurrent().alerts.get(0);
		assertTrue(alert.red);
		byte[] thumbnail = Base64.decode(alert.snapshot, 0);
		// The snapshot decodes to JPEG: bytes 0xFF 0xD8 read low byte first give 0xd8ff.
		assertEquals(0xd8ff, (thumbnail[0] & 0xff) | (thumbnail[1] & 0xff) << 8);
	}

	@Test
	public void laneLinesDriftingAsideGiveALaneDepartureAlert() throws Exception {
		detect();
		fix(80, 0);
		for (int i = 0; i < 3; i++)
			feed(frame(128, 0, 0));
		assertTrue(Statistics.getCurrent().ldwAlerts.isEmpty());
		// The lines move right in the picture: the car drifts over the left line.
		feed(frame(128, 0, 120));
		// Two shifted frames are fed before the alert is checked.
		feed(frame(128, 0, 120));
		assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AlertType.LDWLeftAlert, AlertActivity.alertType);
		assertTrue(played(SoundResources.stop));
		assertEquals(1, Statistics.getCurrent().ldwAlerts.size());
	}

	@Test
	public void aCarCloseAheadGivesTheTailgatingBubble() throws Exception {
		detect();
		service.setCallback(client);
		fix(60, 0);
		clearSounds();
		// 8 m ahead at 60 km/h is under half a second.
		for (int i = 0; i < 7; i++)
			feed(frame(128, 120, null));
		// Tailgating counts as a bubble alert and adds no entry to alerts.
		assertEquals(1, Statistics.getCurrent().bubbleAlerts);
		assertTrue(played(SoundResources.lane));
		assertTrue(Statistics.getCurrent().alerts.isEmpty());
	}

	@Test
	public void aBlackPictureMutesTheScreen() throws Exception {
		detect();
		service.setCallback(client);
		fix(60, 0);
		// An all-black frame (luma 0) mutes the client.
		feed(frame(0, 0, null));
		assertEquals(Boolean.TRUE, client.muted);
		// After 500 ms a normal frame unmutes it again.
		Thread.sleep(500);
		feed(frame(128, 0, null));
		assertEquals(Boolean.FALSE, client.muted);
	}

	@Test
	public void gpsFixesGiveSpeedBearingRateRoutePointsStopsAndTheSpeedingSound() throws Exception {
		// The speed limit is 120, so the 130 km/h fix counts as speeding.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("speed_limit", 120).commit();
		detect();
		service.setCallback(client);
		fix(50, 10);
		Thread.sleep(500);
		// The bearing goes from 10 to 20 over about 0.5 s, about 20 degrees a second; the
		// tolerance of 6 covers timing jitter.
		fix(130, 20);
		assertEquals(20, client.bearingRate, 6);
		assertTrue(client.speeding);
		assertTrue(played(SoundResources.warning));
		Statistics stats = Statistics.getCurrent();
		assertEquals(1, stats.speedingAlerts);
		assertEquals(130, stats.maxSpeed, 0.01);
		// One route point for the two fixes, less than 5 s apart.
		assertEquals(1, stats.routePoints.size());
		assertEquals(48.1375, stats.routePoints.get(0).preciseLatitude, 1e-9);
		// Falling to 1 km/h and then rising to 10 km/h records one stop and ends speeding.
		fix(1, 20);
		fix(10, 20);
		assertEquals(1, stats.stops.size());
		assertFalse(client.speeding);
	}

	@Test
	public void stoppingSumsUpTheTripAsksToSaveTheParkingPlaceAndUploadsTheStatistics() throws Exception {
		BackendServer server = BackendServer.start(tmp.getRoot());
		try {
			// 7140 s is one minute short of two hours; the two-minute drive takes the total past
			// 7200, so the milestone notification appears.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("total_drive_time", 2 * 3600 - 60).commit();
			addSensorsAndBattery();
			detect();
			holdUpright();
			fix(20, 0);
			for (int i = 0; i < 3; i++)
				feed(frame(128, 100, 0));
			Statistics stats = Statistics.getCurrent();
			// Moving the start back by 120000 ms makes the drive two minutes long.
			stats.driveStartTime -= 120000; // a two-minute drive
			while (shadowOf(app).getNextStartedActivity() != null) ;
			service.onUnmounted(false);
			ShadowLooper.idleMainLooper();

			assertFalse(DetectorService.detecting);
			Notification summary = notification(ViewIds.tripSummaryNotification);
			assertEquals("Trip of 2 minutes", shadowOf(summary).getContentTitle());
			assertEquals(SummaryActivity.class.getName(), shadowOf(summary.contentIntent).getSavedIntent().getComponent().getClassName());
			Notification milestone = notification(ViewIds.actionNotification);
			assertEquals("You have driven 2 hours with the app", shadowOf(milestone).getContentTitle());
			assertEquals(RateActivity.class.getName(), shadowOf(milestone.contentIntent).getSavedIntent().getComponent().getClassName());
			Intent parking = shadowOf(app).getNextStartedActivity();
			assertEquals(SaveParkingActivity.class.getName(), parking.getComponent().getClassName());
			// The parking screen gets the trip's end time through the RunEndTime extra.
			assertEquals(stats.endTime, parking.getLongExtra("RunEndTime", 0));
			// Waits up to 10000 ms for the server to receive a Statistics upload.
			assertNotNull(server.awaitUpload("Statistics", 10000));
			assertTrue(played(SoundResources.alert));
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			server.stop();
		}
	}

	@Test
	public void takingThePhoneOutOfTheHolderEndsTheDriveByItself() throws Exception {
		addSensorsAndBattery();
		detect();
		holdUpright();
		fix(64, 0);
		// Tipped forward, as when taken out of the holder.
		hold(3, 9.3f, 0);
		assertFalse(DetectorService.detecting);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aSnapshotIsAJpegWithTheGpsPositionInTheSnapshotFolder() throws Exception {
		// Sharing is switched on, but with no signed-in account the snapshot is only saved.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("snapshot_folder", tmp.getRoot().getPath()).putBoolean("share_on_facebook", true).commit();
		detect();
		fix(40, 0);
		// Requesting a snapshot plays the camera sound, and the next frame fed is the one saved.
		service.requestSnapshot();
		assertTrue(played(SoundResources.camera));
		feed(frame(128, 0, 0));
		File[] files = tmp.getRoot().listFiles();
		assertEquals(1, files.length);
		// The file name is torvoDor, two dotted numbers and a trailing 0, with a .jpg extension.
		assertTrue(files[0].getName().matches("torvoDor-[0-9.]+-[0-9.]+-0\\.jpg"));
		float[] latLong = new float[2];
		assertTrue(new ExifInterface(files[0].getPath()).getLatLong(latLong));
		assertEquals(48.1375, latLong[0], 1e-4);
		assertEquals(11.575, latLong[1], 1e-4);
		// Facebook is not signed in, so the snapshot is only saved.
		assertEquals("Snapshot saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Statistics.getCurrent().userSnapshots);
	}

	@Test
	public void videoIsRecordedIntoTheVideoFolderWithinThePreferencesLimits() throws Exception {
		// Size and duration are stored as strings; per the asserts below, "5" means 5 MB and "2"
		// means 2 minutes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_folder", tmp.getRoot().getPath())
				.putString("video_max_size", "5").putString("video_max_duration", "2").commit();
		detect();
		// A preview surface is set before recording starts.
		service.setPreviewDisplay(new SurfaceView(client.activity).getHolder(), false);
		assertTrue(service.startVideoRecording());
		assertTrue(service.isRecording());
		// The MediaRecorder sits inside the service's recorder field, so it is reached through two
		// reflection steps.
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "recorder"), "recorder");
		ShadowMediaRecorder shadow = Shadow.extract(recorder);
		assertTrue(shadow.getOutputPath().startsWith(tmp.getRoot().getPath() + "/Recording-"));
		assertEquals(2 * 60 * 1000, shadow.getMaxDuration());
		assertEquals(5L * 1024 * 1024, shadow.getMaxFileSize());
		// Recording uses an encoding bit rate of 3000000.
		assertEquals(3000000, shadow.getVideoEncodingBitRate());
		// The recorder reports the duration limit: recording stops.
		shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertFalse(service.isRecording());
	}

	@Test
	public void callsDuringDetectionGoToTheSpeakerphone() throws Exception {
		detect();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// An off-hook call turns the speakerphone on, and going idle turns it off again.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowLooper.idleMainLooper();
		assertTrue(audio.isSpeakerphoneOn());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper();
		assertFalse(audio.isSpeakerphoneOn());
	}
}
