/*
 * An EditTextPreference whose summary is always its current text, reapplied each time the edit
 * dialog closes so the row shows the new value.
 */
package com.norderia.torvoDor.ui;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference {

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

        setSummary(getSummary());
    }    
    @Override
    public CharSequence getSummary() {
        return getText();
    }
	
}
