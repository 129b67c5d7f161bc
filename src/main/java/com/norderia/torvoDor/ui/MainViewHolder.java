package com.norderia.torvoDor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Package-private holder for the main screen's views, buttons and alert callbacks. Other classes
 * assign its fields directly. Only scale is initialised, to 1.
 */
final class MainViewHolder {
    final DetectorClientActivity activity;

    View rootView;
    View headerView;
    View centerButton;
    View leftButton;
    View rightButton;
    View bottomBar;
    View progressView;
    View statusView;
    View overlayView;

    TextView progressLabelA, progressLabelB;
    TextView progressValueA, progressValueB;
    ImageView progressIcon;

    TextView statusLabelA, statusLabelB, statusLabelC, statusLabelD;
    ImageView statusIcon;

    ImageView overlayImage;

    AlertCallback alertCallbackA, alertCallbackB, alertCallbackC, alertCallbackD,
            alertCallbackE;

    ImageButtonController primaryButton;
    ImageButtonController secondaryButton;

    float scale;

    private MainViewHolder(DetectorClientActivity activity) {
        this.activity = activity;
        scale = 1;
    }

    /**
     * The byte argument is ignored. This is the only constructor visible outside the class.
     */
    MainViewHolder(DetectorClientActivity activity, byte unused) {
        this(activity);
    }
}
