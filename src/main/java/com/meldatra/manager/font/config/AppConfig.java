package com.meldatra.manager.font.config;

/**
 * Page-tracking switch: PageTracker logs pages only while this is true.
 */
public class AppConfig {
    /**
     * Static and never stored, so each new process starts with tracking on.
     */
    public static boolean enabled = true;
}
