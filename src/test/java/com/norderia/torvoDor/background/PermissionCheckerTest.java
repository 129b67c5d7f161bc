package com.norderia.torvoDor.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.service.AlertHandler;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.ui.DialogActivity;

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
public class PermissionCheckerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopService() {
		DetectorService.serviceRunning = false;
	}

	@Test
	public void noLicenceAnswerAndNoStoredLicenceEndDetectionWithTheNotice() throws Exception {
		BackendServer server = BackendServer.start(folder.getRoot());
		try {
			// While the service is not running, nothing is reported.
			new PermissionChecker(app, new AlertHandler(app)).run();
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(app).getNextStartedActivity());

			DetectorService.serviceRunning = true;
			new PermissionChecker(app, new AlertHandler(app)).run();
			ShadowLooper.idleMainLooper();
			assertFalse(PermissionChecker.running);
			assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertEquals(app.getString(StringIds.exitNoticeText), DialogActivity.message);
			assertTrue(DialogActivity.exitOnCancel);
			assertEquals(DetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}
}
