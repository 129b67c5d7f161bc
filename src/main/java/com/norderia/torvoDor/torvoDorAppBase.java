/*
 * Application startup: it raises the main thread to maximum priority and loads the native library,
 * retrying once after 100 ms if the first load fails. A second failure propagates. It then reports
 * a Flurry page view before calling super.onCreate.
 */
package com.norderia.torvoDor;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public abstract class torvoDorAppBase extends Application {
    @Override
    public void onCreate() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        try {
        	System.loadLibrary("norderia-torvodor-jni");
        } catch (java.lang.UnsatisfiedLinkError e) {
        	try { Thread.sleep(100); } catch (Exception e2) { }
        	System.loadLibrary("norderia-torvodor-jni");
        }
        
        FlurryAgent.onPageView();
        
		super.onCreate();
    }
}
