/*
 * Handles the upgrade dialog's buttons: upgrade opens the upgrade link through the activity's
 * launchScreen, no thanks only records the answer, and try it queues a trial recording on the
 * activity's handler 5 s later. Choices are logged through TrackingLabels.
 */
package com.norderia.torvoDor.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.data.EndCause;

final class UpgradeDialogClickListener implements DialogInterface.OnClickListener {
    final DialogFactory factory;

    UpgradeDialogClickListener(DialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            TrackingLabels.trackEvent(TrackingLabels.upgradeName,
                    TrackingLabels.buttonName,
                    TrackingLabels.upgradeAppName);

            factory.activity.launchScreen(factory.activity
                    .getString(StringIds.upgradeLink), EndCause.Upgrade,
                    false, true);
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            TrackingLabels.trackEvent(TrackingLabels.upgradeName,
                    TrackingLabels.buttonName,
                    TrackingLabels.doneName);
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            // 37507 starts a trial recording
            if (!factory.activity.handler
                    .hasMessages(37507)) {
                // Reached only when no trial message is pending, so repeated taps during the 5 s
                // wait log nothing and show no toast.
                TrackingLabels.trackEvent(TrackingLabels.upgradeName,
                        TrackingLabels.buttonName,
                        TrackingLabels.tryName);

                Toast.makeText(factory.activity, StringIds.trialStarting,
                        Toast.LENGTH_LONG).show();
                // StatusHandler handles 37507 by starting recording and posting its own stop 10 s
                // later.
                factory.activity.handler
                        .sendEmptyMessageDelayed(
                                37507,
                                5000);
            }
            break;
        }
    }
}
