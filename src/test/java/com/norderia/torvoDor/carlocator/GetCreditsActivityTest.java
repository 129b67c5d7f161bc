/*
 * Drives the credits screen end to end in one test. The price stored in preferences is shown as a
 * dollar amount. The share button launches a chooser whose wrapped intent carries a referral link
 * built from the user id, the buy button opens the shop URL, and the back area closes the screen.
 * newUser must run first so that a user id exists, storage is mounted and the terms are accepted.
 */
package com.norderia.torvoDor.carlocator;

import static com.norderia.torvoDor.carlocator.ParkingTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.service.DetectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class GetCreditsActivityTest {
	@Test public void showsThePriceSharesAReferralLinkAndOpensTheShop() {
		SharedPreferences prefs = newUser();
		// The screen formats this stored float as the price text.
		prefs.edit().putFloat("price", 2.99f).commit();
		Activity activity = Robolectric.buildActivity(GetCreditsActivity.class, new Intent()).setup().get();
		assertEquals("$2.99", ((TextView) activity.findViewById(ViewIds.creditsPrice)).getText().toString());

		activity.findViewById(ViewIds.shareButton).performClick();
		// The chooser intent wraps the real share intent in EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		StringBuilder uid = new StringBuilder();
		// Each char's low byte becomes two uppercase hex digits, so 'a' (0x61) gives "61"; this
		// must match the uid parameter the screen builds.
		for (char c : DetectorService.getUserId(activity, prefs).toCharArray())
			uid.append(String.format("%02X", c & 0xff));
		assertEquals("http://refer.carapp.example/?uid=" + uid, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(StringIds.shareSubject), share.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(ViewIds.buyButton).performClick();
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(activity.getString(StringIds.buyCreditsUrl), buy.getDataString());

		activity.findViewById(ViewIds.backButtonArea).performClick();
		assertTrue(activity.isFinishing());
	}
}
