package com.meldatra.manager.font;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
