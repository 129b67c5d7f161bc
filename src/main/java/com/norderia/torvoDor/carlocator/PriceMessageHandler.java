/*
 * Applies PriceFetcher results on the thread that created the fetcher: a server credit string, the
 * price, and a completion signal that clears PriceFetcher.active and drops the fetcher's context.
 */
package com.norderia.torvoDor.carlocator;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Handle credit and price data from PriceFetcher
 */

final class PriceMessageHandler extends Handler {
    final PriceFetcher fetcher;

    PriceMessageHandler(PriceFetcher fetcher) {
        super();
        this.fetcher = fetcher;
    }

        @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 56765:
                String clc = (String) msg.obj;
                if (!TextUtils.isEmpty(clc)) try {
                    int clcOldValue = PriceFetcher.getStoredCount(fetcher.context);
                    int clcValue = PriceFetcher.parseStoredCount(fetcher.keyPrefix, clc);
                    // The server value replaces the stored one only if it is lower or at least 5
                    // higher. With a stored count of 10, a server count of 12 is ignored, while 15
                    // or 8 is stored.
                    if (clcValue < clcOldValue || clcValue - clcOldValue >= 5)
                        PreferenceManager.getDefaultSharedPreferences(fetcher.context)
                            .edit().putString("clc", clc).commit();
                } catch (Exception ex) { }
                break;
            case 56766:
                float price = (Float) msg.obj;
                // A price of zero or below is not stored.
                if (price > 0)
                    PreferenceManager.getDefaultSharedPreferences(fetcher.context)
                        .edit().putFloat("price", price).commit();
                break;
            case 56767:
                PriceFetcher.active = false;
                // context is not used anymore
                fetcher.context = null;
                break;
        }
    }
}
