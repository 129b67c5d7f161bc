/*
 * Preference that holds a folder path and shows it as its summary. openFileDialog starts
 * FileDialog at the stored path. The calling activity must pass the result on to
 * onFileDialogResult, which persists a confirmed choice.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lamerman.FileDialog;

public class FolderSelectorPreference extends Preference {

	private static String defaultPath = "/";
	private String currentPath = defaultPath;
	
	public FolderSelectorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderSelectorPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		String path = ta.getString(index);
		
		// With no default in XML, the root path "/" is used.
		if (path == null) {
			path = defaultPath;
		}
		
		return path;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			currentPath = getPersistedString(currentPath);
			setSummary(currentPath);
		} else {
			String path = defaultPath;
			try {
				// A default that isn't a String falls back to "/".
				path = (String)defaultValue;
			} catch (Exception e) {
				path = defaultPath;
			}
			setPath(path);
		}
	}

	public final void openFileDialog(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, FileDialog.class);
		// Starts from the value stored under this key, falling back to currentPath.
		intent.putExtra("START_PATH", 
				getPreferenceManager().getSharedPreferences().getString(getKey(), currentPath));
		intent.putExtra("CAN_SELECT_DIR", true);
		
		activity.startActivityForResult(intent, requestCode);
	}
	
	public final void onFileDialogResult(int resultCode, Intent data) {
		// Any other result code, such as a cancel, leaves the path unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("RESULT_PATH");
			setPath(path);
		}
	}
	
	private void setPath(String path) {
		// Persists, stores and shows the path together, so the field and the summary stay in step.
		persistString(path);
		currentPath = path;
		setSummary(currentPath);
	}
}
