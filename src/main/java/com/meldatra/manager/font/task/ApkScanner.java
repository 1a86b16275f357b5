/*
 * Scans one local directory on a background thread for APK files and reports each one that loads
 * as a font entry. The callback first gets onStart, then onApkFound for each usable file, then one
 * onScanFinished. That code is 9 when external storage is not mounted, 2 when the callback asks to
 * cancel, and 0 otherwise.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.os.Environment;

import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.model.LocalFontEntry;

import java.io.File;

public class ApkScanner extends Thread {
	
	private final static String tag = ApkScanner.class.getSimpleName();
	
	private ApkScanCallback listener = null;
	
	private final Context context;
	
	public ApkScanner(Context context, ApkScanCallback cb) {
		super();
		this.context = context;
		this.listener = cb;
	}

	@Override
	public void run() {
		super.run();
		
        android.os.Process.setThreadPriority(
        		android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        listener.onStart();
        
        String status = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(status) ) {
        	listener.onScanFinished(9);
        	return;
        }
        
        String localDir = LocalFontCollector.getLocalPath(context);
        
        File dir = new File(localDir);
        // listFiles gives null when the path is missing or is not a directory, and the scan then
        // ends with code 0 and no entries. Subdirectories are not entered.
        File[] fileList = dir.listFiles();
        if ( null != fileList ) {
        	for ( File file : fileList ) {
        		
        		// Cancellation is checked before each directory entry, so a cancel takes effect
        		// between files and never interrupts loadInfo.
        		if (listener.isCancelled()) {
        			listener.onScanFinished(2);
        			return;
        		}
	    		
	    		if ( file.isFile() ) {
	    			
	    			String fileName = file.getName();
	    			// The suffix is matched case-insensitively, so "Font.APK" counts.
	    			if ( fileName.toLowerCase().endsWith(".apk") ) {
	    				
	    				LocalFontEntry entry = new LocalFontEntry(file.getPath());
	    				
	    				if ( entry.loadInfo() ) {
	    					listener.onApkFound(entry);
	    				}
	    			}
	    		}
	    	}
        }
        
		listener.onScanFinished(0);
	}

	public interface ApkScanCallback {

		public void onStart();

		public void onScanFinished(final int error);

		public void onApkFound(LocalFontEntry entry);

		public boolean isCancelled();

	}
	
}
