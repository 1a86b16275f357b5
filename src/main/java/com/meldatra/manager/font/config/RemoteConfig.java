/*
 * Reads configuration strings by key. The single-argument lookup returns null for every key, so
 * both typed lookups that build on it fall back to their default values.
 */
package com.meldatra.manager.font.config;

import android.content.Context;
import android.text.TextUtils;

/**
 * 配置读取器
 */
public class RemoteConfig {
    public static String getString (Context ctx, String key) {
        return null;
    }

    /**
     * An empty or missing value gives defaultValue.
     */
    public static String getString (Context ctx, String key, String defaultValue) {
        String v = getString(ctx, key);
        return TextUtils.isEmpty(v) ? defaultValue : v;
    }

    public static boolean getBoolean (Context ctx, String key, boolean defaultValue) {
        boolean result = defaultValue;
        String v = getString(ctx, key);
        if (!TextUtils.isEmpty(v)) {
            // Any non-empty value other than exactly "true" gives false, because the comparison is
            // case-sensitive; for example "TRUE" or "1" both give false.
            result = "true".equals(v);
        }
        return result;
    }
}
