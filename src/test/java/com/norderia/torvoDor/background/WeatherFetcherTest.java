package com.norderia.torvoDor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norderia.torvoDor.ViewIds;

import java.io.File;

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
		server.stop();
	}

	/** Fetches the weather at London and returns what reaches the handler. */
	private WeatherResult fetchLondon() {
		final Message[] received = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received[0] = Message.obtain(msg);
			}
		};
		new WeatherFetcher(RuntimeEnvironment.getApplication(), handler, -0.13, 51.5).run();
		ShadowLooper.idleMainLooper();
		assertEquals(ViewIds.weatherUpdate, received[0].what);
		return (WeatherResult) received[0].obj;
	}

	@Test
	public void withoutWeatherAnEmptyResultStillArrives() throws Exception {
		new File(folder.getRoot(), "stations.txt").createNewFile();
		server = BackendServer.start(folder.getRoot());
		WeatherResult weather = fetchLondon();
		assertEquals(-273.15f, weather.temperature, 0.01f);
		assertNull(weather.description);
	}
}
