/*
 * A single shared instance holds the start time for each page name, so onPageStart and onPageEnd
 * must be called in pairs with the same name. The end call removes the entry and logs the gap
 * between the two calls.
 */
package com.meldatra.manager.font.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.meldatra.manager.font.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs each page shown and the time spent on it, while config.AppConfig.enabled is true.
 */
public class PageTracker {

    private static final String TAG = "PageTracker";

    private static PageTracker instance;

    /**
     * Keyed by page name; a second start for the same page replaces the earlier time.
     */
    private final Map<String, Long> startTimes = new HashMap<String, Long>();

    private PageTracker() {
    }

    public static synchronized PageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new PageTracker();
        }
        return instance;
    }

    public synchronized void onPageStart(String page) {
        if (!AppConfig.enabled) {
            return;
        }
        // elapsedRealtime is monotonic, so changes to the wall clock don't distort the duration.
        startTimes.put(page, SystemClock.elapsedRealtime());
        Log.d(TAG, "start " + page);
    }

    public synchronized void onPageEnd(String page) {
        if (!AppConfig.enabled) {
            return;
        }
        // remove rather than get, so a second end for the same page logs without a duration.
        Long start = startTimes.remove(page);
        if (start != null) {
            Log.d(TAG, "end " + page + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
        } else {
            Log.d(TAG, "end " + page);
        }
    }
}
