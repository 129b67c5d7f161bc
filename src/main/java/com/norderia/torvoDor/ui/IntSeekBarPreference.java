/*
 * Lets the user choose a whole number from min to max on a single SeekBar that the preference
 * creates once and moves into whichever row view is bound. The constructor reads the range, step
 * and unit labels, and onSetInitialValue loads or seeds the stored value. Each movement of the bar
 * snaps the number, offers it to the change listener, stores it and updates the label; releasing
 * the bar triggers a rebind.
 */
package com.norderia.torvoDor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.ViewIds;

/**
 * Whole-number preference on a seek bar, read from android:max and the http://torvodor.com
 * attributes min, units, unitsLeft, unitsRight and interval. Seek bar progress is value - min.
 */
public class IntSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView valueText;

	private int maxValue;
	private int minValue;
	private int interval;
	private int currentValue;

	private String unitsLeft;
	private String unitsRight;
	private String summarySuffix = "";

	public IntSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final String torvodorns = "http://torvodor.com";
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		minValue = attrs.getAttributeIntValue(torvodorns, "min", 0);
		// Values below 1 become 1, so the snapping in onProgressChanged never divides by zero.
		interval = Math.max(1, attrs.getAttributeIntValue(torvodorns, "interval", 1));
		String units = attrs.getAttributeValue(torvodorns, "units");
		String left = attrs.getAttributeValue(torvodorns, "unitsLeft");
		String right = attrs.getAttributeValue(torvodorns, "unitsRight");
		unitsLeft = left != null ? left : "";
		// unitsRight falls back to units and then to an empty string, while unitsLeft has no
		// fallback; with only units set, the label appears on the right.
		unitsRight = right != null ? right : units != null ? units : "";

		seekBar = new SeekBar(context, attrs);
		// The bar counts from 0, so progress is value minus min: with min 20 and max 120 the bar
		// runs from 0 to 100.
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(LayoutIds.float_seek_bar_preference, parent, false);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// The one seek bar moves to the newly bound row.
		ViewParent oldContainer = seekBar.getParent();
		ViewGroup newContainer = (ViewGroup) view.findViewById(ViewIds.seekBarContainer);
		if (oldContainer != newContainer) {
			if (oldContainer != null) {
				((ViewGroup) oldContainer).removeView(seekBar);
			}
			newContainer.removeAllViews();
			newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		valueText = (TextView) view.findViewById(ViewIds.seekBarValue);
		valueText.setText(currentValue + summarySuffix);
		seekBar.setProgress(currentValue - minValue);
		((TextView) view.findViewById(ViewIds.seekBarUnitsRight)).setText(unitsRight);
		((TextView) view.findViewById(ViewIds.seekBarUnitsLeft)).setText(unitsLeft);
	}

	public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
		// Snaps to the nearest multiple of interval within the range; 87 with interval 5 gives 85.
		int value = Math.max(minValue, Math.min(maxValue, Math.round((progress + minValue) / (float) interval) * interval));
		// On refusal the bar jumps back to the last accepted value; that setProgress itself calls
		// this method again with the old progress.
		if (!callChangeListener(value)) {
			seek.setProgress(currentValue - minValue);
			return;
		}
		currentValue = value;
		// valueText stays null until the first onBindView.
		if (valueText != null) {
			valueText.setText(currentValue + summarySuffix);
		}
		// Every step while dragging is persisted; only the release in onStopTrackingTouch asks for
		// a rebind.
		persistInt(value);
	}

	public void onStartTrackingTouch(SeekBar seek) {}

	public void onStopTrackingTouch(SeekBar seek) {
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// With nothing stored, the in-memory value is kept, which is 0 on the first call.
			currentValue = getPersistedInt(currentValue);
		} else {
			// A missing or non-integer default gives 0, which is stored at once.
			currentValue = defaultValue instanceof Integer ? (Integer) defaultValue : 0;
			persistInt(currentValue);
		}
	}

	/** Shows the suffix, such as " km/h", after the value. */
	public void setSummarySuffix(String suffix) {
		summarySuffix = suffix;
		notifyChanged();
	}

	/** Reloads the persisted value and rebinds. */
	public final void refresh() {
		onSetInitialValue(true, null);
		notifyChanged();
	}
}
