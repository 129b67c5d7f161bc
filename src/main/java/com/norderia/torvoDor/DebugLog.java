/*
 * Holds process-wide static state: the screen size that torvoDor.initDisplaySize fills, layout
 * reference sizes, coordinate and day/millisecond conversions, and an optional file logger.
 * initLogger opens a log only when the "verbose_log_mode" preference is on and external storage is
 * mounted. log and saveImage do nothing while no log is open. closeLogger clears the writer so a
 * later initLogger can open a new file. Image file names share the log's start timestamp and carry
 * the milliseconds elapsed since the log was opened.
 */
package com.norderia.torvoDor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.Toast;

import com.norderia.torvoDor.service.DetectorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

public final class DebugLog {

	/**
	 * Equals 950,000 bytes.
	 */
	public static int maxFileBytes = 950 * 1000;
	
	/**
	 * These stay zero until torvoDor.initDisplaySize fills them. After that, width is always the
	 * longer side.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * Set by initLogger from the "verbose_log_mode" preference, and only while no log is open; it
	 * stays false until then.
	 */
	public static boolean verboseLogging;

	public static int designWidth = 800, designHeightLarge = 480;
	/**
	 * These are the divisors in scaleX and scaleY, so coordinates given for a 640x480 layout map
	 * onto the actual screen.
	 */
	public static int referenceWidth = 640, referenceHeight = 480;
	public static int smallWidth = 320, smallHeight = 240;
	
	public static final int driveHourMilestones[] = {2,5,10,20,50};
	
	public static float horizontalFovDegrees = 54.4f, verticalFovDegrees = 37.8f;
	
	/**
	 * Subtracted from screenWidth in scaleX, so horizontal coordinates scale to the width that
	 * remains.
	 */
	public static int leftPanelWidth = 0;
	
	// Class names of the settings screen and of the trip summary, which other screens start by name.
	public static String settingsClassName = com.norderia.torvoDor.ui.SettingsActivity.class.getName();
	public static String summaryClassName = com.norderia.torvoDor.ui.SummaryActivity.class.getName();
	
	/**
	 * Puts one random digit after each character of the user id and then appends the device model,
	 * so "ab" could give "?a=a3b7&m=" followed by the model. The generator is seeded from
	 * nanoTime, so repeated calls give different digits. nextInt() % 10 lies in -9..9 and Math.abs
	 * maps it to 0..9; for example -23 % 10 = -3 gives 3.
	 */
	public static String buildQuery(Context context) {
		String imei = DetectorService.getUserId(context, PreferenceManager.getDefaultSharedPreferences(context));
		String ret = "?a=";
		Random rand = new Random(System.nanoTime());
		for (int i=0; i<imei.length(); i++) {
			ret += imei.charAt(i);
			ret += Integer.toString(Math.abs(rand.nextInt() % 10));
		}
		ret += "&m=";
		ret += Build.MODEL;
		return ret;
	}

	public static int scaleX(int x) {
		// Multiplies before dividing to keep integer precision. With screenWidth 800 and
		// leftPanelWidth 0, x = 320 gives 320 * 800 / 640 = 400.
		return x * (screenWidth - leftPanelWidth) / referenceWidth;
	}

	/**
	 * Returns 0 while screenHeight is still 0. With screenHeight 720, y = 240 gives 240 * 720 /
	 * 480 = 360.
	 */
	public static int scaleY(int y) {
		return y * screenHeight / referenceHeight;
	}

	/**
	 * Uses 86,400,000 ms per day as a long literal, so the product is computed in long and large
	 * day counts do not overflow int.
	 */
	public static long daysToMillis(long days) {
		return 86400000l * days;
	}
	
	/**
	 * Integer division truncates toward zero, so 1.5 days of milliseconds gives 1.
	 */
	public static int millisToDays(long millis) {
		return (int)(millis / 86400000l);
	}
	
	/**
	 * Matches exactly and case-sensitively against a fixed list of ids. A null argument throws
	 * NullPointerException, because equals is called on it.
	 */
	public static boolean isKnownDevice(String imei) {
		return imei.equals("356440042333508") || imei.equals("355310043261936") || imei.equals("352961041128627") || imei.equals("355031040620896") ||
			   imei.equals("357116040051032") || imei.equals("354957030825635") || imei.equals("356516040253671") || imei.equals("357841031021377") ||
			   imei.equals("355031041071420") || imei.equals("358490046273588") || imei.equals("49dbae7beee7ffd0-45186485141282") ||
			   imei.equals("359605045960633") || imei.equals("359605045960603") || imei.equals("141061031015632") ||
			   imei.equals("004402520014899") || imei.equals("355696057482875") || imei.equals("358239051420679") ||
			   imei.equals("358588055253076") || imei.equals("861213027705406") || imei.equals("cf14f29affd0fc0e-176915827169") ||
			   imei.equals("358239050641721") || imei.equals("c619c715ca9c5fe9-454696524691") || imei.equals("353502064926627") ||
			   imei.equals("354886063968865");
	}
	
