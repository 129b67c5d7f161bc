/*
 * Checks that the manifest makes MSIGApp the application and VoucherActivity the launcher, and
 * that the voucher screen opened from the launch intent shows a Button with the submit id.
 */
package com.norderia.torvoDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.torvodor.mysafedrive.voucher.ViewIds;
import com.torvodor.mysafedrive.vs.msig.MSIGApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void manifestStartsTheApplicationAndTheVoucherScreen() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MSIGApp);
		// A manifest without a launcher activity makes this null, and the next line then fails
		// with a NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals("com.torvodor.mysafedrive.voucher.VoucherActivity", launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(com.torvodor.mysafedrive.voucher.VoucherActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(ViewIds.submitButtonId) instanceof Button);
	}
}
