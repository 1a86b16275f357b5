/*
 * Process-wide mutable flags for distribution channel, ad display and debug mode.
 */
package com.meldatra.manager.font;

public class AppConfig {
    public static String channel = "googleplay";

    public static Boolean adEnabled = true;

    public static Boolean debugMode = false;
}
