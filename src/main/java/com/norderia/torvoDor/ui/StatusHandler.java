/*
 * Runs a timed trial recording on the activity's detector service: 37507 starts recording and
 * gives the record button its active images, and 37508, posted 10 s later, stops it, restores the
 * normal images and shows the video dialog. Messages are ignored once the activity is finishing or
 * while it has no detector service.
 */
package com.norderia.torvoDor.ui;

import android.os.Handler;
import android.os.Message;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.ViewIds;

final class StatusHandler extends Handler {
    final DetectorClientActivity activity;

    StatusHandler(DetectorClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!activity.isFinishing()) {
            if (activity.detectorService != null) {
                switch (msg.what) {
                case 37507: // start of a trial recording
                    if (activity.detectorService.startVideoRecording()) {
                        // A new controller rebinds click and touch handling on recordButton, with
                        // the activity as click listener, so the press images follow the recording
                        // state.
                        activity.activePanel.alertButton = new ImageButtonController(
                                activity, activity, ViewIds.recordButton,
                                DrawableIds.recordActive, DrawableIds.recordActivePressed);
                        // Posted only when recording actually started.
                        this.sendEmptyMessageDelayed(37508, 10000L);
                    }
                    break;
                case 37508: // end of a trial recording
                    // Skips the stop when the service no longer reports recording.
                    if (activity.detectorService.isRecording()) {
                        boolean aware = activity.detectorService.stopVideoRecording();

                        activity.activePanel.alertButton = new ImageButtonController(
                                activity, activity, ViewIds.recordButton,
                                DrawableIds.recordButton, DrawableIds.recordButtonPressed);

                        // The boolean from stopVideoRecording is passed on unchanged.
                        activity.showVideoDialog(aware);
                    }
                    break;
                }
            }
        }
    }
}
