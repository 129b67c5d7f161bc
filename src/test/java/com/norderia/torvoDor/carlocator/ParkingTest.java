/*
 * Base class for the car locator tests. For each test the rule supplies a fresh folder, the
 * backend serves from it, and subclasses read the new user's preferences through the
 * package-private prefs field.
 */
package com.norderia.torvoDor.carlocator;

import static com.norderia.torvoDor.carlocator.ParkingTestSupport.newUser;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** The car locator tests' common start: a portrait screen, the backend stand-in and a new user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public abstract class ParkingTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private BackendServer server;
	SharedPreferences prefs;

	/**
	 * The TemporaryFolder rule has created its root before this runs, so newFolder gives each test
	 * its own server directory.
	 */
	@Before public void setUp() throws Exception {
		server = BackendServer.start(folder.newFolder());
		prefs = newUser();
	}

	/**
	 * Stops this test's server; every test starts a new one in setUp.
	 */
	@After public void tearDown() {
		server.stop();
	}
}
