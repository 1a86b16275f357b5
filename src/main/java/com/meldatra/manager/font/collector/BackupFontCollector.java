/*
 * Collects backup font entries through a background MetaScanner and creates new backups by copying
 * system font files into a local folder. The first getEntries call, in state 1, starts a scan and
 * returns an empty list; later calls return a filtered copy of what the scan has found so far.
 * Scanner callbacks append entries, sort them newest first at the end, and post Handler messages
 * to each registered listener with arg1 set to 1 on start, 2 on change and 4 on finish.
 * backupFonts writes files that share a timestamp prefix, plus a meta.bak record, and then
 * broadcasts a change. The receiver turns that broadcast into a return to state 1, so the next
 * getEntries rescans. The entries list and the listener list are each locked on themselves,
 * because the scanner thread and callers both touch them.
 */
package com.meldatra.manager.font.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.meldatra.manager.font.root.AppConfig;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.task.MetaScanner;
import com.meldatra.manager.font.model.BackupFontEntry;
import com.meldatra.manager.font.util.AppUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BackupFontCollector implements MetaScanner.MetaScanCallback {
    private static final String TAG = BackupFontCollector.class.getSimpleName();
    /**
     * 1 means getEntries must start a scan, and 2 means a scan is running. onScanFinished sets 4,
     * 8 or 7 for error codes 0, 1 and 2; any other code leaves the state at 2.
     */
    private int state = 1;
    private ArrayList<BackupFontEntry> entries = new ArrayList<>();
    /**
     * Volatile because the scanner thread polls it through isCancelled while other threads set it.
     */
    private volatile boolean cancelled = false;
    /**
     * Held lower-cased; null or empty means no filtering.
     */
    private String filterText;
    /**
     * Non-null only while a scan runs; onScanFinished or stopScanner clears it.
     */
    private MetaScanner scanner = null;
    private final Context context;
    /**
     * Created with the first scan, kept across rescans, and unregistered by cancel or
     * finalization.
     */
    private EntryChangeReceiver receiver;
    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Orders entries by timestamp descending, then by name via Collator, with null names placed
     * last.
     */
    private final Comparator<BackupFontEntry> timeComparator = new Comparator<BackupFontEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(BackupFontEntry o1, BackupFontEntry o2) {
            return compareEntries(o1, o2);
        }

        public int compareEntries(BackupFontEntry e1, BackupFontEntry e2) {
            // Newer first: timestamps 2000 and 1000 give -1 for the 2000 entry, so it sorts ahead.
            if (e1.timestamp < e2.timestamp)
                return 1;
            if (e1.timestamp > e2.timestamp)
                return -1;
            if (e1.name != null && e2.name != null) {
                return collator.compare(e1.name, e2.name);
            }
            return e1.name != null ? -1 : 1;
        }
    };

    public BackupFontCollector(Context context) {
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        // Covers the case where cancel never ran, so the context does not keep a receiver for a
        // collector that is gone.
        if (receiver != null) {
            receiver.unregister();
        }
        super.finalize();
    }

    public void addListener(Handler handler, int what) {
        // Each call adds a new listener, so a handler registered twice receives two messages per
        // event.
        Listener listener = new Listener();
        listener.handler = handler;
        listener.what = what;
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Handler handler) {
        synchronized (listeners) {
            // Removes only the first listener with this handler; the break also stops iteration
            // before the modified list is walked further.
            for (Listener listener : listeners) {
                if (listener.handler == handler) {
                    listeners.remove(listener);
                    break;
                }
            }
        }
    }

    public void cancel() {
        // The scanner sees this through isCancelled; state and scanner are left as they are.
        cancelled = true;
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * Each message carries state in arg1, progress in arg2 and the payload in obj, under each
     * listener's own what code.
     */
    private void notifyListeners(int state, int progress, Object payload) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.handler.sendMessage(listener.handler.obtainMessage(
                        listener.what, state, progress, payload));
            }
        }
    }

    /**
     * The filter takes effect on the next getEntries call; the change message prompts listeners to
     * query again.
     */
    public void setFilter(String filter) {
        this.filterText = filter;
        if (!TextUtils.isEmpty(this.filterText))
            this.filterText = filter.toLowerCase();
        notifyListeners(2, 0, 0);
    }

    public ArrayList<BackupFontEntry> getEntries() {
        ArrayList<BackupFontEntry> out = new ArrayList<>();
        // Example: the first call starts the scan and returns an empty list. Results then arrive
        // as change messages, and later calls return the growing list.
        if (1 == this.state) {
            startScan();
        } else {
            synchronized (this.entries) {
                for (int idx = 0; idx < this.entries.size(); idx++) {
                    // Case-insensitive substring match: the filter "ro" keeps an entry named
                    // "Roboto".
                    if (TextUtils.isEmpty(this.filterText)
                            || this.entries.get(idx).name.toLowerCase().contains(this.filterText)) {
                        out.add(this.entries.get(idx));
                    }
                }
            }
        }
        return out;
    }

    public static String getLocalPath(Context context) {
        // A stored preference wins. The default ends with a slash because callers append file
        // names directly to the returned path.
        String path =  AppPrefs.getString(context, "settings_font_local_path", "");
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getPath()
                    + "/acmesoft/fonts/backup/";
        }
        return path;
    }

    private void startScan() {
        // Waits for any running scanner to exit before the shared entries list is cleared.
        stopScanner();
        if (receiver == null) {
            receiver = new EntryChangeReceiver();
            receiver.register();
        }
        this.state = 2;
        this.entries.clear();
        // Reset after stopScanner, which may have set it to true in order to stop the old thread.
        this.cancelled = false;
        this.scanner = new MetaScanner(this.context, this);
        this.scanner.start();
    }

    /**
     * Returning to state 1 makes the next getEntries start a fresh scan.
     */
    public void stopScan() {
        stopScanner();
        this.state = 1;
    }

    private void stopScanner() {
        // Read once: onScanFinished clears the field on the scanner thread when the scan ends.
        MetaScanner scanner = this.scanner;
        if ((scanner != null) && (scanner.isAlive())) {
            this.cancelled = true;
            try {
                // Blocks the caller until the scanner thread notices cancelled; an interrupt
                // abandons the wait.
                scanner.join();
            } catch (InterruptedException ignored) {
            }
        }
        this.scanner = null;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void onStart() {
        notifyListeners(1, 0, 0);
    }

    @Override
    public void onFontFound(BackupFontEntry entry) {
        synchronized (this.entries) {
            this.entries.add(entry);
        }
        // Entries are kept in arrival order until the scan finishes.
        notifyListeners(2, 0, 0);
    }

    @Override
    public void onScanFinished(int error) {
        switch (error) {
            case 0:
                this.state = 4;
                break;
            case 1:
                this.state = 8;
                break;
            case 2:
                // Any other code falls through and leaves the state at 2.
                this.state = 7;
        }

        synchronized (this.entries) {
            // Sorted once, at the end, under the same lock that getEntries reads through.
            Collections.sort(this.entries, this.timeComparator);
        }

        notifyListeners(4, 0, 0);

        this.scanner = null;
    }

    public static void backupFonts(Context context) {
        // Every file of one backup shares this prefix: timestamp 123 yields names like 123zh.ttf,
        // 123en.ttf and 123meta.bak.
        long timestamp = System.currentTimeMillis();
        String prefix = String.valueOf(timestamp);
        String basePath = getLocalPath(context);
        File base = new File(basePath);
        // Nothing is copied or recorded if the folder is missing and cannot be created.
        if (!base.exists() && !base.mkdirs()) {
            return;
        }
        String targetZh = basePath + prefix + "zh.ttf";
        String targetEtc = basePath + prefix + "etc.xml";

        // Vivo devices back up the fallback font plus an extra font saved as zhn.ttf. Other
        // devices copy the fallback XML, and whatsfont.ttf when it exists; without that XML they
        // copy the fallback font instead.
        if (AppUtils.isManufacturer("vivo")) {
            String sourcePath = "/system/fonts/DroidSansFallback.ttf";
            try {
                // The canonical path resolves links so the real file is copied; on failure the
                // literal path is kept.
                sourcePath = new File(sourcePath).getCanonicalPath();
            } catch (Exception ignore) {
            }
            AppConfig.copyFile(sourcePath, targetZh, false, false);

            // Vivo 添加额外备份
            sourcePath = "/system/fonts/NanumGothic.ttf";
            try {
                sourcePath = new File(sourcePath).getCanonicalPath();
            } catch (Exception ignore) {
            }
            AppConfig.copyFile(sourcePath, basePath + prefix + "zhn.ttf", false, false);
        } else {
            if (AppConfig.fileExists("/system/etc/fallback_fonts.xml")) {
                if (AppConfig.fileExists("/system/fonts/whatsfont.ttf") ) {
                    AppConfig.copyFile("/system/fonts/whatsfont.ttf", targetZh, false, false);
                }
                AppConfig.copyFile("/system/etc/fallback_fonts.xml", targetEtc, false, false);
            } else {
                String sourcePath = "/system/fonts/DroidSansFallback.ttf";
                try {
                    sourcePath = new File(sourcePath).getCanonicalPath();
                } catch (Exception ignore) {
                }
                AppConfig.copyFile(sourcePath, targetZh, false, false);
            }
        }
        String sourcePath = "/system/fonts/DroidSans.ttf";
        try {
            sourcePath = new File(sourcePath).getCanonicalPath();
        } catch (Exception ignore) {
        }
        AppConfig.copyFile(sourcePath, basePath + prefix + "en.ttf", false, false, new File(sourcePath).length() / 100L);

        // Copied only when the font exists on this device.
        if (new File("/system/fonts/RobotoCondensed-Regular.ttf").exists()) {
            AppConfig.copyFile("/system/fonts/RobotoCondensed-Regular.ttf", basePath + prefix + "rcr.ttf", false, false);
        }

        // The record is written after all the copies and holds only the timestamp set here.
        String entryFile = basePath + prefix + "meta.bak";
        BackupFontEntry entry = new BackupFontEntry();
        entry.timestamp = timestamp;
        entry.save(entryFile);
        // The broadcast reaches the receiver of every collector that has started a scan, resetting
        // it so it rescans.
        context.sendBroadcast(new Intent(ACTION_ENTRY_CHANGED));
    }

    private static final String ACTION_ENTRY_CHANGED = "com.meldatra.manager.font.collector.BackupFontCollector.ACTION_ENTRY_CHANGED";

    private class EntryChangeReceiver extends BroadcastReceiver {
        public void register() {
            BackupFontCollector.this.context.registerReceiver(this,
                    new IntentFilter(ACTION_ENTRY_CHANGED));
        }

        public void unregister() {
            BackupFontCollector.this.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the current scan and returns to state 1; the change message makes listeners
            // call getEntries, which rescans.
            if (BackupFontCollector.ACTION_ENTRY_CHANGED.equals(intent.getAction())) {
                BackupFontCollector.this.stopScan();
                BackupFontCollector.this.notifyListeners(2, 0, 0);
            }
        }
    }

    /**
     * Handler and message code pair stored by each addListener call.
     */
    public class Listener {
        Handler handler;
        int what;
    }
}
