package com.norderia.torvoDor.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.norderia.torvoDor.R;
import com.norderia.torvoDor.ui.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppListLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearPickers() {
		SettingsActivity.entries = SettingsActivity.entryValues = null;
		SettingsActivity.navigationPackage = SettingsActivity.folderValue = "";
	}

	private void addLauncherApp(String label, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.nonLocalizedLabel = label;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	@Test
	public void launcherAppsFillTheSettingsPickersAreCachedAndCachedReportsGoOut() throws Exception {
		BackendServer server = BackendServer.start(folder.getRoot());
		try {
			addLauncherApp("Navigation", "org.example.nav");
			addLauncherApp("Music", "org.example.music");
			addLauncherApp("Atlas", "org.example.atlas");
			addLauncherApp(app.getString(R.string.app_name), app.getPackageName());
			// A report that was cached while the phone was offline.
			File cached = new File(app.getDir("data", Context.MODE_PRIVATE), "Statistics-1.dat");
			try (FileOutputStream out = new FileOutputStream(cached)) {
				out.write("<Statistics/>".getBytes());
			}

			AppListLoader.startLoading(app).run();
			assertArrayEquals(new CharSequence[] { "Atlas", "Music", "Navigation" }, SettingsActivity.entries);
			assertEquals("Music|org.example.music|org.example.music.Main", SettingsActivity.entryValues[1]);
			assertEquals(SettingsActivity.entryValues[2], SettingsActivity.navigationPackage);
			assertEquals(SettingsActivity.entryValues[1], SettingsActivity.folderValue);
			assertNotNull(server.awaitUpload("Statistics", 5000));
			assertFalse(cached.exists());

			// The next start has the list from the cache before its own scan.
			SettingsActivity.entries = null;
			AppListLoader.startLoading(app);
			assertEquals(3, SettingsActivity.entries.length);
		} finally {
			server.stop();
		}
	}
}
