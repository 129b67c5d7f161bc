/*
 * Checks PriceFetcher against the running backend, and checks its reply handler on its own. fetch
 * runs the fetcher thread, waits for it, then idles the main looper so that the reply the thread
 * posts gets handled. The handler test feeds signed counts straight into PriceMessageHandler to
 * pin down which server counts replace the stored one.
 */
package com.norderia.torvoDor.carlocator;

import static com.norderia.torvoDor.carlocator.ParkingTestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Handler;

import com.norderia.torvoDor.service.DetectorService;

import org.junit.Test;

public class PriceFetcherTest extends ParkingTest {
	private void fetch(boolean urlSafe) throws Exception {
		PriceFetcher fetcher = new PriceFetcher(app(), urlSafe);
		fetcher.start();
		// The join must come before the idle so the reply is already posted when the looper runs;
		// the wait is capped at 20 seconds.
		fetcher.join(20000);
		idle(0);
	}

	@Test public void storesThePriceAndKeepsTheCountTheServerConfirms() throws Exception {
		fetch(false);
		assertEquals(2.99f, prefs.getFloat("price", 0), 0.001);
		assertEquals(5, PriceFetcher.getStoredCount(app()));
		assertFalse(PriceFetcher.active);

		// A spent credit is reported signed and url-safe; the server adds none.
		PriceFetcher.decrementStoredCount(app());
		fetch(true);
		assertEquals(4, PriceFetcher.getStoredCount(app()));
	}

	/** The server's answer in the form it signs it: "count-md5(userId + count)". */
	private String signed(int count) {
		// storeCount writes the signed form under "clc", so reading it back gives the reply the
		// server would send for this user and count.
		SharedPreferences scratch = app().getSharedPreferences("signed", 0);
		PriceFetcher.storeCount(scratch, DetectorService.getUserId(app(), prefs), count);
		return scratch.getString("clc", null);
	}

	@Test public void acceptsFewerCreditsOrAtLeastFiveMoreAndReadsABadSignatureAsNone() {
		Handler handler = new PriceMessageHandler(new PriceFetcher(app(), false));
		// Each pair is a reply count and the stored count expected after it, starting from 5.
		// Replies of 6 and 9 are fewer than five more and are refused, 10 is five more and is
		// kept, and 3 is fewer and is kept.
		int[][] replies = { { 6, 5 }, { 9, 5 }, { 10, 10 }, { 3, 3 } };
		for (int[] reply : replies) {
			handler.handleMessage(handler.obtainMessage(56765, signed(reply[0])));
			assertEquals("reply " + reply[0], reply[1], PriceFetcher.getStoredCount(app()));
		}
		handler.handleMessage(handler.obtainMessage(56765, "20-00ff00ff00ff"));
		assertEquals(0, PriceFetcher.getStoredCount(app()));
		// An empty reply leaves the stored value untouched.
		handler.handleMessage(handler.obtainMessage(56765, ""));
		assertEquals("20-00ff00ff00ff", prefs.getString("clc", null));
	}
}
