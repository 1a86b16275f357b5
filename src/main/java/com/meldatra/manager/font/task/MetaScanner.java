/*
 * Scans the backup font directory on a background thread for files whose names end in "meta.bak",
 * ignoring case. Each file whose BackupFontEntry refreshes is reported through onFontFound, after
 * onStart. One onScanFinished follows: 9 if external storage is not mounted, 2 on cancel,
 * otherwise 0.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.os.Environment;

import com.meldatra.manager.font.collector.BackupFontCollector;
import com.meldatra.manager.font.model.BackupFontEntry;

import java.io.File;

public class MetaScanner extends Thread {
	
	private final static String tag = MetaScanner.class.getSimpleName();
	
	private MetaScanCallback listener = null;
	
	private final Context context;
	
	public MetaScanner(Context context, MetaScanCallback cb) {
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
        
        String localDir = BackupFontCollector.getLocalPath(context);
        
        File dir = new File(localDir);
        // A missing directory gives null here, and the scan then finishes with 0 and no entries.
        // Subdirectories are not searched.
        File[] fileList = dir.listFiles();
        if ( null != fileList ) {
        	for ( File file : fileList ) {
        		
        		// Cancellation is checked before each entry, so a cancel never interrupts a
        		// refresh in progress.
        		if (listener.isCancelled()) {
        			listener.onScanFinished(2);
        			return;
        		}
	    		
	    		if ( file.isFile() ) {
	    			
	    			String fileName = file.getName();
	    			if ( fileName.toLowerCase().endsWith("meta.bak") ) {
	    				
	    				BackupFontEntry entry = new BackupFontEntry(file.getPath());
	    				
	    				if ( entry.refresh() ) {
	    					listener.onFontFound(entry);
	    				}
	    			}
	    		}
	    	}
        }
        
		listener.onScanFinished(0);
	}

	public interface MetaScanCallback {

		public void onStart();

		public void onScanFinished(final int error);

		public void onFontFound(BackupFontEntry entry);

		public boolean isCancelled();

	}
	
}
