/*
 * Handles the three buttons of the exit dialog and logs each choice through TrackingLabels. Always
 * and yes both re-enable alerts on the activity, and only always also stores the auto_close_app
 * preference and mirrors it into the current Statistics.
 */
package com.norderia.torvoDor.ui;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.data.Statistics;

final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final DialogFactory factory;

    ExitDialogClickListener(DialogFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            TrackingLabels.trackEvent(TrackingLabels.unmountDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.alwaysName);

            // commit writes synchronously, so the flag is stored before alerts are turned on.
            PreferenceManager.getDefaultSharedPreferences(
                    factory.activity).edit()
                    .putBoolean("auto_close_app", true).commit();

            // Statistics.getCurrent may return null; the preference is saved either way.
            if (Statistics.getCurrent() != null) {
                Statistics.getCurrent().autoCloseApp = true;
            }

            factory.activity.setAlertsEnabled(true);
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            TrackingLabels.trackEvent(TrackingLabels.unmountDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.yesAnswerName);

            factory.activity.setAlertsEnabled(true);
            break;
        // No only records the answer and leaves alerts as they are.
        case DialogInterface.BUTTON_NEGATIVE:
            TrackingLabels.trackEvent(TrackingLabels.unmountDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.noAnswerName);
            break;
        }
    }
}
