/*
 * Collects one driving run's settings, timers, counters and event lists, and turns them into a Run
 * XML document in buildXml, which overrides the XmlReport base. startNew creates a run, copies
 * identity and preference fields from the previous shared current run, and makes the new one
 * current. start or setState resets a monotonic millisecond base; every event object created here
 * is stamped as an offset from it. The set...Active methods add elapsed time to a total when a
 * flag changes, and stop adds any period still open.
 */
package com.norderia.torvoDor.data;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Locale;

public final class Statistics extends XmlReport
{
	/**
	 * Run shared through startNew, getCurrent and clearCurrent. startNew replaces it under the
	 * class lock, but getCurrent and clearCurrent read and write it without locking.
	 */
	private static Statistics current = null;
	/**
	 * Text set by setApps and written, after truncation, as the Apps element of each report.
	 */
	private static String apps = "";
	
	/**
	 * Copies identity, device and preference fields from the old current run, so a new run keeps
	 * them without re-reading them. Timers, counters, averages and event lists start fresh. The
	 * usedNarrator, rated, liked, shared, accessories and help flags are not copied and return to
	 * false.
	 */
	public static synchronized Statistics startNew()
	{
		Statistics stats = new Statistics();
		// With no previous run, every field keeps its declared default.
		if (current != null)
		{
			stats.userId = current.userId;
			stats.appVersion = current.appVersion;
			stats.model = current.model;
			stats.firmwareVersion = current.firmwareVersion;
			stats.cpu = current.cpu;
			stats.memorySize = current.memorySize;
			stats.screenRes = current.screenRes;
			stats.previewSize = current.previewSize;
			stats.viewAngle = current.viewAngle;
			stats.autoActivation = current.autoActivation;
			stats.bringToFront = current.bringToFront;
			stats.autoCloseApp = current.autoCloseApp;
			stats.bgEnabled = current.bgEnabled;
			stats.bgWhenMounted = current.bgWhenMounted;
			stats.hoodVisibility = current.hoodVisibility;
			stats.distanceChange = current.distanceChange;
			stats.carInfoType = current.carInfoType;
			stats.speedUnits = current.speedUnits;
			stats.temperatureUnits = current.temperatureUnits;
			stats.maxVolume = current.maxVolume;
			stats.bubbleAlert = current.bubbleAlert;
			stats.ldwEnabled = current.ldwEnabled;
			stats.activeSound = current.activeSound;
			stats.useSpeaker = current.useSpeaker;
			stats.phoneApp = current.phoneApp;
			stats.navigationApp = current.navigationApp;
			stats.musicApp = current.musicApp;
			stats.galleryApp = current.galleryApp;
			stats.facebookShare = current.facebookShare;
			stats.neverShare = current.neverShare;
			stats.burstMode = current.burstMode;
			stats.yellowAlert = current.yellowAlert;
			stats.redAlert = current.redAlert;
			stats.bubbleAlertTime = current.bubbleAlertTime;
			stats.speedLimit = current.speedLimit;
			stats.lowBattery = current.lowBattery;
			stats.veryLowBattery = current.veryLowBattery;
			stats.saveParking = current.saveParking;
			stats.showParking = current.showParking;
			stats.showSummary = current.showSummary;
			stats.oppositeDisplay = current.oppositeDisplay;
			stats.showLevels = current.showLevels;
			stats.showIsa = current.showIsa;
			stats.accountName = current.accountName;
			stats.accountType = current.accountType;
			stats.initialCalibration = current.initialCalibration;
		}
		// The old instance is only replaced here; it is not stopped or reported.
		current = stats;
		return stats;
	}
	
	public static Statistics getCurrent()
	{
		return current;
	}
	
	public static void clearCurrent()
	{
		current = null;
	}

	public String userId = "";

	public String appVersion = "";
	public String model = "";
	public String firmwareVersion = "";
	public String cpu = "";
	public long memorySize;
	public String screenRes = "";
	public String previewSize = "";
	public String viewAngle = "";

	public boolean autoActivation = false;
	public boolean bringToFront = true;
	public boolean autoCloseApp = false;
	public boolean bgEnabled = false;
	public boolean bgWhenMounted = true;
	public int hoodVisibility = 0;
	public int distanceChange = 0;
	public String carInfoType = "";
	public String speedUnits = "";
	public String temperatureUnits = "";
	public boolean maxVolume = true;
	public boolean bubbleAlert = true;
	public boolean ldwEnabled = true;
	public boolean activeSound = true;
	public boolean useSpeaker = false;

	public String phoneApp = "";
	public String navigationApp = "";
	public String musicApp = "";
	public String galleryApp = "";

	public boolean facebookShare = false;
	public boolean neverShare = false;
	public boolean burstMode = false;

