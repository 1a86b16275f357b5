package com.meldatra.manager.font.util;

import android.content.Context;

import com.meldatra.manager.font.AppConfig;
import com.meldatra.manager.font.prefs.AppPrefs;

/**
 * Start-up work of the main screen: applies the stored remove-ads choice.
 */
public class AppInitializer {

    /** Ads stay on unless "ads_removed" (the ad manager's key) is 1. */
    public static void init(Context context) {
        AppConfig.adEnabled = AppPrefs.getInt(context, "ads_removed", 0) != 1;
    }
}
