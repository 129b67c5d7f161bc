/*
 * Drives the activity's periodic refresh and passes weather results and intro-view timing on to
 * it. The tick loop starts in the constructor and re-posts itself every 350 ms; detach stops all
 * handling, and since ticks are re-posted only while attached, the loop ends at the next tick.
 */
package com.norderia.torvoDor.ui;

import android.os.Handler;
import android.os.Message;

import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.background.WeatherResult;

public final class ProgressHandler extends Handler {
    private DetectorClientActivity activity;
    private int tickCount;

    ProgressHandler(DetectorClientActivity activity) {
        this.activity = activity;
        this.sendMessage(obtainMessage(ViewIds.msgTick));
    }

    public final void detach() {
        activity = null;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (activity != null) {
            if (msg.what == ViewIds.weatherUpdate) {
                activity.onWeatherResult((WeatherResult) msg.obj);
            } else if (msg.what == ViewIds.msgStatusShown) {
                // The intro view hides 1.5 s after the status is shown.
                this.sendMessageDelayed(obtainMessage(ViewIds.msgHideStatus), 1500);
            } else if (msg.what == ViewIds.msgHideStatus) {
                activity.hideIntroView();
                // Drops any other pending hide, so several status messages close the view once.
                this.removeMessages(ViewIds.msgHideStatus);
            } else if (msg.what == ViewIds.msgTick) {
                // Blink on every second tick, refresh on every tick
                if (tickCount++ % 2 == 0) {
                    // tickCount 0, 2, 4 reach here and 1, 3 do not, so the icon cycles every 700
                    // ms while the spinner updates every 350 ms; Integer.MIN_VALUE is even, so the
                    // pattern holds across overflow.
                    activity.cycleBubbleIcon();
                }
                activity.updateSpinner();

                this.sendMessageDelayed(obtainMessage(ViewIds.msgTick), 350L);
            }
        }
    }
}
