package com.meldatra.manager.font.service;

import java.io.File;

/**
 * One download job: the url, the target path and the files FontDownloader keeps beside it.
 */
public class DownloadEntry {

    /**
     * Ids start at 1 and are handed out once per process.
     */
    private static int counter = 0;

    public int id;
    public String url;
    public String path;
    /** Stored beside the temporary file while downloading (the font's name). */
    public Object meta;
    /** 4 when the file at path is already there, else 0. */
    public int state;
    /** What LocalFontPreviewActivity takes as extra_font_data: the path. */
    public String fontData;

    public DownloadEntry() {
        // Locked on the class so entries built on different threads get distinct ids.
        synchronized (DownloadEntry.class) {
            this.id = ++counter;
        }
    }

    public DownloadEntry(String url, String path, long size, String name, String fileName) {
        this();
        this.url = url;
        this.path = path;
        this.meta = name;
        this.fontData = path;
        // Checked once here; the value does not follow later changes to the file.
        this.state = new File(path).exists() ? 4 : 0;
    }

    public String getTempPath() {
        // For example, "/x/a.ttf" gives "/x/a.ttf.tmp"; .size and .meta follow the same pattern.
        return path + ".tmp";
    }

    public String getSizePath() {
        return path + ".size";
    }

    public String getMetaPath() {
        return path + ".meta";
    }
}
