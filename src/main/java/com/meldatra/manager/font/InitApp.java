/*
 * Copies the channel reported by AppUtils and the device's debuggable state into the shared
 * AppConfig flags when the application process starts.
 */
package com.meldatra.manager.font;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;

public class InitApp extends Application {

    private static final String TAG = InitApp.class.getSimpleName();
    private Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 初始化 渠道号
        String channel = AppUtils.getChannel(appContext, "");
        // An empty lookup result keeps the default channel value instead of overwriting it.
        if (!TextUtils.isEmpty(channel)) {
            AppConfig.channel = channel;
        }
        AppConfig.debugMode = DeviceTypeHelper.isDebuggable(appContext);
    }

}
