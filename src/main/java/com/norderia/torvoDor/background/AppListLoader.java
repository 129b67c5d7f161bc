/*
 * Builds the list of launcher apps on the device, publishes it to SettingsActivity's static
 * entries and entryValues, caches it on disk and reports it to Statistics. startLoading sets up
 * the shared statics, and the constructor restores the cached list from AppList.config at once, so
 * settings have data before any scan. run executes once the caller starts the thread: it queries
 * the package manager, rebuilds both arrays sorted by label, saves them, then sends cached data
 * through ServerConnection. The context is released at the end of run, so saveList and loadList
 * must run before that.
 */
package com.norderia.torvoDor.background;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.service.ServerConnection;
import com.norderia.torvoDor.ui.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AppListLoader extends Thread 
{
	private Context		  				 context;
	private static AppListLoader instance = null;
	private static ServerConnection dataHelper;
	
	private static String launcherLabel = "";
	
	public static AppListLoader startLoading(Context context) 
	{
		// The app's own label, read here so run can skip this app's launcher entry.
		launcherLabel  = context.getString(StringIds.appName);
		dataHelper = new ServerConnection(context);
		instance = new AppListLoader(context);
		return instance;
	}

	private AppListLoader(Context context) 
	{
		this.context = context;
		// Restores the previous list synchronously; on any failure the SettingsActivity arrays
		// keep their current values.
		loadList();
	}

	public final void run()
	{		
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		
		String listString = "";
		// Keyed by label, so when two launcher activities share a label only the last one seen is
		// kept.
		Map<String, String> appDataStrings = new HashMap<String, String>(apps.size());
		
		for (ResolveInfo app : apps)
		{
			String label = app.activityInfo.loadLabel(pm).toString();

			if (label.equals(launcherLabel)) continue;
			
			if (!listString.equals(""))
				listString += ",";
			// Builds a comma-separated list of label|package pairs, e.g. "Clock|pkg.a,Mail|pkg.b".
			listString += label + "|" + app.activityInfo.packageName;
			
			// Each entry value is label|package|activity class name.
			String appDataString = label + "|" + app.activityInfo.packageName + "|" + app.activityInfo.name;
			appDataStrings.put(label, appDataString);
			
			// Exact label matches pick the default apps for the settings screen; a later match
			// with the same label overwrites an earlier one.
			if (label.equals("Navigation")) 	SettingsActivity.navigationApp = appDataString; else
			if (label.equals("Maps")) 			SettingsActivity.mapsApp = appDataString; else
			if (label.equals("Music")) 			SettingsActivity.musicApp = appDataString; else
			if (label.equals("Gallery")) 		SettingsActivity.galleryApp = appDataString;
		}
		
		// TreeSet sorts labels in natural String order, so entries and entryValues come out
		// alphabetical and index-aligned.
		Set<String> appNameSet = new TreeSet<String>(appDataStrings.keySet());
		CharSequence[] entries = new CharSequence[appNameSet.size()];
		CharSequence[] entryValues = new CharSequence[appNameSet.size()];
		int i = 0;
		for (String applicationName : appNameSet)
		{
			entries[i] = applicationName;
			entryValues[i] = appDataStrings.get(applicationName);
			i++;
		}
		
		SettingsActivity.entries = entries;
		SettingsActivity.entryValues = entryValues;
		// Must run before context is cleared below, because saveList needs it.
		saveList();
		Statistics.setApps(listString);
	    dataHelper.sendCachedData();
		context = null;
	}
	
	/**
	 * Writes entries then entryValues; loadList reads them back in that order. Returns false on
	 * any exception.
	 */
	private boolean saveList()
	{
		boolean result = false;
		try
		{
			File dir = context.getDir("data", Context.MODE_PRIVATE);
			File statsData=new File(dir, "AppList.config");
			statsData.createNewFile();
		
			ObjectOutputStream	outStream = new ObjectOutputStream(new FileOutputStream (statsData));
			
			try {
				outStream.writeObject(SettingsActivity.entries);
				outStream.writeObject(SettingsActivity.entryValues);
			} finally {
				outStream.close();
			}
			result = true;
		} catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * Returns true only if the file existed and both arrays were read; a missing file or any read
	 * or cast error returns false.
	 */
	private boolean loadList()
	{
		boolean result = false;
		try 
		{				
			File dir = context.getDir("data", Context.MODE_PRIVATE);
			File statsData=new File(dir, "AppList.config");
			if (!statsData.exists())
			{
				result = false;
			}
			else
			{
				ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream (statsData));
				try {
					SettingsActivity.entries = (CharSequence[])inputStream.readObject();
					SettingsActivity.entryValues = (CharSequence[])inputStream.readObject();
				} finally {
					inputStream.close();
				}
				result = true;
			}
		} catch (Exception e) { }
		
		return result;
	}
}
