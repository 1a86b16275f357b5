package com.meldatra.manager.font.util;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded in-memory cache of drawables by url; the least recently used goes first.
 */
public class DrawableCache {

    private static final int MAX_ENTRIES = 64;

    private final LinkedHashMap<String, Drawable> map = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized Drawable get(String key) {
        return map.get(key);
    }

    public synchronized void put(String key, Drawable drawable) {
        map.put(key, drawable);
    }
}
