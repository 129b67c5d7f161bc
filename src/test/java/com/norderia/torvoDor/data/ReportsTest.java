/*
 * Checks the reports the app uploads to the backend: a drive's Statistics, a car locator visit, a
 * report cached while the server is unreachable, and the number format of acceleration samples.
 * Each test clears the current Statistics and starts a fresh server in a temporary folder. send
 * hands the XML to the upload path. arrived waits for the server to receive it and for the local
 * cache directory to empty, which shows that a sent report is not kept.
 */
package com.norderia.torvoDor.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.norderia.torvoDor.carlocator.ParkingLoadStatus;
import com.norderia.torvoDor.service.ServerConnection;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fields are created anew for every test, so each test sees the application of its own run.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reports wait in this directory until they are sent; both arrived and the cache test list it.
	 */
	File cache = app.getDir("data", Context.MODE_PRIVATE);
	BackendServer server;

	@Before
	public void startServer() throws Exception {
		// Clears any Statistics an earlier test left current before a new one starts.
		Statistics.clearCurrent();
		server = BackendServer.start(tmp.newFolder("server"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The upload of the given datatype as text, after checking that it is well-formed XML. */
	String arrived(String datatype) throws Exception {
		File upload = server.awaitUpload(datatype, 10000);
		assertNotNull(datatype + " did not arrive", upload);
		// Parsing throws if the upload is not well-formed XML, which fails the test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(upload);
		// Once sent, the cached copy is deleted.
		for (int i = 0; i < 100 && cache.list().length > 0; i++)
			Thread.sleep(50);
		// The cache must be empty after up to 5 seconds of polling, 100 tries 50 ms apart, because
		// deleting the sent copy can lag behind the upload.
		assertEquals(0, cache.list().length);
		return new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void finishedDriveArrivesWithItsForwardCollisionAlert() throws Exception {
		Statistics stats = Statistics.startNew();
		stats.start();
		stats.setState(false, true, true);
		// addAlert returns the new alert inside the run, so the fields set below appear in the
		// upload.
		Alert alert = stats.addAlert();
		alert.red = true;
		alert.distance = 12.5f;
		alert.impactTime = 1.25f;
		alert.minDistance = 8.5f;
		alert.minImpactTime = 0.75f;
		alert.duration = 1400;
		alert.speed = 72.5f;
		alert.endSpeed = 40f;
		alert.latitude = 32.0853;
		alert.altitude = 35;
		alert.snapshot = "fcw.jpg";
		stats.stop();
		stats.send(app);

		String xml = arrived("Statistics");
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><Run><General>"));
		assertTrue(xml, xml.contains("<Alerts><Alert><Timestamp>"));
		// Fields left unset come out as 0.0, and the float 40f is written as 40.0; ResponseTime
		// carries duration and LastSpeed carries endSpeed.
		assertTrue(xml, xml.contains("</Timestamp><RedAlert>1</RedAlert><Distance>12.5</Distance><ImpactTime>1.25</ImpactTime>"
				+ "<MinDistance>8.5</MinDistance><MinImpactTime>0.75</MinImpactTime><ResponseTime>1400</ResponseTime>"
				+ "<Speed>72.5</Speed><LastSpeed>40.0</LastSpeed><Bearing>0.0</Bearing><Longitude>0.0</Longitude>"
				+ "<Latitude>32.0853</Latitude><Altitude>35</Altitude><GpsAccuracy>0.0</GpsAccuracy>"
				+ "<Snapshot>fcw.jpg</Snapshot></Alert></Alerts>"));
	}

	@Test
	public void carLocatorVisitArrives() throws Exception {
		CarLocatorStats visit = new CarLocatorStats();
		visit.userId = "user-1";
		visit.timestamp = System.currentTimeMillis();
		visit.loadState = ParkingLoadStatus.NoSnapshot;
		visit.send(app);

		String xml = arrived("CarLocatorStats");
		// Timestamps are eight digits, a T, then six digits; DriveEndTime is written even though
		// it was never set.
		assertTrue(xml, xml.matches("<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?><CarLocatorData><UserId>user-1</UserId>"
				+ "<DriveEndTime>\\d{8}T\\d{6}</DriveEndTime><Timestamp>\\d{8}T\\d{6}</Timestamp>"
				+ "<LoadState>NoSnapshot</LoadState></CarLocatorData>"));
	}

	@Test
	public void reportStaysCachedWhileTheServerIsUnreachableAndGoesOutWithTheNextSend() throws Exception {
		CarLocatorStats visit = new CarLocatorStats();
		// The XML is built up front so the cached bytes and the later upload can both be compared
		// with it.
		String xml = visit.buildXml();
		String port = System.getProperty("http.proxyPort");
		// Port 0 yields a free port, and closing the socket at once means nothing listens there.
		try (ServerSocket closed = new ServerSocket(0)) {
			// With the proxy port pointed at that closed port, the upload cannot connect.
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		try {
			// cacheAndSend returns false when sending fails, but the report stays in the cache.
			assertFalse(new ServerConnection(app).cacheAndSend("CarLocatorStats", xml));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		File[] cached = cache.listFiles();
		assertEquals(1, cached.length);
		// The cached file is named after the datatype, followed by a number and .dat.
		assertTrue(cached[0].getName().matches("CarLocatorStats-\\d+\\.dat"));
		// The placeholder key is all zeros, so the scrambled cache holds the XML bytes.
		assertArrayEquals(xml.getBytes(), Files.readAllBytes(cached[0].toPath()));

		// With the proxy port restored, sendCachedData sends the cached report, and the server
		// receives exactly the original XML.
		assertTrue(new ServerConnection(app).sendCachedData());
		assertEquals(xml, arrived("CarLocatorStats"));
	}

	@Test
	public void accelerationSamplesKeepDecimalPointsUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, which the samples must not use.
		Locale.setDefault(Locale.GERMANY);
		try {
			Statistics stats = new Statistics();
			AccEvent event = new AccEvent();
			event.type = AccEventType.HardBrake;
			event.accXSamples = new float[] { 0.1f, -0.25f, 1.5f };
			event.accYSamples = new float[] { 0.5f };
			event.accZSamples = new float[] { 9.81f, 9.8f };
			event.snapshot = "";
			stats.accEvents.add(event);
			String xml = stats.buildXml();
			// Each sample has three decimals and a point, and samples are joined by commas; 0.1f,
			// for example, gives 0.100.
			assertTrue(xml, xml.contains("<AccX>0.100,-0.250,1.500</AccX><AccY>0.500</AccY><AccZ>9.810,9.800</AccZ>"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
