/*
 * Fetches images one URL at a time on a background thread, asking the callback for the next URL
 * until it returns null. Each URL is looked up in the app assets, then in a file cache on external
 * storage. Only then is it downloaded into that cache through a temp file that later attempts
 * resume from. Successes are reported through onImageLoaded, while a failed URL is skipped without
 * a report. onFinished ends the run with 0 when the URLs run out, or 2 when the cancelled field is
 * set.
 */
package com.meldatra.manager.font.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.meldatra.manager.font.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader extends Thread {
	
	private final ImageCallback listener;
	
	boolean cancelled = false;
	
	private final Context context;
	
	private String currentUrl;
	
	public ImageLoader(Context context, ImageCallback cb) {
		super();
		this.context = context; 
		this.listener = cb;
	}

	@Override
	public void run() {
		super.run();
				
        android.os.Process.setThreadPriority(
        		android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        if (listener == null)
        	return;
        	

		while( true ) {
			
			currentUrl = listener.nextUrl(this);
			
			if ( null == currentUrl ) {
				listener.onFinished(this, 0);
				return;
			}
			
			// The field is checked only after a URL has been taken, so that URL is never reported.
			if ( cancelled ) {
				listener.onFinished(this, 2);
				return;
			}
			
			// check if this image in asset
			try (InputStream ims = context.getAssets().open("cache/images/" + 
						AppUtils.urlToFileName(currentUrl))) {
				if ( null != ims ) {
					Drawable d = Drawable.createFromStream(ims, null);
					if ( null != d ) {
						// notify
						listener.onImageLoaded(currentUrl, d);
						continue;
					}
				}
			} catch ( Exception e ) {
				
			}
			
			String localPath = Environment.getExternalStorageDirectory().getPath() +
					"/fontmanager/fonts/cache/images/" + 
					AppUtils.urlToFileName(currentUrl);
			
			File localFile = new File(localPath);
			
			// A cached file that fails to decode is downloaded again under the same name.
			if ( localFile.exists() ) {
				Drawable d = Drawable.createFromPath(localPath);
				if ( null != d ) {
					listener.onImageLoaded(currentUrl, d);
					continue;
				}
			}
			
			File dir = localFile.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs())
					continue;
			}

			URL url = null;
			try {
				url = new URL(currentUrl);
			} catch (MalformedURLException e1) {
				continue;
			}

			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (IOException e1) {
				continue;
			}

			// calculate start position
			long position = 0;
			String tempPath = localPath + ".tmp";
			
			File tempFile = new File(tempPath);
			// Any leftover temp file is resumed from its length; there is no saved size to compare
			// here.
			if (tempFile.exists()) {
				position = tempFile.length();
			}

			if (position > 0) {
				con.setRequestProperty("User-Agent", "NetFox");
				con.setRequestProperty("RANGE", "bytes=" + position + "-");
			}

			con.setRequestProperty("Keep-Alive", "300");
			con.setRequestProperty("Connection", "keep-alive");

			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);

			try {
				con.connect();
				// A server that ignores the range sends the whole image: the temp file starts anew.
				if (position > 0 && con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					position = 0;
					tempFile.delete();
				}
			} catch (IOException e) {
				continue;
			}

			InputStream inStream = null;
			RandomAccessFile outStream = null;
			int error = 0;

			try {
				inStream = con.getInputStream();

				outStream = new RandomAccessFile(tempFile, "rw");
				outStream.seek(position);

				byte[] buffer = new byte[1024];
				while (true) {
					int len = inStream.read(buffer);
					if (len <= 0)
						break;

					outStream.write(buffer, 0, len);

					// This uses the callback's isCancelled, not the cancelled field. A cancel here
					// keeps the partial temp file and moves on to the next URL rather than ending
					// the run.
					if (listener.isCancelled()) {
						error = 2;
						break;
					}
				}

			} catch (Exception e) {
				error = 8;
			}

			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}

			if (null != outStream) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}

			if (con != null) {
				con.disconnect();
			}

			// On error the temp file is kept for a later resume, and nothing is reported for the
			// URL.
			if (0 == error) {
				AppUtils.finishFile(tempPath);
				
				File srcFile = new File(tempPath);
				srcFile.renameTo(localFile);
				
				Drawable d = Drawable.createFromPath(localPath);
				if ( null != d ) {
					listener.onImageLoaded(currentUrl, d);
				}
			}
		}
	}

	public interface ImageCallback {

		public String nextUrl(ImageLoader loader);
		
		public void onFinished(ImageLoader loader, int error);
		
		public void onImageLoaded(String url, Drawable d);
		
		public boolean isCancelled();
		
	}
	
}
