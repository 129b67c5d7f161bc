/*
 * Two-button choice dialog. The constructor loads the layout, font and scaling; the caller then
 * sets the title with setValue, optionally sets footer and side labels, and calls setOptions to
 * show and wire each button whose string id is non-zero. Clicking either button dismisses the
 * dialog and tells the ChoiceListener whether the primary button was chosen.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.ImageButtonController;

/**
 * Dialog for choice between two options
 */

public final class ChoiceDialog extends Dialog implements View.OnClickListener {
    private TextView titleView, primaryView, secondaryView, footerView, leftView, rightView;
    private ChoiceListener listener;
    /**
     * The title's string resource id, also returned by getValue so a listener that receives this
     * dialog can tell which choice it is answering.
     */
    private int value;

    public ChoiceDialog(Context context) {
        super(context, StyleIds.dialogWindow);
        setContentView(LayoutIds.choiceDialog);
        titleView = (TextView) findViewById(ViewIds.choiceTitleText);
        primaryView = (TextView) findViewById(ViewIds.primaryButtonText);
        secondaryView = (TextView) findViewById(ViewIds.secondaryButtonText);
        footerView = (TextView) findViewById(ViewIds.footerText);
        leftView = (TextView) findViewById(ViewIds.leftText);
        rightView = (TextView) findViewById(ViewIds.rightText);
        // The typeface is loaded from the assets each time a dialog is built.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Condensed.ttf");
        titleView.setTypeface(typeface);
        primaryView.setTypeface(typeface);
        secondaryView.setTypeface(typeface);
        footerView.setTypeface(typeface);
        leftView.setTypeface(typeface);
        rightView.setTypeface(typeface);
        ViewScaler viewScaler = new ViewScaler(this);
        viewScaler.scaleImageView(ViewIds.primaryButton);
        viewScaler.scaleImageView(ViewIds.secondaryButton);
        viewScaler.scaleTextSize(ViewIds.choiceTitleText);
        viewScaler.scaleTextSize(ViewIds.primaryButtonText);
        viewScaler.scaleTextSize(ViewIds.secondaryButtonText);
        viewScaler.scaleTextSize(ViewIds.footerText);
        viewScaler.scaleTextSize(ViewIds.leftText);
        viewScaler.scaleTextSize(ViewIds.rightText);
    }

    public final void setValue(int value) {
        this.value = value;
        titleView.setText(value);
    }

    public final int getValue() {
        return value;
    }

    /**
     * The footer is made visible only when a text is supplied.
     */
    public final void setFooterText(int resId) {
        footerView.setText(resId);
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * A resource id of 0 leaves that side's label unchanged and not made visible.
     */
    public final void setButtonTexts(int leftResId, int rightResId) {
        if (leftResId != 0) {
            leftView.setText(leftResId);
            leftView.setVisibility(View.VISIBLE);
        }
        if (rightResId != 0) {
            rightView.setText(rightResId);
            rightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each button whose id is non-zero is made visible, labelled and wired. When one id is 0, the
     * other button's card is centred instead; when both are 0, both cards are centred and neither
     * is made visible.
     */
    public final void setOptions(ChoiceListener listener, int primaryResId, int secondaryResId) {
        this.listener = listener;
        View cardView = findViewById(ViewIds.primaryButtonLayout);
        View rightCardView = findViewById(ViewIds.secondaryButtonLayout);
        if (primaryResId != 0) {
            cardView.setVisibility(View.VISIBLE);
            primaryView.setText(primaryResId);
            new ImageButtonController(this, this, ViewIds.primaryButton,
                    DrawableIds.positiveButton, DrawableIds.positiveButtonPressed);
            // Fitting happens after the label is set, so the measurement uses the new text.
            fitImageWidth(ViewIds.primaryButton, primaryView);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightCardView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            rightCardView.setLayoutParams(layoutParams);
        }
        if (secondaryResId != 0) {
            rightCardView.setVisibility(View.VISIBLE);
            secondaryView.setText(secondaryResId);
            new ImageButtonController(this, this, ViewIds.secondaryButton,
                    DrawableIds.negativeButton, DrawableIds.negativeButtonPressed);
            fitImageWidth(ViewIds.secondaryButton, secondaryView);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            cardView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Widens a button image to its label's natural width plus 30 px if the image is narrower,
     * stretching horizontally only. For example, a width of 200 with a 220 px label gives 250, an
     * x scale of 1.25 and a new width of 250. The comparison treats layoutParams.width as a pixel
     * width, so the layout must give the button a fixed size.
     */
    private void fitImageWidth(int viewId, TextView textView) {
        // UNSPECIFIED has the value 0, so passing it directly equals a spec with no size limit,
        // which yields the label's natural width.
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int expectedWidth = textView.getMeasuredWidth() + 30;
        ImageView imageView = (ImageView) findViewById(viewId);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams.width < expectedWidth) {
            Matrix imageMatrix = imageView.getImageMatrix();
            imageMatrix.postScale((float) expectedWidth / layoutParams.width, 1);
            imageView.setImageMatrix(imageMatrix);
            layoutParams.width = expectedWidth;
            imageView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public final void onClick(View v) {
        // The dialog is dismissed before the callback, so the listener runs while this dialog is
        // already closing.
        dismiss();
        if (listener != null)
            listener.onChoice(this, v.getId() == ViewIds.primaryButton);
    }
}
