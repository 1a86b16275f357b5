/*
 * Describes a font packaged as an APK on the device, with its extracted font files stored next to
 * it. loadInfo records the APK's size and modification time, extracts the Chinese and English
 * fonts beside the APK unless they already exist, then takes the name from the XML description in
 * the APK, or from the font file when that is empty. createTypeface and delete work on the same
 * derived paths, and delete broadcasts that the local font list changed.
 */
package com.meldatra.manager.font.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.meldatra.manager.font.util.FontNameReader;

public class LocalFontEntry extends FontEntry {

    public static final String TAG = LocalFontEntry.class.getSimpleName();
    /**
     * Path of the font APK; the extracted font files are derived from it by replacing ".apk".
     */
    public final String path;
    public long lastModified;

    public LocalFontEntry(String path) {
        this.path = path;
    }

    public String chineseFontPath() {
        // For example "/f/sans.apk" gives "/f/sans_zh.ttf"; every ".apk" is replaced, and a path
        // without ".apk" comes back unchanged.
        return path.replace(".apk", "_zh.ttf");
    }

    public String englishFontPath() {
        return path.replace(".apk", "_en.ttf");
    }

    /**
     * A missing entry is skipped without creating the target file. If copying throws, the streams
     * are closed and the partial target file is deleted.
     */
    private void extractEntry(ZipFile apkFile, String entryPath, File targetFile) throws Exception {
        ZipEntry entry = apkFile.getEntry(entryPath);
        if (entry == null)
            return;

        try (InputStream in = apkFile.getInputStream(entry);
             FileOutputStream out = new FileOutputStream(targetFile)) {
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = in.read(bytes)) > 0) {
                out.write(bytes, 0, len);
            }
        } catch (Exception e) {
            targetFile.delete();
            throw e;
        }
    }

    /** 从apk文件中读取字体显示的name */
    private String readDisplayName(ZipFile apkFile) {
        String result = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Prefers the Chinese description. If neither entry exists, entry is null, the stream
            // lookup throws, and the exception is swallowed, so the method returns null.
            ZipEntry entry = apkFile.getEntry("assets/xml/zh.xml");
            if (entry == null) {
                entry = apkFile.getEntry("assets/xml/en.xml");
            }
            Document document = builder.parse(apkFile.getInputStream(entry));
            Element root = document.getDocumentElement();
            // DOM returns an empty string for a missing attribute, which makes loadInfo fall back
            // to resolveName.
            result = root.getAttribute("displayname");
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /** 从ttf文件中读取字体显示的name */
    private String resolveName() {
        FontNameReader reader = new FontNameReader();
        // Stays "unknown" when reading the Chinese font throws an IOException; other exceptions
        // propagate to loadInfo.
        String result = "unknown";
        try {
            reader.load(chineseFontPath());
            result = reader.getFontName();
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    /** 返回true表示成功 */
    public boolean loadInfo() {
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return false;
        }
        // lastModified and size are set before the archive is opened, so they keep these values
        // even when loadInfo later returns false.
        lastModified = apkFile.lastModified();
        size = apkFile.length();

        try (ZipFile zipFile = new ZipFile(apkFile)) {
            File chineseFontFile = new File(chineseFontPath());
            // Extraction is skipped when the file already exists, so repeated calls do not rewrite
            // it.
            if (!chineseFontFile.exists()) {
                extractEntry(zipFile, "assets/fonts/zh.ttf", chineseFontFile);
            }
            File englishFontFile = new File(englishFontPath());
            if (!englishFontFile.exists()) {
                extractEntry(zipFile, "assets/fonts/en.ttf", englishFontFile);
            }
            name = readDisplayName(zipFile);
            if (TextUtils.isEmpty(name)) {
                name = resolveName();
            }
        } catch (Exception e) {
            Log.e(TAG, "loadInfo failed", e);
            return false;
        }
        return true;
    }

    public Typeface createTypeface() {
        Typeface tf = null;
        try {
            String fontPath = chineseFontPath();
            // Falls back to the English file when no Chinese file was extracted; returns null when
            // loading fails.
            if (!new File(fontPath).exists()) {
                fontPath = englishFontPath();
            }
            tf = Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            // ignore
        }
        return tf;
    }

    public void delete(Context ctx) {
        new File(chineseFontPath()).delete();
        new File(englishFontPath()).delete();
        new File(path).delete();
        // Notifies receivers of this action that the local font list changed.
        ctx.sendBroadcast(new Intent("com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED"));
    }
}
