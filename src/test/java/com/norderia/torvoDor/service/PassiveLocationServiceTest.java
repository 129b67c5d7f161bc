/*
 * Checks the passive location recorder that runs beside the detector. Each test starts a local
 * BackendServer in a temporary folder, feeds fixes through the LocationManager shadow, and waits
 * for the "LocationData" upload the service writes to it. The first test covers which fixes are
 * kept and the XML sent when the service is destroyed. The second covers the periodic check, which
 * sends a trip only once its last sample is old enough.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norderia.torvoDor.DebugLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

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
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** Passive fixes recorded while detection is off, sent as LocationData. */
@RunWith(RobolectricTestRunner.class)
public class PassiveLocationServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = BackendServer.start(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// These flags are static, so they are cleared here and the next test starts with detection
		// and verbose logging off.
		DetectorService.detecting = false;
		DebugLog.verboseLogging = false;
		server.stop();
	}

	/**
	 * Location speed is in metres per second, so km/h is divided by 3.6: 90 km/h becomes 25 m/s.
	 * Idling the main looper delivers the simulated fix to the registered listeners.
	 */
	void passiveFix(float kmh) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(kmh / 3.6f);
		location.setBearing(90);
		location.setLatitude(48.2);
		location.setLongitude(16.37);
		location.setAltitude(35);
		location.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Counts "<L>" opening tags: a body with two samples splits into three pieces, giving 2.
	 */
	static int samples(File upload) throws Exception {
		return new String(Files.readAllBytes(upload.toPath()), "UTF-8").split("<L>").length - 1;
	}

	@Test
	public void theDetectorStartsItAndFastFixesOutsideDetectionAreSent() throws Exception {
		// Creating and then destroying the detector is expected to start the passive service. Only
		// the start request is recorded, so the service is built separately below.
		DetectorServiceTest.create().destroy();
		assertEquals(PassiveLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ServiceController<PassiveLocationService> controller = Robolectric.buildService(PassiveLocationService.class).create();
		passiveFix(30); // too slow
		DetectorService.detecting = true;
		passiveFix(90); // the detector records this drive itself
		DetectorService.detecting = false;
		passiveFix(90);
		passiveFix(100); // within 5 s of the last sample
		// Of the four fixes, only the first 90 km/h one taken outside detection is kept.
		assertEquals(1, controller.get().trip.locations.size());
		controller.destroy();
		File upload = server.awaitUpload("LocationData", 10000);
		// Parsing first makes a malformed body fail with a parser error before the pattern check
		// runs.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(upload);
		String xml = new String(Files.readAllBytes(upload.toPath()), "UTF-8");
		// Each sample is one "<L>" line. It holds a timestamp of eight digits, "T" and six digits,
		// then latitude and longitude to two decimals, altitude and bearing to one, and accuracy
		// to two.
		assertTrue(xml, xml.matches("<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?><LocationData><General><UserId>.*"
				+ "<Locations><L>\\d{8}T\\d{6},48\\.20,16\\.37,35\\.0,90\\.0,0,5\\.00</L></Locations></LocationData>"));
	}

	@Test
	public void theThreeHourCheckSendsOnlyATripThatHasGoneQuiet() throws Exception {
		ServiceController<PassiveLocationService> controller = Robolectric.buildService(PassiveLocationService.class).create();
		PassiveLocationService service = controller.get();
		DebugLog.verboseLogging = true;
		passiveFix(90);
		// The first three-hour check finds the trip still recent and keeps it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		assertEquals(1, service.trip.locations.size());
		// Moving the last sample back by one millisecond more than restartIntervalMs makes the
		// next check treat the trip as quiet. The trip is then sent and its list emptied.
		service.lastSampleTime -= PassiveLocationService.restartIntervalMs + 1;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		assertTrue(service.trip.locations.isEmpty());
		assertEquals(1, samples(server.awaitUpload("LocationData", 10000)));
	}
}
