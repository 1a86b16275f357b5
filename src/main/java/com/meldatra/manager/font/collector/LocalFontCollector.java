/*
 * Gathers local font entries through a background ApkScanner and serves them filtered and sorted.
 * The first getEntries call, in state 1, starts the scan and returns nothing. The scanner's
 * callbacks add entries, and when the scan ends the list is sorted by the stored
 * local_font_sort_by preference and listeners receive Handler messages with arg1 set to 1, 2 or 4.
 * A change broadcast sends the collector back to state 1, so the next getEntries rescans.
 * sortByName, sortByTime and sortBySize re-sort the current list on demand. Entries and listeners
 * are each locked on their own list because the scanner thread and callers touch them
 * concurrently.
 */
package com.meldatra.manager.font.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.task.ApkScanner;
import com.meldatra.manager.font.model.LocalFontEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalFontCollector implements ApkScanner.ApkScanCallback {
    private static final String TAG = LocalFontCollector.class.getSimpleName();
    /**
     * 1 makes getEntries start a scan, and 2 means a scan is running. onScanFinished sets 4, 8 or
     * 7 for error codes 0, 1 and 2.
     */
    private int state = 1;
    private ArrayList<LocalFontEntry> entries = new ArrayList<>();
    /**
     * Volatile so the scanner thread's isCancelled polls see writes made by other threads.
     */
    private volatile boolean cancelled = false;
    /**
     * Lower-cased when non-empty; null or empty keeps every entry.
     */
    private String filterText;
    /**
     * Set only while a scan is running.
     */
    private ApkScanner scanner = null;
    private final Context context;
    private EntryChangeReceiver receiver;
    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Alphabetical order by a Collator for the default locale, so letters are ordered by that
     * locale's rules rather than by character code.
     */
    private final Comparator<LocalFontEntry> nameComparator = new Comparator<LocalFontEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LocalFontEntry o1, LocalFontEntry o2) {
            return compareEntries(o1, o2);
        }

        public int compareEntries(LocalFontEntry e1, LocalFontEntry e2) {
            if ((e1.name != null) && (e2.name != null)) {
                return this.collator.compare(e1.name, e2.name);
            }
            // Entries with a null name sort after named ones; two null names are equal.
            return e1.name != null ? -1 : (e2.name != null ? 1 : 0);
        }
    };

    /**
     * Newest lastModified first: 500 against 300 gives -1 for the 500 entry. Equal times fall back
     * to name order.
     */
    private final Comparator<LocalFontEntry> timeComparator = new Comparator<LocalFontEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LocalFontEntry o1, LocalFontEntry o2) {
            return compareEntries(o1, o2);
        }

        public int compareEntries(LocalFontEntry e1, LocalFontEntry e2) {
            if (e1.lastModified < e2.lastModified)
                return 1;
            if (e1.lastModified > e2.lastModified)
                return -1;
            if ((e1.name != null) && (e2.name != null)) {
                return this.collator.compare(e1.name, e2.name);
            }
            return e1.name != null ? -1 : (e2.name != null ? 1 : 0);
        }
    };

    /**
     * Largest first, so 2048 sorts before 1024; equal sizes fall back to name order.
     */
    private final Comparator<LocalFontEntry> sizeComparator = new Comparator<LocalFontEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LocalFontEntry o1, LocalFontEntry o2) {
            return compareEntries(o1, o2);
        }


        public int compareEntries(LocalFontEntry e1, LocalFontEntry e2) {
            if (e1.size < e2.size)
                return 1;
            if (e1.size > e2.size)
                return -1;
            if ((e1.name != null) && (e2.name != null)) {
                return this.collator.compare(e1.name, e2.name);
            }
            return e1.name != null ? -1 : (e2.name != null ? 1 : 0);
        }
    };

    public LocalFontCollector(Context context) {
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        // Unregisters the receiver if cancel never ran.
        if (receiver != null) {
            receiver.unregister();
        }
        super.finalize();
    }

    public void addListener(Handler handler, int what) {
        // A handler added twice gets every message twice.
        Listener listener = new Listener();
        listener.handler = handler;
        listener.what = what;
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(Handler handler) {
        synchronized (this.listeners) {
            // Only the first match is removed; the break ends iteration right after the list
            // changes.
            for (Listener listener : this.listeners) {
                if (listener.handler == handler) {
                    this.listeners.remove(listener);
                    break;
                }
            }
        }
    }

    public void cancel() {
        // Seen by the scanner through isCancelled; state is not reset here.
        cancelled = true;
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    private void notifyListeners(int state, int progress, Object payload) {
        // The message carries arg1 = state, arg2 = progress and obj = payload under the listener's
        // own what code.
        synchronized (this.listeners) {
            for (Listener listener : this.listeners) {
                listener.handler.sendMessage(listener.handler
                        .obtainMessage(
                                listener.what, state, progress,
                                payload));
            }
        }
    }

    public void setFilter(String filter) {
        filterText = filter;
        if (!TextUtils.isEmpty(filterText))
            filterText = filter.toLowerCase();
        // Listeners re-query, and the new filter applies then.
        notifyListeners(2, 0, 0);
    }

    public ArrayList<LocalFontEntry> getEntries() {
        ArrayList<LocalFontEntry> out = new ArrayList<>();
        // A call in state 1 only triggers the scan; entries come back on later calls, after change
        // messages.
        if (1 == this.state) {
            startScan();
        } else {
            synchronized (this.entries) {
                for (int idx = 0; idx < this.entries.size(); idx++) {
                    // An entry without a name matches no filter.
                    if ((TextUtils.isEmpty(filterText))
                            || (entries.get(idx).name != null && entries.get(idx).name
                            .toLowerCase().contains(filterText))) {
                        out.add(entries.get(idx));
                    }
                }
            }
        }
        return out;
    }

    public static String getLocalPath(Context context) {
        // A stored preference wins. The default folder ends with a slash so file names can be
        // appended directly.
        String path = AppPrefs.getString(context, "settings_font_local_path", "");
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getPath()
                    + "/acmesoft/fonts/local/";
        }
        return path;
    }

    private void startScan() {
        // Joins any running scanner before the entries are cleared, so an old thread cannot add to
        // the new list.
        stopScanner();
        // The receiver is registered once and kept across rescans.
        if (receiver == null) {
            receiver = new EntryChangeReceiver();
            receiver.register();
        }
        this.state = 2;
        this.entries.clear();
        // Cleared after stopScanner, which sets it to stop the previous thread.
        this.cancelled = false;
        this.scanner = new ApkScanner(this.context, this);
        this.scanner.start();
    }

    public void stopScan() {
        stopScanner();
        // State 1 makes the next getEntries start over.
        this.state = 1;
    }

    private void stopScanner() {
        // Read once: onScanFinished clears the field on the scanner thread when the scan ends.
        ApkScanner scanner = this.scanner;
        if ((scanner != null) && (scanner.isAlive())) {
            this.cancelled = true;
            try {
                // Waits for the scanner thread to notice the cancel flag; an interrupt abandons
                // the wait.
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
    public void onApkFound(LocalFontEntry entry) {
        // A new entry is visible to getEntries at once, but unsorted until the scan ends.
        synchronized (this.entries) {
            this.entries.add(entry);
        }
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
                // Other error codes leave the state at 2.
                this.state = 7;
        }
        Comparator<LocalFontEntry> comparator;
        // Preference values 1, 2 and 4 select name, size and time ordering, as the fragment stores
        // them; the default 4 and any unknown value fall back to time.
        switch (AppPrefs.getInt(context, "local_font_sort_by", 4)) {
            case 1:
                comparator = this.nameComparator;
                break;
            case 2:
                comparator = this.sizeComparator;
                break;
            case 4:
                comparator = this.timeComparator;
                break;
            default:
                comparator = this.timeComparator;
        }
        synchronized (this.entries) {
            // Sorted under the entries lock so getEntries never reads a half-sorted list.
            Collections.sort(this.entries, comparator);
        }
        notifyListeners(4, 0, 0);
        this.scanner = null;
    }

    /**
     * Re-sorts the entries already collected without rescanning, and does not store the choice in
     * the preference.
     */
    public void sortByName() {
        sortEntries(this.nameComparator);
    }

    public void sortByTime() {
        sortEntries(this.timeComparator);
    }

    public void sortBySize() {
        sortEntries(this.sizeComparator);
    }

    /**
     * Holds the entries lock, so an onApkFound arriving mid-sort waits until the sort ends.
     */
    private void sortEntries(Comparator<LocalFontEntry> comparator) {
        synchronized (this.entries) {
            Collections.sort(this.entries, comparator);
        }
        notifyListeners(2, 0, 0);
    }

    private static final String ACTION_ENTRY_CHANGED = "com.meldatra.manager.font.collector.LocalFontCollector.ACTION_ENTRY_CHANGED";

    private class EntryChangeReceiver extends BroadcastReceiver {
        public void register() {
            LocalFontCollector.this.context.registerReceiver(this,
                    new IntentFilter(ACTION_ENTRY_CHANGED));
        }

        public void unregister() {
            LocalFontCollector.this.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocalFontCollector.ACTION_ENTRY_CHANGED.equals(intent
                    .getAction())) {
                // Drops any scan in progress and returns to state 1; listeners then call
                // getEntries, which rescans.
                LocalFontCollector.this.stopScan();
                LocalFontCollector.this.notifyListeners(
                        2, 0, 0);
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
