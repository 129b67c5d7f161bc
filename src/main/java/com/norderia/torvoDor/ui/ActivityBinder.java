/*
 * Contract for a component that binds itself to an Activity and reports an integer mode and count.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;

public interface ActivityBinder {
    void bind(Activity activity);

    int getMode();

    int getCount();
}
