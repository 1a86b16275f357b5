/*
 * Keeps the list of installed font packages: the first getInstalledFonts call starts an
 * InstalledFontScanner and returns an empty list, then the scanner thread adds entries through the
 * InstalledFontCallback methods, and later calls return those entries filtered by name. Progress
 * reaches registered Handlers as messages whose arg1 is 1 (scan started), 2 (list changed) or 4
 * (scan ended). A package broadcast receiver is registered on the first scan and unregistered by
 * release. On any package change it stops the scan and resets the state so the next read rescans.
 * The entries and the cancelled flag are shared by the UI thread and the scanner thread.
 */
package com.meldatra.manager.font.collector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.meldatra.manager.font.model.InstalledAppEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.task.InstalledFontScanner;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lists the installed Samsung font packages found by InstalledFontScanner and sorts them according
 * to the "installed_font_sort_by" preference once a scan ends. Not the ad manager ad.FontManager.
 */
public class FontManager implements InstalledFontScanner.InstalledFontCallback {
    /**
     * 1 means a scan is needed, and only in state 1 does getInstalledFonts scan; startScan sets 2,
     * and onScanFinished sets 4, 8 or 7 for scanner codes 0, 1 and 2 and leaves 2 for any other
     * code.
     */
    private int state = 1;
    /**
     * onAppFound adds to this list on the scanner thread while getInstalledFonts reads it, so both
     * lock on the list itself.
     */
    private ArrayList<InstalledAppEntry> entries = new ArrayList<>();
    /**
     * Volatile because release and stopScanner set it on one thread while the scanner thread reads
     * it through isScanCancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Null or empty shows every entry; otherwise it is lower-cased by filter and matched as a
     * substring of the lower-cased entry name.
     */
    private String filterText;
    private InstalledFontScanner scanner = null;
    private final Context context;
    private PackageChangeReceiver receiver;
    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Package names that were ticked before a rescan; onAppFound gives the new entry for the same
     * package its tick back.
     */
    private final HashSet<String> checkedPackages = new HashSet<>();
    /**
     * The Collator uses the default locale, so names sort in the user's language order rather than
     * by character codes.
     */
    private final Comparator<InstalledAppEntry> nameComparator = new Comparator<InstalledAppEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(InstalledAppEntry e1, InstalledAppEntry e2) {
            return this.collator.compare(e1.name, e2.name);
        }
    };

    private final Comparator<InstalledAppEntry> timeComparator = new Comparator<InstalledAppEntry>() {
        @Override
        public int compare(InstalledAppEntry e1, InstalledAppEntry e2) {
            // Most recently updated packages come first; ties fall back to name order.
            if (e1.lastUpdateTime != e2.lastUpdateTime)
                return e1.lastUpdateTime < e2.lastUpdateTime ? 1 : -1;
            return nameComparator.compare(e1, e2);
        }
    };

    private final Comparator<InstalledAppEntry> sizeComparator = new Comparator<InstalledAppEntry>() {
        @Override
        public int compare(InstalledAppEntry e1, InstalledAppEntry e2) {
            // Largest packages come first; ties fall back to name order.
            if (e1.size != e2.size)
                return e1.size < e2.size ? 1 : -1;
            return nameComparator.compare(e1, e2);
        }
    };

    public FontManager(Context context) {
        this.context = context;
    }

    /**
     * Each call adds one Listener, so a Handler registered twice gets every message twice; the
     * what given here becomes the Message's what.
     */
    public void registerHandler(Handler handler, int what) {
        Listener listener = new Listener();
        listener.handler = handler;
        listener.what = what;
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes only the first Listener with this Handler; the break also ends the loop right after
     * the removal, because the for-each iterator would throw on its next step once the list
     * changed.
     */
    public void unregisterHandler(Handler handler) {
        synchronized (this.listeners) {
            for (Listener listener : this.listeners) {
                if (listener.handler == handler) {
                    this.listeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * Stops any running scan and unregisters the receiver, but neither waits for the scanner
     * thread nor resets the state, unlike stopScan.
     */
    public void release() {
        cancelled = true;
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * Sends one Message per listener, with arg1 the state code, arg2 the progress and obj the
     * payload; it can be called from the scanner thread, and each Handler delivers on its own
     * thread.
     */
    private void notifyListeners(int state, int progress, Object payload) {
        synchronized (this.listeners) {
            for (Listener listener : this.listeners) {
                listener.handler.sendMessage(listener.handler
                        .obtainMessage(
                                listener.what, state, progress,
                                payload));
            }
        }
    }

    /**
     * For example, the filter "Roboto" becomes "roboto" and matches an entry named "My Roboto
     * Font"; the list-changed message makes views call getInstalledFonts again.
     */
    public void filter(String filter) {
        filterText = filter;
        if (!TextUtils.isEmpty(filterText))
            filterText = filter.toLowerCase();
        notifyListeners(2, 0, 0);
    }

    /**
     * Returns a copy, so the caller can keep it while the scanner goes on adding to the entries.
     */
    public ArrayList<InstalledAppEntry> getInstalledFonts() {
        ArrayList<InstalledAppEntry> out = new ArrayList<>();
        if (1 == this.state) {
            startScan();
        } else {
            synchronized (this.entries) {
                for (InstalledAppEntry entry : this.entries) {
                    if ((TextUtils.isEmpty(filterText))
                            || (entry.name.toLowerCase().contains(filterText))) {
                        out.add(entry);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Asks the system to uninstall the entry's package; the result comes back to the activity
     * under requestCode.
     */
    public void uninstallFont(InstalledAppEntry entry, Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + entry.appInfo.packageName)), requestCode);
    }

    /**
     * Stops and waits for any earlier scanner, so only one thread fills the entries at a time.
     */
    private void startScan() {
        stopScanner();
        // Registered once and kept across rescans until release.
        if (receiver == null) {
            receiver = new PackageChangeReceiver();
            receiver.register();
        }
        this.state = 2;
        // Ticks stay with their packages across a rescan, so an uninstall of the checked fonts goes on.
        this.checkedPackages.clear();
        for (InstalledAppEntry entry : this.entries) {
            if (entry.checked) {
                this.checkedPackages.add(entry.appInfo.packageName);
            }
        }
        this.entries.clear();
        // Reset after stopScanner may have set it, or the new scanner would read a cancelled scan
        // at once.
        this.cancelled = false;
        this.scanner = new InstalledFontScanner(this.context, this);
        this.scanner.start();
    }

    public void stopScan() {
        stopScanner();
        // Back to state 1, so the next getInstalledFonts call starts a fresh scan.
        this.state = 1;
    }

    private void stopScanner() {
        // Read once: onScanFinished clears the field on the scanner thread when the scan ends.
        InstalledFontScanner scanner = this.scanner;
        if ((scanner != null) && (scanner.isAlive())) {
            // InstalledFontScanner polls isScanCancelled; setting it before join lets join return
            // early.
            this.cancelled = true;
            try {
                scanner.join();
            } catch (InterruptedException ignored) {
            }
        }
        // Cleared even when the thread had already ended.
        this.scanner = null;
    }

    @Override
    public boolean isScanCancelled() {
        return this.cancelled;
    }

    @Override
    public void onScanStart() {
        notifyListeners(1, 0, 0);
    }

    @Override
    public void onAppFound(InstalledAppEntry app) {
        // Runs on the scanner thread; the tick is restored before the entry is added, and every
        // found app sends a list-changed message.
        app.checked = this.checkedPackages.contains(app.appInfo.packageName);
        synchronized (this.entries) {
            this.entries.add(app);
        }
        notifyListeners(2, 0, 0);
    }

    @Override
    public void onScanFinished(int error) {
        // Scanner codes 0, 1 and 2 become states 4, 8 and 7, as in LocalFontCollector.
        switch (error) {
            case 0:
                this.state = 4;
                break;
            case 1:
                this.state = 8;
                break;
            case 2:
                this.state = 7;
        }
        Comparator<InstalledAppEntry> comparator;
        // Preference values 1, 2 and 4 select name, size and time ordering; any other value
        // falls back to name.
        switch (AppPrefs.getInt(context, "installed_font_sort_by", 1)) {
            case 2:
                comparator = this.sizeComparator;
                break;
            case 4:
                comparator = this.timeComparator;
                break;
            default:
                comparator = this.nameComparator;
        }
        // Sorting under the list lock keeps getInstalledFonts from copying a half-sorted list.
        synchronized (this.entries) {
            Collections.sort(this.entries, comparator);
        }
        notifyListeners(4, 0, 0);
        // Cleared last, so a later stopScanner finds no scanner to join.
        this.scanner = null;
    }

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
     * Re-sorts in place without a rescan; the order is not saved to the preference, so the next
     * finished scan sorts by the stored value again.
     */
    private void sortEntries(Comparator<InstalledAppEntry> comparator) {
        synchronized (this.entries) {
            Collections.sort(this.entries, comparator);
        }
        notifyListeners(2, 0, 0);
    }

    /**
     * Any package that is added or removed, font or not, resets the list; stopScan in onReceive
     * waits there for the scanner thread to end.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a package: URI, so the filter needs this scheme to match
            // them.
            filter.addDataScheme("package");
            FontManager.this.context.registerReceiver(this, filter);
        }

        public void unregister() {
            FontManager.this.context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets to state 1 so the next getInstalledFonts call triggers a rescan.
            FontManager.this.stopScan();
            FontManager.this.notifyListeners(2, 0, 0);
        }
    }

    private class Listener {
        Handler handler;
        int what;
    }
}
