/*
 * On an install broadcast that carries a referrer extra, it reports the referral through
 * ServerConnection along with the user id, app version, model and OS release. It then asks the
 * launcher to add a home-screen shortcut to the torvoDor activity, and passes the referrer to the
 * analytics tracker in a one-off session. All the steps share one try block whose catch ignores
 * every exception, so the first failure ends the rest silently.
 */
package com.norderia.torvoDor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.torvoDor;

public class PostInstallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		try {
			// A missing extras bundle throws here, skipping everything that follows.
			String referrer = intent.getExtras().getString("referrer");
			String referral = "referral=" + referrer;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String userId = DetectorService.getUserId(ctx, prefs);
			ServerConnection connector = new ServerConnection(referral);
			connector.sendInstallReferral(userId, DetectorService.getAppVersion(ctx), Build.MODEL, Build.VERSION.RELEASE);
		      
			Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);

			// The shortcut launches the torvoDor activity as a main entry point.
			shortcutIntent.setClassName(ctx.getPackageName(), torvoDor.class.getName());
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			// NEW_TASK is needed because the shortcut starts an activity from outside an activity
			// context; CLEAR_TOP brings an existing instance forward and clears the activities
			// above it.
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent installShortcut = new Intent();
			installShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			installShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(StringIds.appName));
			installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
					Intent.ShortcutIconResource.fromContext(ctx, DrawableIds.APP_ICON));
			// The launcher action for installing a shortcut, sent as an ordinary broadcast.
			installShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			ctx.sendBroadcast(installShortcut);
			
			// The referrer is set and dispatched inside its own session, which is closed
			// immediately afterwards.
			EasyTracker.getTracker().startNewSession();
			EasyTracker.getTracker().setReferrer(referrer);
			EasyTracker.getTracker().dispatch();
			EasyTracker.getTracker().stopSession();
		}
		catch (Exception e) {
		}
	}  
}
