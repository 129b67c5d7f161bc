/*
 * Checks that a refused sign-in undoes every trace of Facebook sharing. The test builds an
 * activity whose only view is the share indicator, a checked share preference and a new Statistics
 * record flagged for sharing. It then calls login and expects the preference unchecked, the
 * indicator gone, the statistics flag cleared, no signed-in session, and uploadSnapshot returning
 * false.
 */
package com.norderia.torvoDor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.data.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Facebook sharing against the stand-in, which never signs in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSharerTest {
	@Test
	public void aRefusedSignInTurnsSharingOff() {
		// The sharer is kept in a static instance, so it is cleared first; otherwise getInstance
		// would return one built for an earlier test's activity.
		ReflectionHelpers.setStaticField(FacebookSharer.class, "instance", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View indicator = new View(activity);
		indicator.setId(ViewIds.facebookShareIndicator);
		activity.setContentView(indicator);
		CheckBoxPreference share = new CheckBoxPreference(activity);
		share.setChecked(true);
		Statistics stats = Statistics.startNew();
		stats.facebookShare = true;

		FacebookSharer sharer = FacebookSharer.getInstance(activity);
		sharer.login(activity, share);
		assertFalse(share.isChecked());
		assertEquals(View.GONE, indicator.getVisibility());
		assertFalse(stats.facebookShare);
		assertFalse(sharer.isLoggedIn());
		assertFalse(sharer.uploadSnapshot(new byte[] { 1 }, stats.addSnapshot(), false));
	}
}
