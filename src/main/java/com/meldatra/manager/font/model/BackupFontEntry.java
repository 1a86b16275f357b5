/*
 * Describes one font backup made of sibling files that share a base path ending in "meta.bak". The
 * meta file stores only a timestamp through object streams. refresh loads that timestamp, turns it
 * into the display name, derives the English, Chinese and etc.xml paths from the meta path and
 * adds up their sizes. delete removes those files and broadcasts that the backup list changed.
 */
package com.meldatra.manager.font.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.meldatra.manager.font.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;

public class BackupFontEntry extends FontEntry {

    /**
     * Milliseconds value read and written by readFields and writeFields; refresh formats it into
     * name.
     */
    public long timestamp;

    /** 英文字体文件路径 */
    public String enPath;
    /** 中文字体文件路径 */
    public String zhPath;
    /** etc.xml字体配置文件路径 */
    public String etcPath;
    /** 元数据文件路径 */
    public String metaPath;

    /**
     * The path must contain "meta.bak", because refresh builds the paths of the sibling files by
     * replacing that text.
     */
    public BackupFontEntry(String path) {
        metaPath = path;
    }

    public BackupFontEntry() {
    }

    /** 刷新entry，返回true表示成功 */
    public boolean refresh() {
        // Load errors are swallowed, so timestamp keeps its previous value; for a fresh object
        // that is 0, which formats as the epoch date in the default time zone.
        load(metaPath);
        name = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(timestamp);

        // For example "/b/1.meta.bak" gives "/b/1.en.ttf"; String.replace substitutes every
        // occurrence.
        enPath = metaPath.replace("meta.bak", "en.ttf");
        File enFile = new File(enPath);
        if (enFile.exists()) {
            size = enFile.length();
        } else {
            // The English file is required. Without it refresh returns false, with name already
            // set and size left as it was.
            return false;
        }

        zhPath = metaPath.replace("meta.bak", "zh.ttf");
        File zhFile = new File(zhPath);
        if (!zhFile.exists()) {
            zhPath = null;
        }
        // File.length returns 0 for a missing file, so adding the size of an absent Chinese file
        // or etc.xml changes nothing.
        size += zhFile.length();

        etcPath = metaPath.replace("meta.bak", "etc.xml");
        File etcFile = new File(etcPath);
        if (!etcFile.exists()) {
            etcPath = null;
        }
        size += etcFile.length();

        return true;
    }

    public Typeface createTypeface() {
        // Prefers the Chinese file and falls back to the English one; returns null when the file
        // cannot be loaded.
        String path = zhPath != null ? zhPath : enPath;
        Typeface tf = null;
        try {
            tf = Typeface.createFromFile(path);
        } catch (Exception e) {
            // ignore
        }
        return tf;
    }

    /**
     * Writes the timestamp only; readFields must read the fields in the same order.
     */
    public void writeFields(ObjectOutputStream out) throws IOException {
        out.writeLong(timestamp);
    }

    public void save(String path) {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            fileOut = new FileOutputStream(path);
            out = new ObjectOutputStream(fileOut);
            writeFields(out);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads back exactly what writeFields wrote, one long.
     */
    public void readFields(ObjectInputStream in) throws IOException {
        timestamp = in.readLong();
    }

    public void load(String path) {
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(path);
            in = new ObjectInputStream(fileIn);
            readFields(in);
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void delete(Context ctx) {
        File file = new File(metaPath);
        file.delete();
        file = new File(enPath);
        file.delete();
        // Also removes an "rcr.ttf" sibling of the English file, if one exists.
        file = new File(enPath.replace("en.ttf", "rcr.ttf"));
        file.delete();
        if (zhPath != null) {
            file = new File(zhPath);
            file.delete();
        }

        // On the manufacturer checked here, a "zhn.ttf" sibling of the Chinese file is removed as
        // well.
        if (AppUtils.isManufacturer("vivo") && zhPath != null) {
            file = new File(zhPath.replace("zh.ttf", "zhn.ttf"));
            file.delete();
        }

        if (etcPath != null) {
            file = new File(etcPath);
            file.delete();
        }

        // Notifies receivers of this action that the set of backups changed.
        ctx.sendBroadcast(new Intent("com.meldatra.manager.font.collector.BackupFontCollector.ACTION_ENTRY_CHANGED"));
    }
}
