/*
 * Gives an ImageView button normal, pressed and optional disabled images, switches its click
 * listener with the alert state, and can repeat a long-click callback while held. Touch and click
 * handling sit on targetView, which may differ from the image, while the long-click listener sits
 * on the image. Repetition runs through repeatHandler and LongPressCallback: onLongClick posts
 * message 0, each delivery calls longClickListener and posts the next, and release or a state
 * change removes pending messages.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public final class ImageButtonController implements View.OnLongClickListener,
        View.OnTouchListener, AlertCallback {
    private View.OnClickListener clickListener;
    private ImageView imageView;
    private View targetView;

    private int normalResId;
    private int pressedResId;
    private int disabledResId;

    private boolean enabled;

    /**
     * Created only in setOnLongClickListener and null until then, which is why each removeMessages
     * call is guarded by a longClickListener check.
     */
    Handler repeatHandler;

    View.OnLongClickListener longClickListener;

    public ImageButtonController(Activity activity, View.OnClickListener listener,
            int resId, int normalResId, int pressedResId) {
        // The touch target defaults to the image view itself.
        this(activity, listener, resId, normalResId, pressedResId, resId);
    }

    public ImageButtonController(Activity activity, View.OnClickListener listener,
            int resId, int normalResId, int pressedResId, int targetResId) {
        View button = activity.findViewById(targetResId);
        button.setOnClickListener(listener);
        button.setOnTouchListener(this);
        targetView = button;

        imageView = (ImageView) activity.findViewById(resId);

        clickListener = listener;

        this.normalResId = normalResId;
        this.pressedResId = pressedResId;

        enabled = true;

        imageView.setImageResource(this.normalResId);
    }

    /**
     * Unlike the activity constructors, this one sets no initial image, so the layout's own image
     * shows until the first touch.
     */
    public ImageButtonController(Dialog dialog, View.OnClickListener listener,
            int resId, int normalResId, int pressedResId) {
        imageView = (ImageView) dialog.findViewById(resId);
        imageView.setOnClickListener(listener);
        imageView.setOnTouchListener(this);
        targetView = imageView;

        clickListener = listener;

        this.normalResId = normalResId;
        this.pressedResId = pressedResId;

        enabled = true;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (enabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                imageView.setImageResource(normalResId);
                // Ends the repeat loop when the finger lifts; this runs only while enabled.
                if (longClickListener != null)
                    repeatHandler.removeMessages(0);
                break;
            case MotionEvent.ACTION_DOWN:
                imageView.setImageResource(pressedResId);
                break;
            }
        }

        return false;
    }

    public final int getViewId() {
        return imageView.getId();
    }

    @Override
    public final void onAlertStateChanged(boolean alertEnabled) {
        if (enabled != alertEnabled) {
            enabled = alertEnabled;
            // Disabling removes the click listener and enabling restores the constructor's one;
            // the long-click listener stays in place.
            targetView.setOnClickListener(alertEnabled ? clickListener : null);

            if (longClickListener != null)
                repeatHandler.removeMessages(0);

            // With disabledResId left at 0 the image is not changed on either transition.
            if (disabledResId != 0) {
                if (enabled) {
                    imageView.setImageResource(normalResId);
                } else {
                    imageView.setImageResource(disabledResId);
                }
            }
        }
    }

    public final boolean setVisible(boolean visible) {
        // True only when visibility actually flips; hiding uses GONE, so the view also gives up
        // its layout space.
        boolean change = ((imageView.getVisibility() == View.VISIBLE) != visible);

        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);

        return change;
    }

    public final void startAnimation(Animation animation) {
        imageView.startAnimation(animation);
    }

    @Override
    public final void onAlertDismissed() {
        imageView.setImageResource(normalResId);
    }

    public final void setDisabledResId(int resId) {
        disabledResId = resId;
    }

    public final void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;

        imageView.setOnLongClickListener(this);

        // Each call makes a new handler, and messages pending on an earlier one are not removed
        // here.
        repeatHandler = new Handler(new LongPressCallback(this));
    }

    // Starts repeating the long-click callback every 100 ms until the touch ends
    @Override
    public final boolean onLongClick(View v) {
        repeatHandler.sendMessageDelayed(repeatHandler.obtainMessage(0, v),
                100);

        return false;
    }
}
