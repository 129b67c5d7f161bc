/*
 * Checks that GpsLocator keeps a single GPS request at the shortest interval among its listeners
 * and hands each location to every listener on the main thread. It also checks that the request
 * goes back to the longer interval on unregister and is removed on shutdown. The locator changes
 * its request on its own thread, so the test polls the shadow LocationManager until the expected
 * state appears.
 */
package com.norderia.torvoDor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {
	private final ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE));

	static final class Listener implements LocationListener {
		final List<Location> fixes = new CopyOnWriteArrayList<Location>();
		/**
		 * These are written in callbacks and read by the test, hence the volatile flags and the
		 * copy-on-write list.
		 */
		volatile boolean enabled, fixOnMainThread;

		@Override
		public void onLocationChanged(Location location) {
			fixOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			fixes.add(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
			enabled = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
			enabled = false;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/** The interval of the single GPS request, once the locator thread has made it (0: none). */
	private long awaitInterval(long expected) throws InterruptedException {
		long interval = -1;
		// Polls up to 100 times at 20 ms, about two seconds, and returns the last value seen, so a
		// timeout shows up as the wrong interval in the caller's assert.
		for (int i = 0; i < 100 && interval != expected; i++) {
			Thread.sleep(20);
			List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
			// At every poll there must be at most one GPS request.
			assertTrue(requests.size() <= 1);
			interval = requests.isEmpty() ? 0 : requests.get(0).getIntervalMillis();
		}
		return interval;
	}

	@Test
	public void oneSubscriptionAtTheShortestIntervalFeedsEveryListenerOnItsThread() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GpsLocator locator = GpsLocator.create(RuntimeEnvironment.getApplication());
		Listener slow = new Listener(), fast = new Listener();
		locator.register(slow, 5000);
		assertEquals(5000, awaitInterval(5000));
		// Adding a 1000 ms listener beside the 5000 ms one moves the single request to 1000 ms.
		locator.register(fast, 1000);
		assertEquals(1000, awaitInterval(1000));
		assertTrue(slow.enabled && fast.enabled);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		gps.simulateLocation(fix);
		// Locations reach the listeners through the main looper, so the looper is run until fast
		// has one.
		for (int i = 0; i < 100 && fast.fixes.isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(51.5, fast.fixes.get(0).getLatitude(), 0);
		// Both listeners receive the very same Location object.
		assertSame(fast.fixes.get(0), slow.fixes.get(0));
		assertTrue(fast.fixOnMainThread);

		locator.unregister(fast);
		assertEquals(5000, awaitInterval(5000));
		GpsLocator.shutdown();
		assertEquals(0, awaitInterval(0));
	}
}