	public float yellowAlert = 2.5f;
	public float redAlert = 1.5f;
	public float bubbleAlertTime = 0.7f;
	public int speedLimit = 0;
	public int lowBattery = 20;
	public int veryLowBattery = 10;
	public String saveParking = "";
	public boolean showParking = true;
	public boolean showSummary = true;
	public boolean oppositeDisplay = false;
	public boolean showLevels = true;
	public boolean showIsa = true;

	public boolean usedNarrator = false;
	public boolean rated = false;
	public boolean liked = false;
	public boolean shared = false;
	public boolean accessories = false;
	public boolean help = false;

	public String accountName = "";
	public String accountType = "";

	/**
	 * These three hold wall-clock milliseconds from System.currentTimeMillis. The event timestamps
	 * instead count monotonic milliseconds from startMillis.
	 */
	public long startTime;
	public long endTime;
	public long driveStartTime;

	/**
	 * Durations in milliseconds, summed from differences of System.nanoTime()/1000000. The long
	 * differences are narrowed to int by the compound += assignments.
	 */
	public int foregroundTime;
	public int backgroundTime;
	public int cameraTime;
	public int augmentedTime;
	public int buttonBoardTime;
	public int dayTime;
	public int nightTime;

	public int algorithmTime;
	public int laneDetectTime;
	public int carDetectTime;
	public int tailgatingTime;
	public int speedingTime;
	public int speedingAlerts;
	public float initialCalibration;
	public float averageFrameRate;
	public float averageAlgTime;
	
	/**
	 * maxSpeed and averageSpeed change only in addSpeed, and averageTimeGap only in addTimeGap.
	 */
	public float maxSpeed;
	public float averageSpeed;
	public float averageTimeGap;

	public String country = "";
	public String city = "";
	public String weather = "";

	public int bubbleAlerts;
	public int userSnapshots;
	public int userVideos;
	public StartStatus lastVideoRecStatus = StartStatus.None;

	public int phoneActivations;
	public int navActivations;
	public int musicActivations;
	public int galleryActivations;

	public boolean autoActivated;
	public boolean testMode;

	public EndCause endCause = EndCause.NotSet;
	/**
	 * Written truncated to int; for example, 87.9 becomes 87.
	 */
	public float safetyPoints;

	/**
	 * Written in insertion order by buildXml. addAlert, addLdwAlert, addRoutePoint and
	 * addBatteryInfo append to their lists, and endStop appends stops. Nothing here adds to
	 * accEvents, snapshots or trafficSigns.
	 */
	public ArrayList<Alert> alerts = new ArrayList<Alert>();
	public ArrayList<LdwAlert> ldwAlerts = new ArrayList<LdwAlert>();
	public ArrayList<AccEvent> accEvents = new ArrayList<AccEvent>();
	public ArrayList<Stop> stops = new ArrayList<Stop>();
	public ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
	public ArrayList<BatteryInfo> batteryInfos = new ArrayList<BatteryInfo>();
	public ArrayList<SnapshotInfo> snapshots = new ArrayList<SnapshotInfo>(); 
	public ArrayList<TrafficSign> trafficSigns = new ArrayList<TrafficSign>();
	
	public String snapshotName = "";
	
	/**
	 * Monotonic millisecond base set by resetCounters; every event timestamp is an offset from it.
	 */
	private long startMillis;
	/**
	 * Moment of the last foreground/background switch, read and advanced by pause and resume, and
	 * read by stop.
	 */
	private long lastTickMillis;

	/**
	 * Each *Start holds the monotonic millisecond when its flag last changed. A value of 0 means
	 * the timer has not started, and every setter and stop checks for it before adding time.
	 */
	private long ldwStart;
	private long augmentedStart;
	private long nightStart;
	private long algorithmStart;
	private long laneStart;
	private long carStart;
	private long tailgatingStart;

	private boolean foreground;
	private boolean ldwRunning;
	private boolean buttonBoardActive;
	private boolean nightActive;
	private boolean algorithmActive;
	private boolean laneActive;
	private boolean carActive;
	private boolean tailgatingActive;
	private boolean speedingActive;
	private long speedingStart;
	/**
	 * Sample counts behind the running means in addSpeed and addTimeGap. resetCounters does not
	 * reset them, so the averages span the whole instance.
	 */
	private int speedSamples;
	private int gapSamples;
	
	public Statistics()
	{
		super("Statistics");
	}
	
	public static synchronized void setApps(String value)
	{
		apps = value;
	}
	
	/**
	 * When the text has 0x3FFF (16383) characters or more, it keeps the first 16383 and then cuts
	 * back to the last comma, so no comma-separated entry is split. For example, if the last comma
	 * before that limit is at index 16380, the result is the first 16380 characters. There must be
	 * a comma in that prefix, because lastIndexOf's -1 would make substring throw.
	 */
	private static synchronized String getAppsTruncated()
	{
		String value = apps;
		if (value.length() >= 0x3FFF)
		{
			value = value.substring(0, 0x3FFF);
			value = value.substring(0, value.lastIndexOf(','));
		}
		return value;
	}

