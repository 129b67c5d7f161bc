/*
 * Lets the user drag the hoodLine view upward by raising its bottom margin above the margin it had
 * at construction, and reports that offset as a percentage of DebugLog.screenHeight. setPercent
 * restores a stored offset, and onTouch follows a drag from the press point and keeps the margin
 * on release.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.ViewIds;

public final class BottomMarginDragger implements View.OnTouchListener {
    private ViewGroup.MarginLayoutParams layoutParams;
    private View view;
    private int baseMargin;
    private int currentMargin;
    private int dragStartY;
    /**
     * Offset in whole percent of screen height; 0 means the starting margin.
     */
    private int percent = 0;

    public BottomMarginDragger(Activity activity) {
        view = activity.findViewById(ViewIds.hoodLine);
        layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        baseMargin = layoutParams.bottomMargin;
        currentMargin = baseMargin;
    }

    public final void setPercent(int percentage) {
        percent = percentage;
        // Example: screenHeight 1000, baseMargin -400, percent 20 gives -400 + 1000 * 20 / 100 =
        // -200; integer division truncates.
        currentMargin = baseMargin + (DebugLog.screenHeight) * percent / 100;
        layoutParams.bottomMargin = currentMargin;
        view.setLayoutParams(layoutParams);
    }

    public final int getPercent() {
        return percent;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean result = true;

        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            // The margin at release becomes the starting point of the next drag.
            currentMargin = layoutParams.bottomMargin;
            break;
        case MotionEvent.ACTION_DOWN:
            dragStartY = (int) event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Moving the finger up lowers rawY and so raises the margin.
            int newMargin = currentMargin
                    + (dragStartY - (int) event.getRawY());
            // Example: currentMargin = baseMargin = -400, screenHeight 1000, finger moves up 200
            // px, so newMargin is -200 and newPercent is 20, which is applied. Moves below
            // baseMargin, to zero or above, or past 35 % are dropped and leave percent unchanged.
            if (newMargin >= baseMargin) {
                if (newMargin < 0) {
                    int newPercent = 100 * (newMargin - baseMargin)
                            / DebugLog.screenHeight;
                    // The panel may be pulled up to at most 35% of the screen height
                    if (newPercent <= 35) {
                        layoutParams.bottomMargin = newMargin;
                        view.setLayoutParams(layoutParams);
                        percent = newPercent;
                    }
                }
            }
            break;
        default:
            // Other actions are reported as not consumed.
            result = false;
        }

        return result;
    }
}
