/*
 * Repeats an ImageButtonController's long-click callback: each message passes the view in msg.obj
 * to the owner's listener and posts the same message again 100 ms later, looping until the owner
 * removes messages of type 0.
 */
package com.norderia.torvoDor.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class LongPressCallback implements Handler.Callback {
    final ImageButtonController owner;

    LongPressCallback(ImageButtonController owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        owner.longClickListener.onLongClick((View) msg.obj);

        owner.repeatHandler.sendMessageDelayed(
                owner.repeatHandler.obtainMessage(0, msg.obj), 100);

        return false;
    }

}
