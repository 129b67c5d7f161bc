/*
 * Holds the main screen's views and button controllers for one DetectorClientActivity so they are
 * looked up once and shared; it has no behavior of its own.
 */
package com.norderia.torvoDor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class MainViewHolder {
    final DetectorClientActivity activity;

    View normalView;
    View warningView;
    View cautionView;
    View alertView;
    View infoView;
    View bottomBar;
    View gpsStatus;
    View temperatureRow;
    View gpsView;

    TextView spinnerText, infoText;
    TextView speedText, speedUnitText;
    ImageView spinnerIcon;

    TextView temperatureText, temperatureUnitText, alertValueText, alertUnitText;
    ImageView weatherIcon;

    ImageView compassView;

    /**
     * Typed as AlertCallback so all five are enabled or disabled through the same alert-state
     * calls.
     */
    AlertCallback cameraButton, phoneButton, navigationButton, musicButton,
            extraButton;

    ImageButtonController shareButton;
    ImageButtonController alertButton;

    float scale;

    MainViewHolder(DetectorClientActivity activity) {
        this.activity = activity;
        // 1 is the neutral factor, leaving sizes unchanged until set otherwise.
        scale = 1;
    }
}
