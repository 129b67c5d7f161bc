/*
 * Locks clicks on the owning activity while an animation runs, then unlocks them and notifies the
 * activity when it ends. The only shared state is the activity's isClickLocked flag, set on start
 * and cleared on end.
 */
package com.norderia.torvoDor.ui;

import android.view.animation.Animation;

final class ActivityAnimationListener implements Animation.AnimationListener {
    final DetectorClientActivity activity;

    ActivityAnimationListener(DetectorClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        activity.isClickLocked = true;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.isClickLocked = false;
        // Detaches itself, so a later run of the same Animation object no longer reaches this
        // activity unless a listener is set again.
        animation.setAnimationListener(null);

        // The flag is cleared before this call, so the callback sees isClickLocked as false.
        activity.onAnimationFinished();
    }
}
