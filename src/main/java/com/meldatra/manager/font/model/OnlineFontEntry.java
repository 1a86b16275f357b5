package com.meldatra.manager.font.model;

import android.content.Context;
import android.os.Parcel;

import java.io.File;

import com.meldatra.manager.font.collector.LocalFontCollector;
import com.meldatra.manager.font.service.DownloadEntry;

public class OnlineFontEntry extends FontEntry {

	public String downloadUrl;

	public String fileName;

	public String thumbnailUrl;

	public String previewUrl;

	public String uploader;

	public int score;

	public long updateTime;

	public OnlineFontEntry() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any field added to one
	 * must be added to the other at the same position.
	 */
	public void readFromParcel(Parcel src) {
		name = src.readString();
		size = src.readLong();
		downloadUrl = src.readString();
		fileName = src.readString();
		thumbnailUrl = src.readString();
		previewUrl = src.readString();
		uploader = src.readString();
		score = src.readInt();
		updateTime = src.readLong();
	}

	public void writeToParcel(Parcel dest) {
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeString(downloadUrl);
		dest.writeString(fileName);
		dest.writeString(thumbnailUrl);
		dest.writeString(previewUrl);
		dest.writeString(uploader);
		dest.writeInt(score);
		dest.writeLong(updateTime);
	}

	public DownloadEntry toDownloadEntry(Context ctx) {
		// getName keeps only the last segment of fileName, so "fonts/abc" becomes "abc" and the
		// target path is the local font path directly followed by "abc.apk"; a null fileName gives
		// "null".
		String localName = new File(String.valueOf(fileName)).getName();
		String targetPath = LocalFontCollector.getLocalPath(ctx) + localName + ".apk";
		return new DownloadEntry(downloadUrl, targetPath, size, name, fileName);
	}

}
