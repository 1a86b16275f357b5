/*
 * Stateless static helpers used across the app: short toasts, readable byte sizes, coloured
 * formatted strings, package checks and launches, cached list files and serialised objects,
 * probing a download's length over HTTP, and MD5-based file names for urls. No state is kept
 * between calls. readLines, readObject, getFileSize, getChannel and isAppInstalled answer null,
 * -1, the fallback or false when their work fails. digest instead throws.
 */
package com.meldatra.manager.font.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small static helpers shared by the screens and tasks: toasts, sizes, packages, cached files,
 * downloads and hashes.
 */
public class AppUtils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** A readable size: "512 B", "12.0 KB", "1.5 MB", "2.0 GB". */
    public static String formatSize(long bytes) {
        // Below one KiB, whole bytes are shown without a decimal; this also covers 0 and negative
        // values.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB. Example: 1572864 bytes
        // is 1536.0 KB, then 1.5 MB. TB is the last unit, so anything larger prints as thousands
        // of TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The formatted string with each argument shown in the colour colorResId. */
    public static CharSequence getColoredText(Context context, int formatResId, int colorResId, String[] args) {
        String text = context.getString(formatResId, (Object[]) args);
        SpannableString result = new SpannableString(text);
        int color = context.getResources().getColor(colorResId);
        int from = 0;
        for (String arg : args) {
            // Empty arguments would match at every position and null would throw in indexOf, so
            // both are left uncoloured.
            if (arg == null || arg.isEmpty()) {
                continue;
            }
            // The search starts after the previously coloured argument, so equal values colour
            // successive occurrences; if nothing is found there, the first occurrence anywhere is
            // used. Example: format "%1$s of %2$s" with "5" and "5" gives "5 of 5". The first is
            // found at 0, and the second is searched from 1 and found at 5.
            int start = text.indexOf(arg, from);
            if (start < 0) {
                start = text.indexOf(arg);
            }
            if (start >= 0) {
                result.setSpan(new ForegroundColorSpan(color), start, start + arg.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = start + arg.length();
            }
        }
        return result;
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            // NEW_TASK is needed because the context may not be an Activity; with no launch
            // intent, nothing happens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isManufacturer(String maker) {
        // A null maker gives false, and case is ignored in the comparison.
        return maker != null && maker.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The "CHANNEL" meta-data of the application, else fallback. */
    public static String getChannel(Context context, String fallback) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("CHANNEL");
                if (channel != null) {
                    // toString because numeric meta-data values come back as Integer and similar
                    // types, not as String.
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back
        }
        return fallback;
    }

    /** Lines of the cached file name: the files-dir copy first, else the one in assets, else null. */
    public static List<String> readLines(Context context, String name) {
        try {
            File file = new File(context.getFilesDir(), name);
            // A copy in the files dir takes precedence over the asset of the same name. If neither
            // exists, assets().open throws and the method returns null.
            InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(name);
            // Closing the reader also closes in. Lines are decoded as UTF-8.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                return lines;
            }
        } catch (IOException e) {
            // Callers get null, not an empty list, and must check for it.
            return null;
        }
    }

    public static Object readObject(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            // A missing file, a read error or an unknown class all give null, the same as a stored
            // null.
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeObject(String path, Object o) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            // Failures are swallowed; the caller isn't told whether anything was written.
            out.writeObject(o);
        } catch (IOException e) {
            // nothing written
        }
    }

    /** The length the server gives for url, -1 when unknown. */
    public static long getFileSize(Context context, String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Asking for identity encoding keeps Content-Length as the raw body length, not a
            // compressed one.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            // Any status outside 200 to 299 counts as unknown.
            if (con.getResponseCode() / 100 != 2) {
                return -1;
            }
            long length = con.getContentLengthLong();
            // getContentLengthLong gives -1 when the header is missing; any negative value is
            // turned into -1.
            return length >= 0 ? length : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** Leaves a finished download readable to other apps (the package installer). */
    public static void finishFile(String path) {
        // ownerOnly false grants read to everyone. The boolean result is ignored.
        new File(path).setReadable(true, false);
    }

    /** Hex MD5 of s. */
    public static String digest(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, so MD5's 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** digest(url), plus the url's extension when it is a simple one (e.g. ".png"). */
    public static String urlToFileName(String url) {
        String name = url;
        // The query and the fragment are cut before looking for an extension. The digest still
        // uses the full url, so "a.png?v=1" and "a.png?v=2" get different names that both end in
        // ".png".
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1) : "";
        return ext.matches("[A-Za-z0-9]{1,5}") ? digest(url) + "." + ext : digest(url);
    }
}
