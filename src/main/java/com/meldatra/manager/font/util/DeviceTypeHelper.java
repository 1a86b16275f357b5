package com.meldatra.manager.font.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.meldatra.manager.font.prefs.AppPrefs;

/**
 * The install mode (1 root replace, 2 Samsung font apk, 3 MIUI theme, 4 Huawei theme) and the
 * system screens that go with it.
 */
public class DeviceTypeHelper {

    /** The mode chosen in Settings ("font_install_mode"), else the one the maker suggests. */
    public static int getInstallMode(Context context) {
        int mode = AppPrefs.getInt(context, "font_install_mode", 0);
        if (mode != 0) {
            return mode;
        }
        if (AppUtils.isManufacturer("samsung")) {
            return 2;
        } else if (AppUtils.isManufacturer("xiaomi")) {
            return 3;
        } else if (AppUtils.isManufacturer("huawei")) {
            return 4;
        }
        return 1;
    }

    /** The installed package's debuggable flag. */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The system's font settings (part of the display settings). */
    public static void openFontStyleSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no settings screen
        }
    }

    /** The theme manager of the current mode: MIUI's for 3, Huawei's for 4; nothing if absent. */
    public static void openThemeManager(Context context) {
        int mode = getInstallMode(context);
        String pkg;
        if (mode == 3) {
            pkg = "com.android.thememanager";
        } else if (mode == 4) {
            pkg = "com.huawei.android.thememanager";
        } else {
            return;
        }
        AppUtils.launchApp(context, pkg);
    }
}