	@Override
	protected final synchronized String buildXml()
	{
		Time time = new Time();

		// Keeps the first 15 characters of Time.toString, the compact date-and-time part, and
		// drops the time-zone suffix that follows. A time of 0 yields the epoch stamp.
		time.set(startTime);
		String startTimeText = time.toString().substring(0, 15);
		time.set(endTime);
		String endTimeText = time.toString().substring(0, 15);
		time.set(driveStartTime);
		String driveStartTimeText = time.toString().substring(0, 15);
		
		StringBuilder statsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		statsXml.append(openTag("Run"));

		////////////////////////////////////////////////////////////////////////////////////////////////////
		// General stats
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("General"));
		statsXml.append(textElement("UserId", userId));
		statsXml.append(textElement("AppVersion", appVersion));
		statsXml.append(textElement("Model", model));
		statsXml.append(textElement("FirmwareVersion", firmwareVersion));
		statsXml.append(textElement("CPU", cpu));
		statsXml.append(longElement("MemorySize", memorySize));
		statsXml.append(textElement("ScreenRes", screenRes));
		statsXml.append(textElement("PreviewSize", previewSize));
		statsXml.append(textElement("ViewAngle", viewAngle));
		statsXml.append(booleanElement("AutoActivation", autoActivation));
		statsXml.append(booleanElement("BringToFront", bringToFront));
		statsXml.append(booleanElement("AutoCloseApp", autoCloseApp));
		statsXml.append(booleanElement("BgEnabled", bgEnabled));
		statsXml.append(booleanElement("BgWhenMounted", bgWhenMounted));
		statsXml.append(intElement("HoodVisibility", hoodVisibility));
		statsXml.append(intElement("DistanceChange", distanceChange));
		statsXml.append(textElement("CarInfoType", carInfoType));
		statsXml.append(textElement("SpeedUnits", speedUnits));
		statsXml.append(textElement("TemperatureUnits", temperatureUnits));
		statsXml.append(booleanElement("MaxVolume", maxVolume));
		statsXml.append(booleanElement("BubbleAlert", bubbleAlert));
		// The ldwEnabled field is reported under the name LDWActive.
		statsXml.append(booleanElement("LDWActive", ldwEnabled));
		statsXml.append(booleanElement("ActiveSound", activeSound));
		statsXml.append(booleanElement("UseSpeaker", useSpeaker));
		statsXml.append(textElement("PhoneApp", phoneApp));
		statsXml.append(textElement("NavigationApp", navigationApp));
		statsXml.append(textElement("MusicApp", musicApp));
		statsXml.append(textElement("GalleryApp", galleryApp));
		statsXml.append(booleanElement("FacebookShare", facebookShare));
		statsXml.append(booleanElement("NeverShare", neverShare));
		statsXml.append(booleanElement("BurstMode", burstMode));
		statsXml.append(floatElement("YellowAlert", yellowAlert));
		statsXml.append(floatElement("RedAlert", redAlert));
		statsXml.append(floatElement("BubbleAlertTime", bubbleAlertTime));
		statsXml.append(intElement("SpeedLimit", speedLimit));
		statsXml.append(intElement("LowBattery", lowBattery));
		statsXml.append(intElement("VeryLowBattery", veryLowBattery));
		statsXml.append(textElement("SaveParking", saveParking));
		statsXml.append(booleanElement("ShowParking", showParking));
		statsXml.append(booleanElement("ShowSummary", showSummary));
		statsXml.append(booleanElement("OppositeDisplay", oppositeDisplay));
		statsXml.append(booleanElement("ShowLevels", showLevels));
		statsXml.append(booleanElement("ShowISA", showIsa));
		
		statsXml.append(booleanElement("UsedNarrator", usedNarrator));
		statsXml.append(booleanElement("Rated", rated));
		statsXml.append(booleanElement("Liked", liked));
		statsXml.append(booleanElement("Shared", shared));
		statsXml.append(booleanElement("Accessories", accessories));
		statsXml.append(booleanElement("Help", help));
		statsXml.append(textElement("AccountName", accountName));
		statsXml.append(textElement("AccountType", accountType));

		statsXml.append(textElement("StartTime", startTimeText));
		statsXml.append(textElement("EndTime", endTimeText));
		statsXml.append(textElement("DriveStartTime", driveStartTimeText));

		statsXml.append(intElement("ForegroundTime", foregroundTime));
		statsXml.append(intElement("BackgroundTime", backgroundTime));
		statsXml.append(intElement("CameraTime", cameraTime));
		statsXml.append(intElement("AugmentedTime", augmentedTime));
		statsXml.append(intElement("ButtonBoardTime", buttonBoardTime));
		statsXml.append(intElement("DayTime", dayTime));
		statsXml.append(intElement("NightTime", nightTime));
		
