/*
 * Downloads one DownloadEntry on a background thread through a temp file, resuming the partial
 * file when the remote size is unchanged. The size and meta sidecar files hold the expected size
 * and the entry's meta while the download is incomplete; they are deleted only on success.
 * onFinished reports 0 on success, 2 on cancel, 4 when the connect fails, 6 for a malformed URL, 7
 * when no connection opens, and 8 for directory or I/O errors.
 */
package com.meldatra.manager.font.task;

import android.content.Context;

import com.meldatra.manager.font.service.DownloadEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FontDownloader extends Thread {
	
	private final static int BUFFER_SIZE = 4 * 1024;
	
	private static int sequence = 1;
	
	/**
	 * Each instance takes the next value of the static counter when it is built, so the first gets
	 * 1, the second 2, and so on.
	 */
	private final int threadId = sequence++;
	
	private final DownloadEntry entry;
	private final Context context;
	private final DownloadCallback listener;
	
	public FontDownloader(Context context, DownloadEntry e,
			DownloadCallback listener)
	{
		this.context = context;
		this.entry = e;
		this.listener = listener;
	}
	
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void run() {
		super.run();
		
        android.os.Process.setThreadPriority(
        		android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (null == listener)
			return;
		
		listener.onStart(entry.id);
		
		File file = new File(entry.path);
		File dir = file.getParentFile();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				listener.onFinished(entry.id, 8);
				return;
			}
		}
		
		URL url = null;
		try {
			url = new URL(entry.url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			listener.onFinished(entry.id, 6);
			return;
		}

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
			listener.onFinished(entry.id, 7);
			return;
		}
		
		long fileSize = AppUtils.getFileSize(context, entry.url);
		
		// calculate start position
		long position = 0;
		
		String tempPath = entry.getTempPath();
		File tempFile = new File(tempPath);
		// Resumes only when the size saved by an earlier run is known (not -1) and equals the size
		// just fetched. For example, saved 500000 and current 500000 with 120000 bytes in the temp
		// file starts at 120000. Any mismatch deletes the temp file and starts at 0.
		if ( tempFile.exists() ) {
			Long oldFileSize = (Long)AppUtils.readObject(entry.getSizePath());
			if ( oldFileSize != null && -1 != oldFileSize
					&& oldFileSize == fileSize )
			{
				position = tempFile.length();
			}
			else {
				tempFile.delete();
			}				
		}
		
		// These are written before the transfer, so an interrupted run leaves its size behind for
		// the next comparison.
		AppUtils.writeObject(entry.getSizePath(), fileSize);
		AppUtils.writeObject(entry.getMetaPath(), entry.meta);
				
		if ( position > 0 ) {
			con.setRequestProperty("User-Agent", "NetFox");
			con.setRequestProperty("RANGE", "bytes=" + position + "-");
		}
		
		con.setRequestProperty("Keep-Alive", "300");
		con.setRequestProperty("Connection", "keep-alive");
		
		con.setConnectTimeout(20000);
		con.setReadTimeout(20000);

		try {
			con.connect();
			// A server that ignores the range sends the whole file: the temp file starts anew.
			if ( position > 0 && con.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				position = 0;
				tempFile.delete();
			}
		} catch (Exception e) {
			listener.onFinished(entry.id, 4);
			return;
		}
		
		listener.onConnected(entry.id);
		
		InputStream inStream = null;
		RandomAccessFile outStream = null;
		long file_size_sent = position;
		
		// total reported when the response has no content length
		long fileSizeToNotify = 1024*1024; // 1M
		
		int error = 0;
		
		try {  
			inStream = con.getInputStream();
			
			outStream = new RandomAccessFile(tempFile, "rw");
			outStream.seek(position);
			
			int content_len = con.getContentLength();
			
			if ( content_len > 0 ) {
				// When resuming, the content length covers only the remaining bytes, so the total
				// is position plus that length: resuming at 120000 with 380000 left reports
				// 500000.
				fileSizeToNotify = file_size_sent + content_len;
			}
			
			byte[] buffer = new byte[BUFFER_SIZE];
			
			long lastProgressUpdateTime = System.currentTimeMillis();
			
			while(true) {
				int len = inStream.read(buffer);
				if ( len <= 0 )
					break;
				
				outStream.write(buffer, 0, len);
				
				file_size_sent += len;
				
				long new_time = System.currentTimeMillis();
				// Progress is reported at most once per second. The call after the loop gives the
				// final count when no I/O error occurred.
				if ( (new_time - lastProgressUpdateTime) > 1000 ) {
					lastProgressUpdateTime = new_time;
					
					listener.onProgress(entry.id, file_size_sent, fileSizeToNotify);
				}
				
				// Cancellation is checked after each buffer is written, so bytes already read stay
				// in the temp file.
				if (listener.shouldCancel(entry.id)) {
					error = 2;
					break;
				}
			}
			
			listener.onProgress(entry.id, file_size_sent, fileSizeToNotify);
			
		} catch (IOException e) {
			e.printStackTrace();
			error = 8;
		}
		
		if ( null != inStream ) {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if ( null != outStream ) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if ( con != null ) {
			con.disconnect();
		}
		

		// This runs on every outcome. On failure the temp, size and meta files remain, so a later
		// run can resume.
		AppUtils.finishFile(tempPath);
		if ( 0==error ) {
			tempFile.renameTo(file);
			new File(entry.getMetaPath()).delete();
			new File(entry.getSizePath()).delete();
		}
		
		listener.onFinished(entry.id, error);
	}
	
	public interface DownloadCallback {
		
		public void onStart(final int jobId);
		
		public void onConnected(final int jobId);
		
		public void onProgress(final int jobId, final long bytesRead, final long totalBytes);
		
		public boolean shouldCancel(final int jobId);
		
		public void onFinished(int jobId, final int error);
		
	}

}
