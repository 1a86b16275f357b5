/*
 * Static get and put helpers for int and string settings in the default SharedPreferences. Each
 * call fetches the preferences again from the Context it is given. The puts use apply(), so the
 * write reaches disk in the background, while later reads in this process already see the new
 * value.
 */
package com.meldatra.manager.font.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class AppPrefs {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int v) {
        prefs(ctx).edit().putInt(key, v).apply();
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String v) {
        prefs(ctx).edit().putString(key, v).apply();
    }
}
