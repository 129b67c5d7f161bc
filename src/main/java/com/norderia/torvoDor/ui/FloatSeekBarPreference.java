/*
 * Preference that edits a float through a seek bar whose steps are tenths. XML attributes give
 * max, min, interval and default in tenths (max 100 means 10.0). readAttributes turns them into
 * floats and sizes the seek bar to (max - min) * 10 steps. The one seek bar is moved into each
 * freshly bound row. Every progress change is mapped back to a clamped, interval-snapped value,
 * offered to the change listener, shown and persisted.
 */
package com.norderia.torvoDor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.ViewIds;

public class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private final String logTag = getClass().getName();

	private SeekBar seekBar;
	private TextView valueText;
	
	private float maxValue = 10f;
	private float minValue = 0f;
	private float interval = 0.1f;
	
	/**
	 * Holds the value in real units, not tenths; it stays 0 until onSetInitialValue runs.
	 */
	private float currentValue;
	
	private String unitsLeft = "";
	private String unitsRight = "";
	
	public FloatSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	public FloatSeekBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		final String androidns = "http://schemas.android.com/apk/res/android";
		final String ionroadns = "http://torvodor.com";
		
		// The integer attributes are cast before dividing, so max 15 yields 1.5 rather than 1.
		maxValue = (float)attrs.getAttributeIntValue(androidns, "max", 100) / 10;
		minValue = (float)attrs.getAttributeIntValue(ionroadns, "min", 0) / 10;
		unitsLeft = getAttributeOrDefault(attrs, ionroadns, "unitsLeft", "");
		// unitsRight falls back to the plain units attribute, then to an empty string.
		unitsRight = getAttributeOrDefault(attrs, ionroadns, "unitsRight", getAttributeOrDefault(attrs, ionroadns, "units", ""));
		
		// A non-numeric interval is logged and leaves the 0.1 default in place.
		try {
            String intervalValue = attrs.getAttributeValue(ionroadns, "interval");
            if (intervalValue != null)
                interval = Integer.parseInt(intervalValue) / (float)10;
        } catch (Exception e) {
            Log.e(logTag, "Invalid interval value", e);
        }
		
		// Passing attrs lets the seek bar pick up the same XML attributes. setMax then overrides
		// its range, e.g. min 2.0 and max 10.0 give 80 steps.
		seekBar = new SeekBar(context, attrs);
		seekBar.setMax((int)((maxValue - minValue) * 10));
		seekBar.setOnSeekBarChangeListener(this);		
	}
	
	private static String getAttributeOrDefault(AttributeSet attrs, String namespace, String name, String defaultValue) {
		String val = attrs.getAttributeValue(namespace, name);
		if (val == null) {
			val = defaultValue;
		}
		return val;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		try {
			LayoutInflater mInflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout)mInflater.inflate(
					LayoutIds.float_seek_bar_preference, parent, false);
		}
		catch(Exception e) {
			Log.e(logTag, "Error creating seek bar preference", e);
		}
		
		// Returns null if inflation failed.
		return layout;
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		try {
			// move our seekbar to the new view we've been given
			ViewParent oldContainer = seekBar.getParent();
			ViewGroup newContainer = (ViewGroup)view.findViewById(ViewIds.seekBarContainer);

			// Rebinding can hand over a new row while the seek bar still sits in an old one. A
			// view may have only one parent, so it is detached before being added here.
			if(oldContainer != newContainer) {
				// remove the seekbar from the old view
				if (oldContainer != null) 
				{
					((ViewGroup)oldContainer).removeView(seekBar);
				}
				// remove the existing seekbar (there may not be one) and add ours
				newContainer.removeAllViews();
				newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		catch(Exception ex){
			Log.e(logTag, "Error binding view: " + ex.toString());
		}

		try {
			RelativeLayout layout = (RelativeLayout)view;
			
			valueText = (TextView)layout.findViewById(ViewIds.seekBarValue);
			// show the current value
			valueText.setText(String.format("%.1f", currentValue));
			valueText.setMinimumWidth(30);
			
			// Progress is the offset from min in tenths, e.g. 3.5 with min 2.0 gives 15.
			seekBar.setProgress((int)((currentValue - minValue) * 10));
			
			TextView unitsRightView = (TextView)layout.findViewById(ViewIds.seekBarUnitsRight);
			unitsRightView.setText(unitsRight);
			
			TextView unitsLeftView = (TextView)layout.findViewById(ViewIds.seekBarUnitsLeft);
			unitsLeftView.setText(unitsLeft);
			
		}
		catch(Exception e) {
			Log.e(logTag, "Error updating seek bar preference", e);
		}
	}
	
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Example with min 0 and interval 0.5: progress 13 gives 1.3; 13 % 5 is not 0, so 2.6
		// rounds to 3 and the value becomes 1.5.
		float realValue = newValue / 10f + minValue;
		
		if (realValue > maxValue) {
			realValue = maxValue;
		} else if (realValue < minValue) {
			realValue = minValue;
		} else if ( (interval != 0.1f) && (((realValue*10) % (interval*10)) != 0) ) {
			//This is inaccurate calculation because interval itself needs to be represented
		    //by a float.
		    realValue = Math.round(realValue/interval)*interval;
		}
		
		// If the listener rejects the value, the thumb goes back to the stored value and nothing
		// is persisted.
		if (!callChangeListener(realValue)) {
			seek.setProgress((int)((currentValue - minValue) * 10));
			return;
		}
		
		currentValue = realValue;
		
		valueText.setText(String.format("%.1f", currentValue));
		persistFloat(realValue);
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	
	public void onStopTrackingTouch(SeekBar seek) {
		// Refreshes the bound views once, when a drag ends, rather than on every step.
		notifyChanged();
	}
	
	@Override 
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// A missing default reads as 0.
		float defaultValue = ta.getFloat(index, 0);
		
		return defaultValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(restoreValue) {
			// Uses the persisted value, or the current field when nothing is stored.
			currentValue = getPersistedFloat(currentValue);
		}
		else {
			float dValue = 0f;
			try {
				// The XML default is also in tenths, so 25 becomes 2.5. A default of another type
				// is logged and 0 is stored.
				dValue = (Float)defaultValue / 10;
			}
			catch(Exception ex) {
				Log.e(logTag, "Invalid default value: " + defaultValue.toString());
			}

			persistFloat(dValue);
			currentValue = dValue;	
		}
	}
	
	public final void refresh() {
		// Re-reads the persisted value, e.g. after it was written elsewhere, and rebinds the view.
		onSetInitialValue(true, null);
		notifyChanged();
	}
}
