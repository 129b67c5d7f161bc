/*
 * Shows the Facebook share prompt with login, later and never buttons and records which one the
 * user picks. The constructor inflates the layout, wires the three buttons through
 * ImageButtonControllers with this dialog as click listener, sets a bundled bold condensed font on
 * the labels, and scales images, margins and text sizes through ViewScaler. onClick closes the
 * dialog first and then acts on the clicked view's id.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.service.FacebookSharer;

public final class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Used for preferences, the font asset and the Facebook login, which take the activity rather
     * than the dialog.
     */
    private Activity activity;

    public ShareDialog(Activity activity) {
        super(activity, StyleIds.dialogWindow);

        this.activity = activity;

        this.setContentView(LayoutIds.shareDialog);

        // The controllers are not stored; they stay reachable as touch listeners of their views
        // and supply the press images.
        new ImageButtonController(this, this, ViewIds.shareLoginButton,
                DrawableIds.facebookLogin, DrawableIds.facebookLoginPressed);
        new ImageButtonController(this, this, ViewIds.shareLaterButton,
                DrawableIds.dialogButton, DrawableIds.dialogButtonPressed);
        new ImageButtonController(this, this, ViewIds.shareNeverButton,
                DrawableIds.dialogButton, DrawableIds.dialogButtonPressed);

        // createFromAsset throws if the font file is missing from the activity's assets.
        Typeface typeface = Typeface.createFromAsset(this.activity
                .getAssets(), "fonts/Roboto-BoldCondensed.ttf");

        ((TextView) findViewById(ViewIds.shareLoginText))
                .setTypeface(typeface);
        ((TextView) findViewById(ViewIds.shareLaterText))
                .setTypeface(typeface);
        ((TextView) findViewById(ViewIds.shareNeverText))
                .setTypeface(typeface);

        // Built on this dialog, so its lookups use ids inside the content view set above.
        ViewScaler scaler = new ViewScaler(this);

        scaler.scaleImageView(ViewIds.shareLoginButton);
        scaler.scaleImageView(ViewIds.shareIcon);
        scaler.scaleImageView(ViewIds.shareLoginButton);

        scaler.scaleImageView(ViewIds.shareLaterButton);
        scaler.scaleImageView(ViewIds.shareNeverButton);

        scaler.scaleMargins(ViewIds.shareMessageText);
        scaler.scaleMargins(ViewIds.shareHeader);
        scaler.scaleMargins(ViewIds.shareLoginText);
        scaler.scaleMargins(ViewIds.shareButtonsRow);
        scaler.scaleMargins(ViewIds.shareContent);
        scaler.scaleMargins(ViewIds.shareFooterText);

        scaler.scaleTextSize(ViewIds.shareMessageText);
        scaler.scaleTextSize(ViewIds.shareLoginText);
        scaler.scaleTextSize(ViewIds.shareNeverText);
        scaler.scaleTextSize(ViewIds.shareLaterText);
        scaler.scaleTextSize(ViewIds.shareFooterText);
    }

    @Override
    public final void onClick(View view) {
        // Dismissing before branching closes the dialog even if a later step throws.
        this.dismiss();

        int viewId = view.getId();

        if (viewId == ViewIds.shareLoginButton) {
            TrackingLabels.trackEvent(TrackingLabels.facebookDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.loginName);
            // Each choice is logged twice, as a TrackingLabels event and as a Flurry event.
            FlurryAgent.logEvent(TrackingLabels.loginTagName);
            FacebookSharer.getInstance(activity).login(activity,
                    null);
        } else if (viewId == ViewIds.shareLaterButton) {
            TrackingLabels.trackEvent(TrackingLabels.facebookDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.askLaterName);
            FlurryAgent.logEvent(TrackingLabels.laterTagName);
        } else if (viewId == ViewIds.shareNeverButton) {
            TrackingLabels.trackEvent(TrackingLabels.facebookDialogName,
                    TrackingLabels.buttonName,
                    TrackingLabels.neverShareName);
            FlurryAgent.logEvent(TrackingLabels.neverName);

            // Only the never choice persists anything; later and login store nothing.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("never_share", true).commit();

            if (Statistics.getCurrent() != null) {
                Statistics.getCurrent().neverShare = true;
            }
        }
    }
}
