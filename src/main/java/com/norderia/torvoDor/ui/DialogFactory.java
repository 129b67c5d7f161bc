/*
 * Builds the app's dialogs by id: the share id gets a ShareDialog, and every other id gets a
 * themed AlertDialog whose title, message and up to three buttons are picked per id. styleDialog
 * then recolors the message and button texts of a built dialog. One exit listener and one upgrade
 * listener exist per factory and serve all buttons of their dialog, telling them apart by the
 * which code.
 */
package com.norderia.torvoDor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.TextView;

import com.norderia.torvoDor.ColorIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.ViewIds;

public final class DialogFactory implements DialogInterface.OnDismissListener {
    /**
     * The initializers pass this, so both listeners reach the activity through the factory's
     * activity field.
     */
    private DialogInterface.OnClickListener firstClickListener = new ExitDialogClickListener(
            this);
    private DialogInterface.OnClickListener secondClickListener = new UpgradeDialogClickListener(
            this);

    /**
     * Package-visible so the click listeners can reach the activity.
     */
    DetectorClientActivity activity;

    public DialogFactory(DetectorClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
    }

    /**
     * Creates the dialog for the given dialog id.
     */
    protected final Dialog createDialog(int id) {
        Dialog dialog = null;

        if (id == ViewIds.dialogShare) {
            dialog = new ShareDialog(activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(activity, StyleIds.alertDialogTheme));

            // Zero marks an unused slot, and every slot left at zero is skipped when the builder
            // is filled.
            int messageResId = 0;
            int titleResId = 0;

            int firstButtonResId = 0;
            int secondButtonResId = 0;
            int thirdButtonResId = 0;
            DialogInterface.OnClickListener listener = null;

            if (id == ViewIds.dialogExit) {
                messageResId = StringIds.exitMessage;

                // Positive, negative and neutral carry always, no and yes, matching the which
                // cases in ExitDialogClickListener.
                firstButtonResId = StringIds.always;
                secondButtonResId = StringIds.no;
                thirdButtonResId = StringIds.yes;

                listener = firstClickListener;
            } else if (id == ViewIds.dialogUpgrade) {
                titleResId = StringIds.dialogTitle;
                messageResId = StringIds.upgradeMessage;

                firstButtonResId = StringIds.upgrade;

                secondButtonResId = StringIds.noThanks;
                thirdButtonResId = StringIds.tryIt;

                listener = secondClickListener;
            } else if (id == ViewIds.dialogNotice || id == ViewIds.dialogWarning) {
                titleResId = StringIds.dialogTitle;
                messageResId = StringIds.noticeMessage;

                firstButtonResId = StringIds.ok;
            }

            // An id matching no branch yields an AlertDialog with no title, message or buttons.
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            if (messageResId != 0) {
                builder.setMessage(messageResId);
            }

            if (firstButtonResId != 0) {
                builder.setPositiveButton(firstButtonResId, listener);
            }
            if (secondButtonResId != 0) {
                builder.setNegativeButton(secondButtonResId, listener);
            }
            if (thirdButtonResId != 0) {
                builder.setNeutralButton(thirdButtonResId, listener);
            }

            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Every lookup is null-checked, so only views that exist are styled; android.R.id.button1,
     * button2 and button3 are the positive, negative and neutral buttons of an AlertDialog.
     */
    protected final void styleDialog(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(activity.getResources().getColor(ColorIds.dialogText));
        }

        Button button = (Button) dialog.findViewById(android.R.id.button1);
        if (button != null) {
            button.setTextColor(activity.getResources().getColor(
                    ColorIds.dialogText));
            button.setTypeface(null, Typeface.BOLD);
        }
        button = (Button) dialog.findViewById(android.R.id.button2);
        if (button != null) {
            button.setTextColor(activity.getResources().getColor(
                    ColorIds.dialogText));
            button.setTypeface(null, Typeface.BOLD);
        }
        button = (Button) dialog.findViewById(android.R.id.button3);
        if (button != null) {
            button.setTextColor(activity.getResources().getColor(
                    ColorIds.dialogText));
            button.setTypeface(null, Typeface.BOLD);
        }
    }
}
