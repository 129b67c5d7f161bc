/*
 * Makes a clickable layout act as a button by swapping its background resource on touch, and turns
 * its click handling on or off as the alert state changes. The constructor finds the view,
 * installs the caller's click listener and itself as touch listener, and starts enabled.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class BackgroundButtonController implements View.OnTouchListener,
        AlertCallback {
    private ViewGroup view;
    private View.OnClickListener clickListener;

    private int normalBackground;
    private int pressedBackground;
    private int disabledBackground;

    /**
     * While false, touches leave the background alone and the view has no click listener.
     */
    private boolean enabled;

    public BackgroundButtonController(Activity activity,
            View.OnClickListener listener, int resId, int normalBg, int pressedBg) {
        view = (ViewGroup) activity.findViewById(resId);
        view.setOnClickListener(listener);
        view.setOnTouchListener(this);

        clickListener = listener;

        normalBackground = normalBg;
        pressedBackground = pressedBg;

        enabled = true;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (enabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundResource(pressedBackground);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundResource(normalBackground);
                break;
            }
        }

        // Returning false lets the view go on handling the event, so the click listener still
        // fires after the press feedback.
        return false;
    }

    @Override
    public final void onAlertStateChanged(boolean alertEnabled) {
        // A repeated call with the same state does nothing, and the background is swapped only
        // when disabledBackground is nonzero.
        if (enabled != alertEnabled) {
            enabled = alertEnabled;
            view.setOnClickListener(alertEnabled ? clickListener : null);

            if (disabledBackground != 0) {
                if (enabled) {
                    view.setBackgroundResource(normalBackground);
                } else {
                    view.setBackgroundResource(disabledBackground);
                }
            }
        }
    }

    @Override
    public final void onAlertDismissed() {
        // Resets to the normal background whether or not the button is enabled.
        view.setBackgroundResource(normalBackground);
    }
}