	/**
	 * Non-null exactly while a log file is open; log and saveImage use it as their on/off switch.
	 */
	private static PrintWriter logWriter;
	/**
	 * A String.format pattern with a single %d, which saveImage fills with the elapsed
	 * milliseconds. initLogger replaces it with one that carries the log's start timestamp.
	 */
	private static String imageFileFormat = "image%d.dat";
	/**
	 * Taken from nanoTime rather than wall-clock time, so the elapsed values in log lines and
	 * image names are not affected by clock changes.
	 */
	private static long logStartMillis;
	
	/**
	 * Acts only when no log is open, so repeated calls while logging do nothing and do not reread
	 * the preference. The method is not synchronized.
	 */
	public static void initLogger(Context context) {
		if (logWriter == null) {
			verboseLogging = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("verbose_log_mode", false);
			if (verboseLogging) {
				try {
					String state = Environment.getExternalStorageState();
	
	    		    // When storage is not mounted it only shows a toast; logWriter stays null, so
	    		    // logging stays off.
	    		    if (!state.equals(Environment.MEDIA_MOUNTED)) {
	    		    	Toast.makeText(context, "torvoDor Logger\nSD card not mounted", Toast.LENGTH_LONG).show();
	    		    } else {
		    		    File externalDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/files");
	        			// Continues if the folder already exists or mkdirs creates it.
	        			if (externalDir.exists() || externalDir.mkdirs()) {
	        				Time time = new Time();
							time.set(System.currentTimeMillis());
							// Takes the first 15 characters of Time.toString, the date-and-time
							// part, so each second of start time gets its own log file.
							String fileName = "log-" + (time.toString().substring(0, 15)) + ".txt";
							imageFileFormat = "image-" + (time.toString().substring(0, 15)) + "-%d.dat";
							File file = new File(externalDir, fileName);
							if (!file.exists())
								file.createNewFile();
							// Opened in append mode, so a second start within the same second adds
							// to the same file.
							logWriter = new PrintWriter(new FileWriter(file, true));
							// The elapsed-time origin for writeLine and saveImage.
							logStartMillis = System.nanoTime() / 1000000L;
	    		    	} else {
		    		    	Toast.makeText(context, "torvoDor Logger\nFolder doesn't exist or failed creation", Toast.LENGTH_LONG).show();
	        			}
	    		    }
				} catch(Exception e) {
			    	// Any failure only shows a toast. logWriter stays null when the failure
			    	// happens before it is assigned.
			    	Toast.makeText(context, "torvoDor Logger\n" + e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Shares the class lock with writeLine, so a line is never written to a writer that is being
	 * closed.
	 */
	public static synchronized void closeLogger() {
		if (logWriter != null) {
			logWriter.flush();
			logWriter.close();
			logWriter = null;
		}
	}
	
	/**
	 * The unlocked null check is only a shortcut; writeLine checks again under the lock.
	 */
	public static void log(String message) {
		if (logWriter != null) {
			writeLine(message);
		}
	}
	
	/**
	 * Synchronized so that lines from different threads do not interleave, and with closeLogger,
	 * so a log closed meanwhile is skipped. Flushing every line keeps the file current if the
	 * process dies.
	 */
	synchronized
	private static void writeLine(String message) {
		if (logWriter == null) return;
		Time time = new Time();
		time.set(System.currentTimeMillis());
		// Each line has the form "[timestamp],elapsed ms,message". The cast to int holds for
		// elapsed times up to about 24.8 days (2^31 ms).
		logWriter.println(String.format("[%s],%d,%s",
				time.toString().substring(0, 15),
				(int)((System.nanoTime() / 1000000L) - logStartMillis),
				message
		));
		logWriter.flush();
	}
	
	/**
	 * Writes the raw bytes to a new file only while a log is open, and drops every exception. Two
	 * saves in the same millisecond get the same name, and the second replaces the first.
	 */
	public static void saveImage(byte[] data) {
		if (logWriter != null) {
			try {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					File externalDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/files");
					if (externalDir.exists() || externalDir.mkdirs()) {
						int ms = (int)((System.nanoTime() / 1000000L) - logStartMillis);
						File file = new File(externalDir, String.format(imageFileFormat, ms));
						// createNewFile returns false for an existing file, and the
						// FileOutputStream then truncates it.
						file.createNewFile();
						FileOutputStream wr = new FileOutputStream(file);
						try {
							wr.write(data);
							wr.flush();
						} finally {
							wr.close();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
