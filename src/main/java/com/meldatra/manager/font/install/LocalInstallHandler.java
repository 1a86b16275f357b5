/*
 * Installs a font APK stored on the device, then sends the user to the font style settings once
 * the package is present. checkInstalled reads the package name from the APK file and marks the
 * handler installed if the system already has that package. start then either opens the settings
 * directly or registers a package-added receiver and launches the install. The receiver compares
 * each added package with that stored name, so checkInstalled must run before start for a
 * completed install to be noticed. stop unregisters the receiver.
 */
package com.meldatra.manager.font.install;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.font.ins.ads.R;
import com.meldatra.manager.font.model.LocalFontEntry;
import com.meldatra.manager.font.util.AppUtils;
import com.meldatra.manager.font.util.DeviceTypeHelper;

public class LocalInstallHandler extends InstallHandler {
    private Activity activity;
    private Context appContext;
    private LocalFontEntry fontEntry;
    /**
     * Created only on a start that has to install, and then kept until stop unregisters it.
     */
    private PackageAddedReceiver receiver;
    /**
     * Set to true by checkInstalled or by the broadcast, and never reset; start uses it to choose
     * between opening settings and installing.
     */
    private boolean installed = false;
    /**
     * Stays null until checkInstalled finds a readable archive; while it is null, no incoming
     * package name can match.
     */
    private String packageName;

    public LocalInstallHandler(Activity activity, LocalFontEntry fontEntry) {
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        this.fontEntry = fontEntry;
    }

    @Override
    public void stop() {
        // The receiver is null when start never took the install path, and unregistering a
        // receiver that was never registered would throw.
        if (receiver != null) {
            receiver.unregister();
        }
        super.stop();
    }

    @Override
    public void start() {
        super.start();

        if (installed) {
            openFontStyle();
        } else {
            // Guards against registering a second receiver when start is called again before the
            // install finishes.
            if (receiver == null) {
                receiver = new PackageAddedReceiver();
                receiver.register();
            }
            // The receiver is registered before the install is launched, so the broadcast for this
            // install can be caught.
            AppUtils.installApk(appContext, fontEntry.path);
        }
    }

    private void openFontStyle() {
        String message = appContext.getString(R.string.font_local_preview_open_font_style, fontEntry.name);
        AppUtils.showToast(appContext, message);
        DeviceTypeHelper.openFontStyleSettings(appContext);
    }

    @Override
    public void checkInstalled() {
        // Parses the APK file itself rather than asking the system; a null result, such as a
        // missing or unreadable file, leaves packageName and installed unchanged.
        PackageInfo pInfo = appContext.getPackageManager().getPackageArchiveInfo(fontEntry.path, 0);
        if (pInfo != null) {
            packageName = pInfo.packageName;
            PackageInfo pInfo_installed = null;
            try {
                // Throws NameNotFoundException when the package is not installed; that exception
                // is swallowed, so pInfo_installed stays null and installed keeps its value.
                pInfo_installed = appContext.getPackageManager().getPackageInfo(
                        pInfo.packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pInfo_installed != null) {
                installed = true;
            }
        }
    }

    private class PackageAddedReceiver extends BroadcastReceiver {

        /** 注册 */
        public void register() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // Package-added broadcasts carry a "package:" data URI, and without this scheme the
            // filter would match none of them.
            filter.addDataScheme("package");
            appContext.registerReceiver(this, filter);
        }

        /** 取消注册 */
        public void unregister() {
            appContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // For a URI such as "package:com.example.font", the scheme-specific part is the
                // bare package name "com.example.font".
                String pkg = intent.getData().getEncodedSchemeSpecificPart();
                // Installs of other packages are ignored; only the package read from this font's
                // APK triggers the settings screen.
                if (pkg.equals(packageName)) {
                    LocalInstallHandler.this.installed = true;
                    openFontStyle();
                }
            }
        }

    }
}
