/*
 * Drives the car locator screen from Handler messages: message 1 updates the car direction and
 * posts itself again after 200 ms, which forms a repeating poll, and message 2 zooms the map once
 * to show both car and location.
 */
package com.norderia.torvoDor.carlocator;

import android.os.Handler;
import android.os.Message;

/**
 * Handle messages in the activity
 */

final class ActivityMessageCallback implements Handler.Callback {
    final CarLocatorActivity activity;

    ActivityMessageCallback(CarLocatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                CarLocatorActivity.updateCarDirection(activity);
                activity.handler.sendEmptyMessageDelayed(1, 200);
                break;
            case 2:
                CarLocatorActivity.zoomToCarAndLocation(activity);
                break;
        }
        // Returning false lets the owning Handler also run its own handleMessage for the same
        // message.
        return false;
    }
}
