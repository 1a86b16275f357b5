/*
 * Lists installed applications on a background thread. It reports each one whose package name
 * starts with the fixed prefix below, that passes isUsableFont and that loads its app info. The
 * callback gets onScanStart, onAppFound for each match, and one onScanFinished: 2 when the package
 * list is null, 1 when cancelled, and 0 after the full list.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.meldatra.manager.font.model.InstalledAppEntry;

import java.util.List;

public class InstalledFontScanner extends Thread {
	
	private final static String tag = InstalledFontScanner.class.getSimpleName();
	
	private InstalledFontCallback listener = null;
	
	private final Context context;
	
	public InstalledFontScanner(Context context, InstalledFontCallback cb) {
		super();
		this.context = context;
		this.listener = cb;
	}

	@Override
	public void run() {
		super.run();
		
        android.os.Process.setThreadPriority(
        		android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        listener.onScanStart();
        
		PackageManager pm = context.getPackageManager();
		
		List<ApplicationInfo> packageInfos = pm.getInstalledApplications(0);
		
		if ( null == packageInfos) {
			listener.onScanFinished(2);
			return;
		}
		
		for ( ApplicationInfo packageInfo : packageInfos ) {
			
			// Cancellation is checked before each package, so a cancel takes effect between
			// packages.
			if (listener.isScanCancelled()) {
				listener.onScanFinished(1);
				return;
			}
			
			if ( !packageInfo.packageName.startsWith(
					"com.monotype.android.font") )
				continue;
			
			if ( isUsableFont(packageInfo) ) {
				
				InstalledAppEntry app = new InstalledAppEntry(packageInfo);
				if ( app.loadAppInfo(context) ) {
					listener.onAppFound(app);
				}
				
			}
		}
		
		listener.onScanFinished(0);
	}
	
	/**
	 * Accepts an enabled app that is either not a system app or an updated system app. Disabled
	 * apps and system apps that were never updated are rejected.
	 */
	public static boolean isUsableFont(ApplicationInfo ai) {
		// Make sure it's enabled.
		if (!ai.enabled) {
			return false;
		}
		// Updated system apps are accepted; other system apps are skipped.
		if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return true;
		} else {
			return (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
		}
	}

	public interface InstalledFontCallback {

		public void onScanStart();

		public void onScanFinished(final int error);

		public void onAppFound(InstalledAppEntry app);

		public boolean isScanCancelled();

	}
	
}
