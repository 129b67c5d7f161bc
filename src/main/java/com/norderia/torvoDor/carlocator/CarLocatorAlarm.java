/*
 * Receives an alarm broadcast, works out how long the car has been parked, and posts a
 * notification that vibrates, flashes lights and opens CarLocatorActivity when tapped. It then
 * preloads a sound through SoundPlayer.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.SoundPlayer;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.ViewIds;

public class CarLocatorAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays 0 when the intent carries no extras, so the text then reads 0h 0m.
        long elapsed = 0;

        if (intent.getExtras() != null) {
            long parkingTime = intent.getExtras().getLong("ParkingTime");
            // Integer division turns milliseconds into whole minutes, so 7,500,000 ms gives 125.
            elapsed = (System.currentTimeMillis() - parkingTime) / 60000;
        }

        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent nIntent = new Intent(Intent.ACTION_VIEW);
        nIntent.setClassName(context, CarLocatorActivity.class.getName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nIntent, 0);

        Notification notification = new Notification(DrawableIds.carLocatorIcon, null, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // 125 minutes splits into 125 / 60 = 2 hours and 125 % 60 = 5 minutes, shown as 2h 5m
        // after the parked-for label.
        notification.setLatestEventInfo(context, context.getString(StringIds.carLocatorNotificationTitle),
            String.format("%s %dh %dm", context.getString(StringIds.carLocatorParkedFor), elapsed / 60, elapsed % 60),
            pendingIntent);

        // Reusing one fixed id replaces any earlier parking notification rather than adding a
        // second one.
        notificationManager.notify(ViewIds.carLocatorNotification, notification);

        SoundPlayer.preloadSound(context);
    }

}
