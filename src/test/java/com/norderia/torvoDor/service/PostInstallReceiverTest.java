/*
 * Checks what follows an install-referrer broadcast. The referral text and the user id are posted
 * to the backend as an "InstallReferral" upload, and a launcher shortcut to the torvoDor activity
 * is requested by broadcast. The server runs in a temporary folder and is stopped in finally,
 * before the shortcut checks, so a failed upload check does not leave it running.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norderia.torvoDor.torvoDor;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The install referral: reported to the backend, and a home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class PostInstallReceiverTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theReferralReachesTheBackendAndAShortcutIsAskedFor() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackendServer server = BackendServer.start(tmp.getRoot());
		try {
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
			ShadowLooper.idleMainLooper();
			// The upload is read as ISO-8859-1 and must start with the referrer query on its own
			// line.
			String referral = new String(Files.readAllBytes(server.awaitUpload("InstallReferral", 10000).toPath()), "ISO-8859-1");
			assertTrue(referral, referral.startsWith("query=referral=utm_source=friend\n"));
			// The id comes from DetectorService.getUserId with the default preferences, which the
			// uploaded userid must match.
			assertTrue(referral.contains("userid=" + DetectorService.getUserId(app, android.preference.PreferenceManager.getDefaultSharedPreferences(app))));
		} finally {
			server.stop();
		}
		Intent shortcut = null;
		// Keeps the last shortcut broadcast. If none was sent, shortcut stays null and the next
		// line fails with a NullPointerException.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()))
				shortcut = sent;
		assertEquals("torvoDor", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(torvoDor.class.getName(), launch.getComponent().getClassName());
	}
}
