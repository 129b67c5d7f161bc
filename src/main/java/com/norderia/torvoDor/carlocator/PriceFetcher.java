/*
 * Background thread that waits briefly, asks the server for the user's credit count and the price,
 * and posts each result to a PriceMessageHandler, followed by a completion message. Credits are
 * kept in preferences under "clc" as "count-hash", where the hash is MD5 hex of user id plus
 * count. The static helpers read, verify, write and decrement that value. The handler is created
 * in the constructor, so it binds to the creating thread's Looper and the results are applied
 * there, not on the fetch thread.
 */
package com.norderia.torvoDor.carlocator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.service.ServerConnection;

import java.security.MessageDigest;

/**
 * Get credit count and price from server
 */

public final class PriceFetcher extends Thread {
    private final ServerConnection priceService;
    /**
     * clcValue is the stored credit string sent to the server; keySuffix is the app version.
     */
    private final String clcValue, keySuffix;
    final String keyPrefix;
    private Handler handler;
    /**
     * Shared by all instances: set to true on construction and cleared by the handler after the
     * last message.
     */
    public static boolean active;

    public PriceFetcher(Context context, boolean clcUrlSafe) {
        handler = new PriceMessageHandler(this);
        priceService = new ServerConnection(context);
        this.context = context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        keyPrefix = DetectorService.getUserId(context, pref);
        keySuffix = DetectorService.getAppVersion(context);
        String clc = pref.getString("clc", "");
        // When clcUrlSafe is set, the '-' separator is replaced by '+', so "12-hash" is sent as
        // "12+hash".
        clcValue = clcUrlSafe ? clc.replace('-', '+') : clc;
        active = true;
    }

    /**
     * Read by the handler, which sets it to null once the fetch is finished.
     */
    Context context;

    @Override
    public final void run() {
        try {
            // An interruption is ignored and the fetch goes ahead.
            Thread.sleep(500);
        } catch (Exception ex) {
        }
        // The codes 56765, 56766 and 56767 must match PriceMessageHandler. Sending in this order
        // makes the completion message arrive last, and the price is boxed as a Float because the
        // handler casts to Float.
        handler.sendMessage(handler.obtainMessage(56765, priceService.fetchCredits(
                keyPrefix, keySuffix, clcValue)));
        handler.sendMessage(handler.obtainMessage(56766, new Float(priceService.fetchPrice())));
        handler.sendEmptyMessage(56767);
    }

    /**
     * Returns 0 when "clc" is absent or fails verification.
     */
    public static int getStoredCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String id = DetectorService.getUserId(context, pref);
        String clcValue = pref.getString("clc", null);
        return clcValue == null ? 0 : parseStoredCount(id, clcValue);
    }

    // Returns the count from a "count-md5" value, or 0 if the hash does not match
    static int parseStoredCount(String id, String clcValue) {
        int clc = 0;
        // Any value that does not split into exactly two parts yields 0; for example, "-3-hash"
        // splits into three parts.
        String[] parts = clcValue.split("-");
        if (parts.length == 2) {
            try {
                String secret = id + parts[0];
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.reset();
                md5.update(secret.getBytes());
                byte[] digest = md5.digest();
                StringBuilder md5Str = new StringBuilder();
                for (int i = 0; i < digest.length; i++)
                    md5Str.append(Integer.toHexString(digest[i] & 0xff));

                if (parts[1].equals(md5Str.toString()))
                    clc = Integer.parseInt(parts[0]);
            } catch (Exception ex) {
            }
        }
        return clc;
    }

    /**
     * Runs only when the verified count is above 0. It stores the count minus one with a new hash,
     * then starts a fetcher that sends the new value; for example, 3 is stored as "2-hash" and
     * sent as "2+hash".
     */
    public static void decrementStoredCount(Context context) {
        int clc = PriceFetcher.getStoredCount(context);
        if (clc > 0) {
            clc--;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String id = DetectorService.getUserId(context, pref);
            PriceFetcher.storeCount(pref, id, clc);
            (new PriceFetcher(context, true)).start();
        }
    }

    public static void storeCount(SharedPreferences pref, String id, int clc) {
        try {
            String secret = id + Integer.toString(clc);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(secret.getBytes());
            byte[] digest = md5.digest();
            StringBuilder md5Str = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
                md5Str.append(Integer.toHexString(digest[i] & 0xff));

            // commit writes synchronously before this method returns.
            pref.edit().putString("clc", Integer.toString(clc) + "-" + md5Str.toString()).commit();
        } catch (Exception ex) {
        }
    }
}