		statsXml.append(intElement("AlgorithmTime", algorithmTime));
		statsXml.append(intElement("LaneDetectTime", laneDetectTime));
		statsXml.append(intElement("CarDetectTime", carDetectTime));
		statsXml.append(intElement("TailgatingTime", tailgatingTime));
		statsXml.append(intElement("SpeedingTime", speedingTime));
		statsXml.append(intElement("SpeedingAlerts", speedingAlerts));
		
		statsXml.append(floatElement("InitialCalibration", initialCalibration));
		statsXml.append(floatElement("AverageFrameRate", averageFrameRate));
		statsXml.append(floatElement("AverageAlgTime", averageAlgTime));
		
		statsXml.append(floatElement("MaxSpeed", maxSpeed));	
		statsXml.append(floatElement("AverageSpeed", averageSpeed));
		statsXml.append(floatElement("AverageTimeGap", averageTimeGap));
		
		statsXml.append(textElement("Country", country));
		statsXml.append(textElement("City", city));
		statsXml.append(textElement("Weather", weather));
		
		statsXml.append(intElement("BubbleAlerts", bubbleAlerts));
		statsXml.append(intElement("UserSnapshots", userSnapshots));
		statsXml.append(intElement("UserVideos", userVideos));
		// Both enums are written by constant name, so they must not be null.
		statsXml.append(textElement("LastVideoRecStatus", lastVideoRecStatus.toString()));
		statsXml.append(intElement("PhoneActivations", phoneActivations));
		statsXml.append(intElement("NavActivations", navActivations));
		statsXml.append(intElement("MusicActivations", musicActivations));
		statsXml.append(intElement("GalleryActivations", galleryActivations));
		statsXml.append(booleanElement("AutoActivated", autoActivated));
		statsXml.append(booleanElement("TestMode", testMode));
		statsXml.append(textElement("EndCause", endCause.toString()));
		statsXml.append(intElement("SafetyPoints", (int)safetyPoints));
		statsXml.append(closeTag("General"));
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Alerts
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("Alerts"));
		// Each alert's duration is reported as ResponseTime and its endSpeed as LastSpeed.
		for (Alert alert : alerts)
		{
			statsXml.append(openTag("Alert"));
			statsXml.append(intElement("Timestamp", alert.timestamp));
			statsXml.append(booleanElement("RedAlert", alert.red));
			statsXml.append(floatElement("Distance", alert.distance));
			statsXml.append(floatElement("ImpactTime", alert.impactTime));
			statsXml.append(floatElement("MinDistance", alert.minDistance));
			statsXml.append(floatElement("MinImpactTime", alert.minImpactTime));
			statsXml.append(intElement("ResponseTime", alert.duration));
			statsXml.append(floatElement("Speed", alert.speed));
			statsXml.append(floatElement("LastSpeed", alert.endSpeed));
			statsXml.append(floatElement("Bearing", alert.bearing));
			statsXml.append(doubleElement("Longitude", alert.longitude));
			statsXml.append(doubleElement("Latitude", alert.latitude));
			statsXml.append(intElement("Altitude", alert.altitude));
			statsXml.append(floatElement("GpsAccuracy", alert.gpsAccuracy));
			statsXml.append(textElement("Snapshot", alert.snapshot));
			statsXml.append(closeTag("Alert"));
		}
		statsXml.append(closeTag("Alerts"));
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// LDW Alerts
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("LDWAlerts"));
		for (LdwAlert alert : ldwAlerts)
		{
			statsXml.append(openTag("LDWAlert"));
			statsXml.append(intElement("Timestamp", alert.timestamp));
			statsXml.append(intElement("StartValue", alert.startValue));
			statsXml.append(intElement("EndValue", alert.endValue));
			statsXml.append(intElement("Duration", alert.duration));
			statsXml.append(floatElement("Speed", alert.speed));
			statsXml.append(floatElement("Bearing", alert.bearing));
			statsXml.append(doubleElement("Longitude", alert.longitude));
			statsXml.append(doubleElement("Latitude", alert.latitude));
			statsXml.append(intElement("Altitude", alert.altitude));
			statsXml.append(floatElement("GpsAccuracy", alert.gpsAccuracy));
			statsXml.append(textElement("Snapshot", alert.snapshot));
			statsXml.append(closeTag("LDWAlert"));
		}
		statsXml.append(closeTag("LDWAlerts"));
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Acc Events
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("AccEvents"));
		// Each AccEvent needs a non-null type and sample arrays with at least one value. Otherwise
		// toString, or formatFloats reading values[0], throws and no XML is produced.
		for (AccEvent accEvent : accEvents)
		{
			statsXml.append(openTag("AccEvent"));
			statsXml.append(intElement("Timestamp", accEvent.timestamp));
			statsXml.append(textElement("Event", accEvent.type.toString()));
			statsXml.append(floatElement("Speed", accEvent.speed));
			statsXml.append(floatElement("Bearing", accEvent.bearing));
			statsXml.append(doubleElement("Longitude", accEvent.longitude));
			statsXml.append(doubleElement("Latitude", accEvent.latitude));
			statsXml.append(intElement("Altitude", accEvent.altitude));
			statsXml.append(floatElement("GpsAccuracy", accEvent.gpsAccuracy));
			statsXml.append(floatElement("AccXAvg", accEvent.accXAvg));
			statsXml.append(floatElement("AccYAvg", accEvent.accYAvg));
			statsXml.append(floatElement("AccZAvg", accEvent.accZAvg));
			statsXml.append(floatElement("MaxImpactG", accEvent.maxImpactG));
			statsXml.append(textElement("AccX", formatFloats(accEvent.accXSamples)));
			statsXml.append(textElement("AccY", formatFloats(accEvent.accYSamples)));
			statsXml.append(textElement("AccZ", formatFloats(accEvent.accZSamples)));
			statsXml.append(textElement("Snapshot", accEvent.snapshot));
			statsXml.append(closeTag("AccEvent"));
		}
		statsXml.append(closeTag("AccEvents"));

		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Stops
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("Stops"));
		for (Stop stop : stops)
		{
			statsXml.append(openTag("Stop"));
			statsXml.append(intElement("Timestamp", stop.timestamp));
			statsXml.append(intElement("Duration", stop.duration));
			statsXml.append(closeTag("Stop"));
		}
		statsXml.append(closeTag("Stops"));

		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Route points
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("Route"));
		for (RoutePoint point : routePoints)
		{
			// all fields of a point in one comma-separated element
			statsXml.append(openTag("L"));
			// Locale.US forces '.' as the decimal point, which matters because ',' separates
			// fields. Fields go in this order: timestamp, then latitude and longitude at two
			// decimals, then precise latitude and longitude in full via Double.toString, then
			// speed, bearing and accuracy. For example, 1200, 52.37, 4.89, 52.3712, 4.8951, speed
			// 50, bearing 90 and accuracy 5 give 1200,52.37,4.89,52.3712,4.8951,50,90.00,5.00.
			statsXml.append(String.format(Locale.US, "%d,%.2f,%.2f,", point.timestamp, point.latitude, point.longitude));
			statsXml.append(point.preciseLatitude + "," + point.preciseLongitude);
			statsXml.append(String.format(Locale.US, ",%d,%.2f,%.2f", point.speed, point.bearing, point.gpsAccuracy));
			statsXml.append(closeTag("L"));
		}
		statsXml.append(closeTag("Route"));

		statsXml.append(openTag("Battery"));
		for (BatteryInfo batteryInfo : batteryInfos)
		{
			statsXml.append(openTag("BatteryInfo"));
			statsXml.append(intElement("Timestamp", batteryInfo.timestamp));
			statsXml.append(floatElement("Level", batteryInfo.level));
			statsXml.append(floatElement("Temperature", batteryInfo.temperature));
			statsXml.append(booleanElement("Charging", batteryInfo.charging));
			statsXml.append(closeTag("BatteryInfo"));
		}
		statsXml.append(closeTag("Battery"));
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Snapshots
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("SnapshotList"));
		for (SnapshotInfo snapshot : snapshots)
		{
			statsXml.append(openTag("SnapshotInfo"));
			statsXml.append(intElement("Timestamp", snapshot.timestamp));
			statsXml.append(textElement("URL", snapshot.url));
			statsXml.append(floatElement("Speed", snapshot.speed));
			statsXml.append(floatElement("Bearing", snapshot.bearing));
			statsXml.append(doubleElement("Longitude", snapshot.longitude));
			statsXml.append(doubleElement("Latitude", snapshot.latitude));
			statsXml.append(intElement("Altitude", snapshot.altitude));
			statsXml.append(floatElement("GpsAccuracy", snapshot.gpsAccuracy));
			statsXml.append(floatElement("Horizon", snapshot.horizon));
			statsXml.append(closeTag("SnapshotInfo"));
		}
		statsXml.append(closeTag("SnapshotList"));

		////////////////////////////////////////////////////////////////////////////////////////////////////
		// TrafficSigns
		////////////////////////////////////////////////////////////////////////////////////////////////////
		statsXml.append(openTag("TrafficSigns"));
		for (TrafficSign trafficSign : trafficSigns)
		{
			statsXml.append(openTag("TrafficSign"));
			statsXml.append(intElement("Timestamp", trafficSign.timestamp));
			// A sign must be set on every listed TrafficSign, because toString on null throws.
			statsXml.append(textElement("Sign", trafficSign.sign.toString()));
			statsXml.append(floatElement("Speed", trafficSign.speed));
			statsXml.append(floatElement("Bearing", trafficSign.bearing));
			statsXml.append(doubleElement("Longitude", trafficSign.longitude));
			statsXml.append(doubleElement("Latitude", trafficSign.latitude));
			statsXml.append(intElement("Altitude", trafficSign.altitude));
			statsXml.append(floatElement("GpsAccuracy", trafficSign.gpsAccuracy));
			statsXml.append(floatElement("Horizon", trafficSign.horizon));
			statsXml.append(closeTag("TrafficSign"));
		}
		statsXml.append(closeTag("TrafficSigns"));
		
		statsXml.append(textElement("Apps", getAppsTruncated()));
		statsXml.append(textElement("Snapshot", snapshotName));

		statsXml.append(closeTag("Run"));
		return statsXml.toString();
	}
	
	/**
	 * Stamps the wall-clock start, marks the run as foreground and zeroes every timer. Event
	 * lists, averages and the active flags are left as they are.
	 */
	public final synchronized void start()
	{
		startTime = System.currentTimeMillis();
		foreground = true;
		resetCounters();
	}

	/**
	 * Sets the base and the last tick to now, and zeroes every *Start marker and duration total.
	 * With the markers at 0, each timer stays idle until its setter is called again. The boolean
	 * active flags keep their values.
	 */
	private void resetCounters()
	{
		// Dividing nanoTime by 1000000 gives monotonic milliseconds, which wall-clock adjustments
		// do not affect.
		startMillis = System.nanoTime() / 1000000;
		lastTickMillis = startMillis;
		ldwStart = 0;
		augmentedStart = 0;
		nightStart = 0;
		algorithmStart = 0;
		laneStart = 0;
		carStart = 0;
		tailgatingStart = 0;
		speedingStart = 0;

		foregroundTime = 0;
		backgroundTime = 0;
		cameraTime = 0;
		augmentedTime = 0;
		buttonBoardTime = 0;
		dayTime = 0;
		nightTime = 0;
		algorithmTime = 0;
		laneDetectTime = 0;
		carDetectTime = 0;
		tailgatingTime = 0;
		speedingTime = 0;
	}

	/**
	 * Closes every open period up to now and stamps endTime. It moves no marker and no
	 * lastTickMillis; it only adds to the totals.
	 */
	public final synchronized void stop()
	{
		endTime = System.currentTimeMillis();
		long tick = System.nanoTime() / 1000000;
		if (foreground) backgroundTime += tick - lastTickMillis;
		else foregroundTime += tick - lastTickMillis;

		// An open period counts only if its marker is nonzero. The night/day and
		// button-board/augmented pairs credit whichever side is current; the others count only
		// while their flag is on.
		if (ldwRunning && ldwStart > 0)
			cameraTime += tick - ldwStart;
		if (nightStart > 0)
			if (nightActive)
				nightTime += tick - nightStart;
			else
				dayTime += tick - nightStart;
		if (augmentedStart > 0)
			if (buttonBoardActive)
				buttonBoardTime += tick - augmentedStart;
			else
				augmentedTime += tick - augmentedStart;
		if (algorithmActive && algorithmStart > 0)
			algorithmTime += tick - algorithmStart;
		if (laneActive && laneStart > 0)
			laneDetectTime += tick - laneStart;
		if (carActive && carStart > 0)
			carDetectTime += tick - carStart;
		if (tailgatingActive && tailgatingStart > 0)
			tailgatingTime += tick - tailgatingStart;
		if (speedingActive && speedingStart > 0)
			speedingTime += tick - speedingStart;
	}

	/**
	 * Starts a drive. It stamps driveStartTime, zeroes the timers, restarts the LDW camera marker
	 * at the new base and, in background, starts the augmented marker too. startTime is reset to
	 * now only when it lags now by more than 500,000,000 ms (about 5.8 days), which also covers a
	 * startTime of 0. This method does not lock, unlike start.
	 */
	public final void setState(boolean autoActivated, boolean foreground, boolean ldwRunning)
	{
		// Despite its name, this local holds wall-clock milliseconds.
		long seconds = System.currentTimeMillis();
		if (seconds - this.startTime > 500000000) // if startTime too far from now - reset start time
			this.startTime = seconds;
		
		this.foreground = foreground;
		this.autoActivated = autoActivated;
		driveStartTime = seconds;

		resetCounters();
		
		// In the foreground, augmentedStart stays 0 until setButtonBoardActive is first called.
		if (!foreground)
			augmentedStart = startMillis;
		this.ldwRunning = ldwRunning;
		// The marker starts even when ldwRunning is false. A later setLdwRunning(false) then adds
		// nothing, because it adds only on a running-to-stopped change.
		ldwStart = startMillis;
	}

	/**
	 * Returns at once if already in the foreground. Otherwise it adds the period ending now to
	 * foregroundTime and moves lastTickMillis to now, so the next switch measures from here.
	 */
	public final void resume()
	{
		if (foreground) return;
		
		foreground = true;
		long tick = System.nanoTime() / 1000000;
		foregroundTime += tick - lastTickMillis;
		lastTickMillis = tick;
	}

	/**
	 * Returns at once if already in the background. Otherwise it adds t, the time since
	 * lastTickMillis, to backgroundTime. If the augmented marker began before that last tick, it
	 * also subtracts t from buttonBoardTime or augmentedTime, whichever side is current. For
	 * example, with lastTickMillis 1000 and now 4000, t is 3000: it goes to backgroundTime and
	 * comes off augmentedTime when the board is inactive.
	 */
	public final void pause()
	{
		if (!foreground) return;

		foreground = false;
		long tick = System.nanoTime() / 1000000;
		int t = (int)(tick - lastTickMillis);
		backgroundTime += t;
		if (augmentedStart > 0 && augmentedStart < lastTickMillis)
			if (buttonBoardActive)
				buttonBoardTime -= t;
			else
				augmentedTime -= t;
		lastTickMillis = tick;
	}

	/**
	 * Adds camera time only on a change from running to stopped. The marker restarts on the first
	 * call or on any change, and a repeated call with the same value keeps the original start. For
	 * example, with ldwStart 2000 and running, setLdwRunning(false) at 7000 adds 5000 to
	 * cameraTime and sets ldwStart to 7000.
	 */
	public final void setLdwRunning(boolean isRunning)
	{
		long tick = System.nanoTime() / 1000000;
		if (ldwStart > 0 && ldwRunning && !isRunning)
		{
			cameraTime += tick - ldwStart;
		}

		if (ldwStart == 0 || ldwRunning != isRunning)
		{
			ldwStart = tick;
			ldwRunning = isRunning;
		}
	}

	/**
	 * Splits displayed time between the button board and the augmented view. On a change, the
	 * period since augmentedStart goes to the side that was showing, then the marker moves to now.
	 * The first call only starts the marker. For example, with augmentedStart 1000 and the board
	 * inactive, setButtonBoardActive(true) at 4000 adds 3000 to augmentedTime.
	 */
	public final void setButtonBoardActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (augmentedStart > 0)
		{
			if (buttonBoardActive && !isActive)
				buttonBoardTime += tick - augmentedStart;
			else if (!buttonBoardActive && isActive)
				augmentedTime += tick - augmentedStart;
		}
		
		if (augmentedStart == 0 || buttonBoardActive != isActive)
		{
			augmentedStart = tick;
			buttonBoardActive = isActive;
		}
	}

	/**
	 * Uses the same pattern for night and day. On a change, the elapsed period goes to the side
	 * that was active, and the first call only starts timing. For example, with nightStart 500 and
	 * night active, setNightActive(false) at 2500 adds 2000 to nightTime and starts day timing at
	 * 2500.
	 */
	public final void setNightActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (nightStart > 0)
		{
			if (nightActive && !isActive)
				nightTime += tick - nightStart;
			else if (!nightActive && isActive)
				dayTime += tick - nightStart;
		}

		if (nightStart == 0 || nightActive != isActive)
		{
			nightStart = tick;
			nightActive = isActive;
		}
	}

	/**
	 * Acts only once algorithmStart is nonzero. When the algorithm turns off, it adds its run
	 * time, closes the lane, car and tailgating timers through their setters, flushes day/night
	 * time and sets nightStart to now, even if it was 0. When the algorithm turns back on, it
	 * moves a running day/night marker to now, so the idle gap counts as neither day nor night.
	 */
	public final void setAlgorithmActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (algorithmStart > 0)
			if (algorithmActive && !isActive)
			{
				algorithmTime += tick - algorithmStart;

				setLaneActive(false);
				setCarActive(false);
				setTailgatingActive(false);

				// flush day/night time and restart its timer
				if (nightStart > 0)
					if (nightActive)
						nightTime += tick - nightStart;
					else
						dayTime += tick - nightStart;
				nightStart = tick;
			}
			else if (!algorithmActive && isActive && nightStart > 0)
				nightStart = tick;

		if (algorithmStart == 0 || algorithmActive != isActive)
		{
			algorithmStart = tick;
			algorithmActive = isActive;
		}
	}

	/**
	 * Reads the total plus the still-open period without changing any state. For example, a total
	 * of 10000, a start at 50000 and now at 53000 give 13000.
	 */
	public final long getAlgorithmTime()
	{
		long time = algorithmTime;
		
		if (algorithmActive)
			time += System.nanoTime() / 1000000 - algorithmStart;
		
		return time;
	}

	/**
	 * Adds lane time only on an on-to-off change. The marker restarts on the first call or on any
	 * change, so repeating true keeps the first start.
	 */
	public final void setLaneActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (laneStart > 0 && laneActive && !isActive)
			laneDetectTime += tick - laneStart;

		if (laneStart == 0 || laneActive != isActive)
		{
			laneStart = tick;
			laneActive = isActive;
		}
	}

	/**
	 * Uses the same on-to-off accumulation as setLaneActive, into carDetectTime.
	 */
	public final void setCarActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (carStart > 0 && carActive && !isActive)
			carDetectTime += tick - carStart;

		if (carStart == 0 || carActive != isActive)
		{
			carStart = tick;
			carActive = isActive;
		}
	}

	/**
	 * Uses the same on-to-off accumulation, into tailgatingTime. setAlgorithmActive also calls it
	 * with false.
	 */
	public final void setTailgatingActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (tailgatingStart > 0 && tailgatingActive && !isActive)
			tailgatingTime += tick - tailgatingStart;

		if (tailgatingStart == 0 || tailgatingActive != isActive)
		{
			tailgatingStart = tick;
			tailgatingActive = isActive;
		}
	}

	/**
	 * Uses the same on-to-off accumulation, into speedingTime. speedingAlerts is not changed here.
	 */
	public final void setSpeedingActive(boolean isActive)
	{
		long tick = System.nanoTime() / 1000000;

		if (speedingStart > 0 && speedingActive && !isActive)
			speedingTime += tick - speedingStart;

		if (speedingStart == 0 || speedingActive != isActive)
		{
			speedingStart = tick;
			speedingActive = isActive;
		}
	}

	/**
	 * Updates a running mean: average times n, plus the new value, divided by n+1. For example, an
	 * average of 40 over 3 samples plus 60 gives (120+60)/4 = 45. maxSpeed starts at 0, so only
	 * positive speeds replace it.
	 */
	public final void addSpeed(float speed)
	{
		if (speed > maxSpeed)
			maxSpeed = speed;
		averageSpeed = (averageSpeed * speedSamples + speed) / (speedSamples + 1);
		speedSamples += 1;
	}

	/**
	 * Uses the same running mean as addSpeed. For example, 2.0 over 1 sample plus 1.0 gives 1.5.
	 */
	public final void addTimeGap(float gap)
	{
		averageTimeGap = (averageTimeGap * gapSamples + gap) / (gapSamples + 1);
		gapSamples += 1;
	}

	/**
	 * The alert is appended before stamping. Its timestamp is milliseconds since the base,
	 * narrowed to int.
	 */
	public final Alert addAlert()
	{
		Alert alert = new Alert(this);
		alerts.add(alert);

		alert.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return alert;
	}

	public final LdwAlert addLdwAlert()
	{
		LdwAlert ldwAlert = new LdwAlert(this);
		ldwAlerts.add(ldwAlert);

		ldwAlert.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return ldwAlert;
	}
	
	/**
	 * Stamps the start but does not list the stop. endStop sets the duration and appends it, so a
	 * stop that is never ended is never reported.
	 */
	public final Stop beginStop()
	{
		Stop stop = new Stop(this);
		stop.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return stop;
	}
	
	public final void endStop(Stop stop)
	{
		// The duration is the offset now minus the start offset. For example, a stop begun at
		// 10000 and ended at offset 25000 gets 15000.
		stop.duration = (int)(System.nanoTime() / 1000000 - startMillis) - stop.timestamp;
		stops.add(stop);
	}
	
	public final RoutePoint addRoutePoint()
	{
		RoutePoint point = new RoutePoint(this);
		routePoints.add(point);
		
		point.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return point;
	}

	/**
	 * Stamps the snapshot but does not append it; the caller must add it to snapshots for buildXml
	 * to report it.
	 */
	public final SnapshotInfo addSnapshot()
	{
		SnapshotInfo snapshot = new SnapshotInfo(this);
		snapshot.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return snapshot;
	}

	/**
	 * Stamps the sign but does not append it; the caller must add it to trafficSigns and set its
	 * sign before building.
	 */
	public final TrafficSign addTrafficSign()
	{
		TrafficSign trafficSign = new TrafficSign(this);
		trafficSign.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		return trafficSign;
	}

	/**
	 * Fills and appends in one call, unlike the factories that return an object for the caller to
	 * fill.
	 */
	public final void addBatteryInfo(float level, float temperature, boolean charging)
	{
		BatteryInfo batteryInfo = new BatteryInfo(this);
		batteryInfo.timestamp = (int)(System.nanoTime() / 1000000 - startMillis);
		batteryInfo.level = level;
		batteryInfo.temperature = temperature;
		batteryInfo.charging = charging;
		batteryInfos.add(batteryInfo);
	}

	/**
	 * Joins the values with commas at three decimals in Locale.US, so the decimal point never
	 * clashes with the separator. The array needs at least one element, because values[0] is read
	 * first. For example, {0.1f, -1.25f} gives 0.100,-1.250.
	 */
	private static String formatFloats(float[] values)
	{
		String result = String.format(Locale.US, "%.3f", values[0]);
		for (int i = 1; i < values.length; i++)
			result += String.format(Locale.US, ",%.3f", values[i]);
		return result;
	}
}
