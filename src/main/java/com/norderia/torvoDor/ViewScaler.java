/*
 * Rescales views of an activity or dialog by one factor, by default screenHeight / 480, so a
 * layout sized for a 480-pixel height fills the real screen (720 high gives 1.5). Each public
 * method finds its view by id in whichever holder was given and multiplies one property by the
 * current value. Calling a method twice on the same view therefore scales it twice. The screen
 * size must be set before construction; otherwise screenHeight is 0 and every size becomes 0.
 */
package com.norderia.torvoDor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewScaler {
	private Activity holderActivity;
	private Dialog holderDialog;
	private float scale;
	/**
	 * A uniform scale on both axes, applied to image content in scaleImageView.
	 */
	private Matrix scaleMatrix;

	public ViewScaler(Activity activity) {
		holderActivity = activity;
		// Float division: screenHeight 480 gives 1.0 and 600 gives 1.25.
		scale = DebugLog.screenHeight / 480.0f;
		initMatrix();
	}

	public ViewScaler(Dialog dialog) {
		holderDialog = dialog;
		scale = DebugLog.screenHeight / 480.0f;
		initMatrix();
	}

	/**
	 * Uses the given factor in place of the screen-derived one.
	 */
	public ViewScaler(Activity activity, float forceScale) {
		holderActivity = activity;
		scale = forceScale;
		initMatrix();
	}

	private void initMatrix() {
		scaleMatrix = new Matrix();
		scaleMatrix.postScale(scale, scale);
	}

	public final void scaleTextSize(int targetResId) {
		TextView widget;

		if (holderActivity != null)
			widget = (TextView) holderActivity.findViewById(targetResId);
		else
			widget = (TextView) holderDialog.findViewById(targetResId);

		float textSize = widget.getTextSize();
		// getTextSize returns pixels, so the size is set in pixel units, which keeps display
		// density from being applied twice; for example 20 px at 1.5 becomes 30 px.
		widget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
	}

	public final void scaleImageView(int targetResId) {
		ImageView widget;

		if (holderActivity != null)
			widget = (ImageView) holderActivity.findViewById(targetResId);
		else
			widget = (ImageView) holderDialog.findViewById(targetResId);

		// An image matrix only takes effect when the ImageView's scale type is MATRIX.
		widget.setImageMatrix(scaleMatrix);
		
		fitViewSize(widget);
	}

	public final void scaleView(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		fitViewSize(view);
	}

	public final void scaleMargins(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		// Throws ClassCastException if the view's layout params do not support margins.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		// Each compound assignment casts the float product back to int, so 15 at 1.5 becomes 22.
		params.topMargin *= scale;
		params.bottomMargin *= scale;
		params.leftMargin *= scale;
		params.rightMargin *= scale;

		view.setLayoutParams(params);
	}

	public final void scalePadding(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		// Each side is truncated, so 5 px at 1.5 becomes 7.
		view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view
				.getPaddingTop() * scale), (int) (view.getPaddingRight() * scale),
				(int) (view.getPaddingBottom() * scale));
	}

	public final void scaleMinSize(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		view.setMinimumWidth((int) (view.getMinimumWidth() * scale));
		view.setMinimumHeight((int) (view.getMinimumHeight() * scale));
	}

	/**
	 * Measures with an UNSPECIFIED spec to get the view's natural size, then scales it. Only the
	 * width is capped at screenWidth; the height is not capped.
	 */
	private void fitViewSize(View view) {
		int spec = View.MeasureSpec.UNSPECIFIED;
		view.measure(spec, spec);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = Math.min((int) (view.getMeasuredWidth() * scale), DebugLog.screenWidth);
		layoutParams.height = (int) (view.getMeasuredHeight() * scale);

		view.setLayoutParams(layoutParams);
	}

	public final void scaleWidth(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Expects a fixed pixel width. The special negative values are multiplied too; for example
		// -2 at 1.5 becomes -3.
		layoutParams.width = (int) (layoutParams.width * scale);
		view.setLayoutParams(layoutParams);
	}

	public final void fitWidthToContent(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		// Sets only the width, from the natural measured size, and leaves the height as it was.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = Math.min((int) (view.getMeasuredWidth() * scale), DebugLog.screenWidth);
		view.setLayoutParams(layoutParams);
	}

	public final void scaleAbsolutePosition(int targetResId) {
		View view;
		if (holderActivity != null)
			view = holderActivity.findViewById(targetResId);
		else
			view = holderDialog.findViewById(targetResId);

		// Throws ClassCastException unless the view sits in an AbsoluteLayout.
		AbsoluteLayout.LayoutParams lparams = (AbsoluteLayout.LayoutParams) view
				.getLayoutParams();
		lparams.x *= scale;
		lparams.y *= scale;
		view.setLayoutParams(lparams);
	}
}
