/*
 * Checks on a background thread whether detection may continue and tells the UI through the given
 * Handler. run first applies the permission data cached in PermissionData.dat, then asks the
 * server for fresh data, caches it and applies it. If the server returns nothing, it reports
 * permission as unavailable or schedules a retry, depending on the cached data's age. The static
 * running flag is true from construction until run finishes. Expiry and update reminders are
 * rate-limited by timestamps kept in small files in the app's private data directory.
 */
package com.norderia.torvoDor.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.data.PermissionData;
import com.norderia.torvoDor.data.Statistics;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.service.ServerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PermissionChecker extends Thread
{
  private final Context 		context;
  private final Handler 		handler;
  private final ServerConnection	dataHelper;
  
  /**
   * Delay before the UI is asked to retry after a failed request while cached data is still fresh.
   */
  private static int retryIntervalMs = 180000; // 3 min.

  public static boolean			running;
  
  public PermissionChecker(Context context, Handler handler)
  {
	dataHelper = new ServerConnection(context);
    this.context = context;
    this.handler = handler;
    
    PermissionChecker.running = true;
  }

  @Override
  public final void run()
  {
	try
	{
	  // Waits one second before the first check.
	  Thread.sleep(1000);
	} catch (Exception e) { }
	
	// Defaults to true so a missing cache file still lets the server be queried.
	boolean storedDataOk = true;
	PermissionData pd = loadData();
	if (pd != null)
		storedDataOk = handleData(pd);
	
	// Cached data that handleData rejects ends the run without contacting the server.
	if (storedDataOk == false)
	{
		PermissionChecker.running = false;
		return;
	}
	
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    Statistics current = Statistics.getCurrent();

    PermissionData result = null;
    if (prefs != null && current != null)
    {
      // The last argument passes the user's "dont_send_stats" preference, false when unset.
      result = dataHelper.requestPermissionData(
	      current.userId, 
	      current.accountName, 
	      current.appVersion, 
	      prefs.getBoolean("dont_send_stats", false));
      if (result != null)
    	  saveData(result);
    }

    if (result == null)
    {
      // With no fresh data, permissionUnavailable is sent if the cache is missing or older than
      // seven days, otherwise a retry is posted after retryIntervalMs; either only while
      // DetectorService is running.
      if (pd == null || pd.timestamp < (System.currentTimeMillis() - DebugLog.daysToMillis(7)))
      {
      // no fresh permission data and the stored data is missing or older than a week
        if (DetectorService.serviceRunning)
        	handler.sendMessage(handler.obtainMessage(ViewIds.permissionUnavailable));
      }
      else if (DetectorService.serviceRunning)
      {
    	handler.sendMessageDelayed(handler.obtainMessage(ViewIds.permissionRetry), retryIntervalMs);
      }
    }
    else
    {
      handleData(result);
    }
    
    PermissionChecker.running = false;
  }
  
  private boolean saveData(PermissionData pd)
  {
	boolean result = false;
	try
	{
	  File dir = context.getDir("data", Context.MODE_PRIVATE);
	  File statsData=new File(dir, "PermissionData.dat");
	  statsData.createNewFile();
		
	  // The XML form passes through ServerConnection.xorWithKey before being written; loadData
	  // applies the same call after reading, so both sides must keep using it.
	  byte[] buffer = pd.buildXml().getBytes();
	  ServerConnection.xorWithKey(buffer);
	  
	  FileOutputStream outputStream = new FileOutputStream (statsData); 
	  outputStream.write(buffer);
	  outputStream.close();
	  result = true;
	}catch (Exception e)
	{}
	return result;
  }
  
  private PermissionData loadData()
  {
	PermissionData result = null;
    try
    {
	  File dir = context.getDir("data", Context.MODE_PRIVATE);
	  File statsData=new File(dir, "PermissionData.dat");
	  if (statsData.exists())
	  {
		// Reads the whole file into a buffer sized from its length; count is passed on so only the
		// bytes actually read are parsed.
		byte[] result2 = new byte[(int) statsData.length()]; 
		FileInputStream fis = new FileInputStream(statsData);  
		int count = fis.read(result2);
		fis.close();
		
		ServerConnection.xorWithKey(result2);

		// Prepare runs before Statistics.getCurrent is read; its userId and appVersion go to the
		// parser.
		DetectorService.Prepare();
		Statistics s = Statistics.getCurrent();
		
        result = PermissionData.fromResponseBytes(result2, count, s.userId, s.appVersion);
	  }
    }catch (Exception e)
    { }
    
    // Any error, including a parse failure, yields null, which run treats as no cache.
    return result;
  }
  
  /**
   * Returns true only when a license exists, the service is running, permission is granted and not
   * expired; sending an expiry reminder returns true early and skips the update check.
   */
  private boolean handleData(PermissionData data)
  {
    boolean result = false;
    // noLicense turns detections off and records error code -2 instead of messaging the UI.
    if (data.noLicense)
    {
      DetectorService.ignoreDetections = true;
      DetectorService.lastErrorCode = -2;
    } 
    else
    {    
    if (DetectorService.serviceRunning)
    {
      if (!data.granted)
      {
        // permission not granted
        handler.sendMessage(handler.obtainMessage(ViewIds.permissionDenied));
      }
      else {
        // All ok - check for expiration and update request
        if (data.expirationDate > 0)
        {
          // An expirationDate of 0 or less means no expiry check.
          long currentTime = System.currentTimeMillis();
          if (data.expirationDate < currentTime)
          {
            // license expired
            handler.sendMessage(handler.obtainMessage(ViewIds.permissionDenied));
            return false;
          }
          long timeLeft = data.expirationDate - currentTime;
          if (timeLeft < DebugLog.daysToMillis(7))
          {
            long notifyTime = loadTimestamp("NotificationTime.dat");
            // In the last week, reminders go out at most every 4 days with 3 to 7 days left and at
            // most daily under 3 days; e.g. 2 days left and a last notice 30 hours ago sends a new
            // one. A missing file reads as 0, so the first reminder in the window is sent.
            if ((timeLeft >= DebugLog.daysToMillis(3) && (currentTime - notifyTime > DebugLog.daysToMillis(4))) ||
                (timeLeft < DebugLog.daysToMillis(3) && (currentTime - notifyTime > DebugLog.daysToMillis(1))))
            {
              // notify about the coming expiration, with the days left as arg1
            	handler.sendMessage(handler.obtainMessage(ViewIds.licenseExpiring, DebugLog.millisToDays(timeLeft), 0));
              saveTimestamp("NotificationTime.dat", currentTime);
              return true;
            }
          }
        }
        
        if (data.updateInterval > 0)
        {
          long currentTime = System.currentTimeMillis();
          long logTime = loadTimestamp("UpdateRequestTime.dat");
          
          // updateInterval counts days; e.g. 14 asks again once more than 14 days have passed
          // since the last request.
          if (currentTime - logTime > DebugLog.daysToMillis(data.updateInterval))
          {
        	// ask for an update
            handler.sendMessage(handler.obtainMessage(ViewIds.updateRequest));
            saveTimestamp("UpdateRequestTime.dat", currentTime);
          }
        }
        result = true;
      }
    }
    }
    return result;
  }
  
  /**
   * Writes the long through ObjectOutputStream so loadTimestamp can read it back with
   * ObjectInputStream; returns false on any error.
   */
  private boolean saveTimestamp(String filename, long ts)
  {
	  boolean result = false;
	  try
	  {
		File dir = context.getDir("data", Context.MODE_PRIVATE);
		File statsData=new File(dir, filename);
		statsData.createNewFile();
		
		ObjectOutputStream	outStream = new ObjectOutputStream(new FileOutputStream (statsData));
			
		outStream.writeLong(ts);
		outStream.close();
		result = true;
	  } catch (Exception e)
	  { }
	  return result;
  }
  
  /**
   * Returns 0 when the file is missing or unreadable, so every elapsed-time check in handleData
   * then passes.
   */
  private long loadTimestamp(String filename)
  {
	  long result = 0;
	  try
	  { 
	    File dir = context.getDir("data", Context.MODE_PRIVATE);
		File statsData=new File(dir, filename);
		if (statsData.exists())
		{
		  ObjectInputStream	inStream = new ObjectInputStream(new FileInputStream (statsData));
			
		  result = inStream.readLong();
		  inStream.close();
		}
	  } catch (Exception e)
	  { }
	  return result;
  }
}
