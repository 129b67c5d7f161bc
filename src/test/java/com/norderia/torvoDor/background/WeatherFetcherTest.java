/*
 * Runs WeatherFetcher directly on the test thread against a local BackendServer and checks the
 * message it posts to a main-thread handler. The result is empty when no station data exists and
 * is a full reading when the HTTP body arrives in two pieces.
 */
package com.norderia.torvoDor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norderia.torvoDor.ViewIds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private BackendServer server;

	@After
	public void stopServer() {
		// Each test starts its own server, and stopping it here frees it even when an assert has
		// failed.
		server.stop();
	}

	/** Fetches the weather at London and returns what reaches the handler. */
	private WeatherResult fetchLondon() {
		final Message[] received = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				received[0] = Message.obtain(msg);
			}
		};
		// run is called directly, so the fetch has finished before the looper is idled to deliver
		// the result.
		new WeatherFetcher(RuntimeEnvironment.getApplication(), handler, -0.13, 51.5).run();
		ShadowLooper.idleMainLooper();
		assertEquals(ViewIds.weatherUpdate, received[0].what);
		return (WeatherResult) received[0].obj;
	}

	@Test
	public void withoutWeatherAnEmptyResultStillArrives() throws Exception {
		// An empty stations.txt yields no weather; the temperature then equals 0 kelvin in Celsius
		// and the description is null.
		new File(folder.getRoot(), "stations.txt").createNewFile();
		server = BackendServer.start(folder.getRoot());
		WeatherResult weather = fetchLondon();
		assertEquals(-273.15f, weather.temperature, 0.01f);
		assertNull(weather.description);
	}

	@Test
	public void aResponseArrivingInPiecesIsReadWhole() throws Exception {
		server = BackendServer.start(folder.getRoot());
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", ex -> {
			byte[] body = "{\"list\":[{\"main\":{\"temp\":284.15,\"pressure\":1013},\"weather\":[{\"id\":500,\"description\":\"light rain\"}]}]}".getBytes("US-ASCII");
			// The Content-Length covers the whole body, so the reader must keep reading past the
			// first 20 bytes and the 300 ms pause.
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body, 0, 20);
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write(body, 20, body.length - 20);
			out.close();
		});
		slow.start();
		// The weather request goes to this server in place of the stand-in.
		System.setProperty("http.proxyPort", Integer.toString(slow.getAddress().getPort()));
		try {
			WeatherResult weather = fetchLondon();
			// 284.15 kelvin minus 273.15 gives the expected 11.0 degrees Celsius.
			assertEquals(11.0f, weather.temperature, 0.01f);
			assertEquals("light rain", weather.description);
		} finally {
			slow.stop(0);
		}
	}
}
