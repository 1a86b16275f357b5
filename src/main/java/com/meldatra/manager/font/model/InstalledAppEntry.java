/*
 * Wraps an installed application's info as a list entry. loadAppInfo fills in the display name,
 * the APK size and the last update time from the package manager and the APK file, and uses 0 for
 * any value it cannot read.
 */
package com.meldatra.manager.font.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;

public class InstalledAppEntry extends FontEntry {

    private static final String TAG = InstalledAppEntry.class.getSimpleName();
    public ApplicationInfo appInfo;
    public boolean checked;
    public long lastUpdateTime;

    public InstalledAppEntry(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public boolean loadAppInfo(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        CharSequence label = appInfo.loadLabel(pm);
        // Falls back to the package name when the application has no label.
        name = label != null ? label.toString() : appInfo.packageName;
        try {
            // Size is the length of the APK at sourceDir, which is 0 when the file is missing.
            size = new File(appInfo.sourceDir).length();
        } catch (Exception e) {
            size = 0;
        }
        // On SDK 9 and above, lastUpdateTime is read from PackageInfo through reflection; below
        // that, the APK file's modification time is used.
        if (Build.VERSION.SDK_INT >= 9) {
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(appInfo.packageName, 0);
                Field field = PackageInfo.class.getDeclaredField("lastUpdateTime");
                lastUpdateTime = field.getLong(pInfo);
            } catch (Exception e) {
                lastUpdateTime = 0;
            }
        } else {
            try {
                lastUpdateTime = new File(appInfo.sourceDir).lastModified();
            } catch (Exception e) {
                lastUpdateTime = 0;
            }
        }
        // Returns true in every case; failures only leave 0 in the affected fields.
        return true;
    }
}
