/*
 * Posts the service's status bar notifications: a foreground notification whose icon level follows
 * the DriveState, prompts to rate, like or share, a trip summary, and a car locator notice.
 * showForeground must be called first, since updateState and showActiveNotification return while
 * no notification exists. Each kind uses its own notification id, so a new one replaces the
 * previous one of the same kind. The trip summary also writes its figures to the default shared
 * preferences before posting.
 */
package com.norderia.torvoDor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.carlocator.CarLocatorActivity;
import com.norderia.torvoDor.data.Alert;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.ui.DetectorClientActivity;
import com.norderia.torvoDor.ui.RateActivity;

import java.util.HashMap;

public final class ServiceNotifier {
	
	private Service service;
	private NotificationManager manager;
	/**
	 * Opens DetectorClientActivity and is shared by the state notifications.
	 */
	private PendingIntent pendingIntent;
	private Notification notification;
	/**
	 * Maps each state to an icon level; the level also tells updateState whether the state
	 * changed.
	 */
	private HashMap<DriveState, Integer> stateLevels;
		
	public ServiceNotifier(Service service) {
		this.service = service;
		manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this.service, DetectorClientActivity.class.getName());
		pendingIntent = PendingIntent.getActivity(this.service,  0, intent, 0);
		stateLevels = new HashMap<DriveState, Integer>(4);
		stateLevels.put(DriveState.Idle, 0);
		stateLevels.put(DriveState.Detecting_Drive, 1);
		stateLevels.put(DriveState.Active, 2);
		stateLevels.put(DriveState.No_GPS, 3);
	}
	
	public void showForeground() {
		notification = new Notification();
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
		service.startForeground(ViewIds.serviceNotification, notification);
	}

	public void cancelForeground() {
		// Stopping with true removes the foreground notification, and the cancel clears anything
		// later posted under the same id.
		service.stopForeground(true);
		manager.cancel(ViewIds.serviceNotification);
	}
	
	public void updateState(DriveState state) {
		if (notification == null) return;
		// All four states are mapped, so the unboxing never meets null.
		final int newIconLevel = stateLevels.get(state);
		// An unchanged level skips the rebuild; for example, Detecting_Drive (1) to Active (2)
		// rebuilds, but Idle right after showForeground does nothing because a new Notification
		// starts at level 0.
		if (notification.iconLevel == newIconLevel) return;

		notification.tickerText = null;
		// Idle clears the icon on the existing notification instead of building a new one.
		if (state == DriveState.Idle) {
			notification.icon = 0;
			notification.iconLevel = 0;
		} else {
			notification = new Notification.Builder(this.service)
				.setSmallIcon(DrawableIds.statusIcon, newIconLevel)
				.setOngoing(true)
				.setAutoCancel(true)
				.setContentTitle(this.service.getText(StringIds.appTitle))
				.setContentText(state.toString().replace('_', ' '))
				.setContentIntent(pendingIntent)
				.build();
		}
		manager.notify(ViewIds.serviceNotification, notification);
	}
	
	public void showActiveNotification() {
		// Builds an Active notification with a ticker and a fresh timestamp, regardless of the
		// level already shown.
		if (notification == null) return;
		notification = new Notification.Builder(this.service)
			.setTicker(this.service.getText(StringIds.activeTicker))
			.setWhen(System.currentTimeMillis())
			.setDefaults(0)
			.setSmallIcon(DrawableIds.statusIcon, stateLevels.get(DriveState.Active))
			.setOngoing(true)
			.setAutoCancel(true)
			.setContentTitle(this.service.getText(StringIds.appTitle))
			.setContentText(DriveState.Active.toString())
			.setContentIntent(pendingIntent)
			.build();
		manager.notify(ViewIds.serviceNotification, notification);
	}
	
	/**
	 * Each action logs a tracking event and chooses the notification text and target; Rate and
	 * Like both open RateActivity, while Share wraps a plain-text send intent in a chooser.
	 */
	public void showActionNotification(NotificationAction action, int points) {
		int textID = 0;
		Intent intent = null;
		switch (action) {
		case Rate:
			TrackingLabels.trackEvent(TrackingLabels.notificationName, TrackingLabels.askedToRateName, "");
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.service, RateActivity.class.getName());
			textID = StringIds.rateNotificationText;
			break;
			
		case Like:
			TrackingLabels.trackEvent(TrackingLabels.notificationName, TrackingLabels.askedToLikeName, "");
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this.service, RateActivity.class.getName());
			textID = StringIds.likeNotificationText;
			break;
			
		case Share:
			TrackingLabels.trackEvent(TrackingLabels.notificationName, TrackingLabels.askedToShareName, "");
			final Intent shareIntent = new Intent(Intent.ACTION_SEND); 
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, service.getString(StringIds.shareSubject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, service.getString(StringIds.shareText));
			intent = Intent.createChooser(shareIntent, service.getString(StringIds.shareChooserTitle));
			textID = StringIds.shareNotificationText;
			break;
			
		default:
			break;
		}
		PendingIntent pending = PendingIntent.getActivity(this.service,  0, intent, 0);
		// The points value fills the title format.
		String title = String.format(service.getString(StringIds.pointsTitleFormat), points);
		Notification notification = new Notification.Builder(this.service)
			.setSmallIcon(DrawableIds.notificationIcon)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
			.setContentTitle(title)
			.setContentText(this.service.getString(textID))
			.setContentIntent(pending)
			.build();
		manager.notify(ViewIds.actionNotification, notification);
	}		
	
	public void showTripSummary(int totalPoints) {
		Statistics current = Statistics.getCurrent();
		if (current == null) return;
		// Times are truncated to whole minutes, so 150000 ms is 2 minutes; stopping time is drive
		// minutes minus moving minutes from algorithmTime.
		long driveTimeMs = current.endTime - current.driveStartTime;
		long driveTimeMin = driveTimeMs / 60000L;
		long movingTimeMin = current.algorithmTime / 60000;
		
		int yellowAlerts = 0;
		int redAlerts = 0;
		// Red alerts and all the others, counted as yellow, are stored separately.
		for (Alert alert : current.alerts) {
			if (alert.red) {
				redAlerts++;
			} else {
				yellowAlerts++;
			}
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putLong("DriveTimeParam", driveTimeMin);
		editor.putLong("MovingTimeParam", movingTimeMin);
		editor.putLong("StoppingTimeParam", driveTimeMin - movingTimeMin);
		// Any unit other than "KPH" is treated as miles, so an average of 100 km/h is stored as 62
		// after truncating 62.1.
		editor.putInt("AverageSpeedParam", current.speedUnits.equals("KPH") ? (int)current.averageSpeed : (int)(current.averageSpeed * 0.621371f));
		editor.putString("SpeedUnitsParam", current.speedUnits.equals("KPH") ? "km/h" : "mph");
		editor.putInt("YellowAlertsParam", yellowAlerts);
		editor.putInt("RedAlertsParam", redAlerts);
		editor.putInt("BubbleAlertsParam", current.bubbleAlerts);
		editor.putInt("LDWAlertsParam", current.ldwAlerts.size());
		editor.putInt("NewPointsParam", (int)current.safetyPoints);
		editor.putInt("TotalPointsParam", totalPoints);

		// The figures are committed synchronously before the notification is posted.
		editor.commit();
		
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The target class name comes from DebugLog.summaryClassName.
		intent.setClassName(this.service, DebugLog.summaryClassName);
		PendingIntent pending = PendingIntent.getActivity(this.service,  0, intent, 0);
		// The title uses the same truncated drive minutes as DriveTimeParam.
		String title = String.format(service.getString(StringIds.tripTitleFormat), (current.endTime - current.driveStartTime) / 60000L);
		String message = String.format(service.getString(StringIds.tripPointsFormat), (int)current.safetyPoints);
		Notification notification = new Notification.Builder(this.service)
			.setSmallIcon(DrawableIds.notificationIcon)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pending)
			.build();
		manager.notify(ViewIds.tripSummaryNotification, notification);
	}
	
	public void notifyCarLocator() {
		// Requires Statistics.getCurrent() to be non-null, and uses its end time as the stop time.
		showCarLocatorNotification(this.service, manager, Statistics.getCurrent().endTime);
	}
	
	/**
	 * Static so it can be called without a ServiceNotifier; it records the stop time in
	 * CarLocatorActivity.lastPauseTime before posting.
	 */
	public static void showCarLocatorNotification(Context context, NotificationManager manager, long stopTimeMs) {
		CarLocatorActivity.lastPauseTime = stopTimeMs;
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, CarLocatorActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context,  0, intent, 0);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(DrawableIds.carLocatorIcon)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(context.getString(StringIds.carLocatorTitle))
			.setContentText(context.getString(StringIds.carLocatorText))
			.setContentIntent(pending)
			.build();
		manager.notify(ViewIds.carLocatorNotification, notification);
	}		
}
