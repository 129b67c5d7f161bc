/*
 * Loads the condensed typefaces from the app's assets and sets them on TextViews, which it finds
 * by id in the activity or dialog given to its constructor. The dialog constructor always loads
 * the bold variant. The activity constructor loads it only when asked; if it does not, applyFont
 * with boldFont true passes a null typeface.
 */
package com.norderia.torvoDor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public final class FontApplier {

	private Activity holderActivity;
	private Dialog holderDialog;
	private Typeface condensedFont;
	private Typeface boldCondensedFont;

	public FontApplier(Activity activity, boolean loadBoldFont) {
		holderActivity = activity;
		loadFonts(activity, loadBoldFont);
	}

	public FontApplier(Dialog dialog) {
		holderDialog = dialog;
		loadFonts(dialog.getContext(), true);
	}

	private void loadFonts(Context context, boolean loadBoldFont) {
		condensedFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Condensed.ttf");
		
		if (loadBoldFont) {
			boldCondensedFont = Typeface.createFromAsset(context
					.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		}
	}

	/**
	 * Throws if the id is not found (the view is null) or if the view is not a TextView.
	 */
	public final void applyFont(int resId, boolean boldFont) {
		TextView widget;

		if (holderActivity != null)
			widget = (TextView) holderActivity.findViewById(resId);
		else
			widget = (TextView) holderDialog.findViewById(resId);

		widget.setTypeface(boldFont ? boldCondensedFont : condensedFont);
	}
}
