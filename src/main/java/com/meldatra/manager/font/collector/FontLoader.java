package com.meldatra.manager.font.collector;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.meldatra.manager.font.model.OnlineFontEntry;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.task.FontListLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the online fonts of the selected category as FontListLoader reads them, sorted according
 * to the "online_font_sort_by" preference. Messages carry arg1 1 (load started), 2 (list changed),
 * 3 (cached list loaded) and 4 (load ended, arg2 10 when there is no network).
 */
public class FontLoader {
    /**
     * 1 means no load started; startLoad sets 2, and only release sets it back to 1.
     */
    private int state = 1;
    private int categoryId = 1;
    private String filterText;
    private final Context context;
    private final ArrayList<OnlineFontEntry> fonts = new ArrayList<>();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * The callback of the current load. FontListLoader cannot be stopped, so the results of an
     * older load are dropped by comparing its callback with this one.
     */
    private LoadCallback current = null;

    private final Comparator<OnlineFontEntry> nameComparator = new Comparator<OnlineFontEntry>() {
        // Collator for the default locale, so names sort in language order rather than by char
        // code.
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(OnlineFontEntry e1, OnlineFontEntry e2) {
            return this.collator.compare(e1.name, e2.name);
        }
    };

    // Largest fonts come first.
    private final Comparator<OnlineFontEntry> sizeComparator = new Comparator<OnlineFontEntry>() {
        @Override
        public int compare(OnlineFontEntry e1, OnlineFontEntry e2) {
            // Swapped arguments give descending order; Long.compare cannot overflow as subtraction
            // could.
            return Long.compare(e2.size, e1.size);
        }
    };

    // The highest score comes first.
    private final Comparator<OnlineFontEntry> scoreComparator = new Comparator<OnlineFontEntry>() {
        @Override
        public int compare(OnlineFontEntry e1, OnlineFontEntry e2) {
            return Integer.compare(e2.score, e1.score);
        }
    };

    public FontLoader(Context context) {
        this.context = context;
    }

    public void register(Handler handler, int what) {
        Listener listener = new Listener();
        listener.handler = handler;
        listener.what = what;
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void unregister(Handler handler) {
        synchronized (this.listeners) {
            for (Listener listener : this.listeners) {
                if (listener.handler == handler) {
                    // Breaking right after the removal keeps the loop from touching the changed
                    // list.
                    this.listeners.remove(listener);
                    break;
                }
            }
        }
    }

    public void release() {
        synchronized (this.fonts) {
            // Under the fonts lock, so accept sees null and rejects every callback of the running
            // load.
            this.current = null;
        }
        this.state = 1;
    }

    private void notifyListeners(int state, int progress, Object payload) {
        synchronized (this.listeners) {
            for (Listener listener : this.listeners) {
                // Each message carries arg1 = state, arg2 = progress and obj = payload.
                listener.handler.sendMessage(listener.handler
                        .obtainMessage(
                                listener.what, state, progress,
                                payload));
            }
        }
    }

    /**
     * Keeps the category for the next load.
     */
    public void select(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Drops the running load; the next getFonts call starts a new one.
     */
    public void reload() {
        this.release();
        // With state back at 1, a listener calling getFonts on this message starts the new load.
        notifyListeners(2, 0, 0);
    }

    public void filter(String filter) {
        filterText = filter;
        // Lowercased once here so getFonts only lowercases names; null or empty means no filter.
        if (!TextUtils.isEmpty(filterText))
            filterText = filter.toLowerCase();
        notifyListeners(2, 0, 0);
    }

    public ArrayList<OnlineFontEntry> getFonts() {
        ArrayList<OnlineFontEntry> out = new ArrayList<>();
        // The first call only starts the load and returns an empty list; later calls return the
        // filtered current list.
        if (1 == this.state) {
            startLoad();
        } else {
            synchronized (this.fonts) {
                for (OnlineFontEntry font : this.fonts) {
                    if ((TextUtils.isEmpty(filterText))
                            || (font.name.toLowerCase().contains(filterText))) {
                        out.add(font);
                    }
                }
            }
        }
        return out;
    }

    private void startLoad() {
        // Set before the load starts, so getFonts calls made while it runs return the list instead
        // of starting another.
        this.state = 2;
        LoadCallback callback = new LoadCallback();
        synchronized (this.fonts) {
            this.fonts.clear();
            // Clearing and switching current in one locked step means no older load can write into
            // the fresh list.
            this.current = callback;
        }
        new FontListLoader(this.context, callback, this.categoryId, "score", 1).start();
    }

    /**
     * Returns false for a callback of a dropped load. Otherwise a non-null list replaces the
     * current one, sorted by the stored order.
     */
    private boolean accept(LoadCallback callback, ArrayList<OnlineFontEntry> list) {
        synchronized (this.fonts) {
            if (callback != this.current)
                return false;
            if (list != null) {
                this.fonts.clear();
                this.fonts.addAll(list);
                // The stored order is read for every accepted list, so an order set with
                // sortByName, sortBySize or sortByScore lasts only until the next list arrives.
                Collections.sort(this.fonts, savedComparator());
            }
        }
        return true;
    }

    // Preference values 1, 2 and 3 select name, size and score ordering; any other value means score.
    private Comparator<OnlineFontEntry> savedComparator() {
        // A missing preference reads as 3, the score order.
        switch (AppPrefs.getInt(context, "online_font_sort_by", 3)) {
            case 1:
                return this.nameComparator;
            case 2:
                return this.sizeComparator;
            default:
                return this.scoreComparator;
        }
    }

    public void sortByName() {
        sortFonts(this.nameComparator);
    }

    public void sortBySize() {
        sortFonts(this.sizeComparator);
    }

    public void sortByScore() {
        sortFonts(this.scoreComparator);
    }

    /**
     * Re-sorts the current list in place and sends the "list changed" message, without reloading.
     */
    private void sortFonts(Comparator<OnlineFontEntry> comparator) {
        synchronized (this.fonts) {
            Collections.sort(this.fonts, comparator);
        }
        notifyListeners(2, 0, 0);
    }

    private class LoadCallback implements FontListLoader.FontListCallback {
        @Override
        public void onFontListStart() {
            // A null list only checks that this load is still current.
            if (accept(this, null))
                notifyListeners(1, 0, 0);
        }

        @Override
        public void onCachedFontListLoaded(ArrayList<OnlineFontEntry> list) {
            if (accept(this, list))
                notifyListeners(3, 0, 0);
        }

        @Override
        public void onFontListLoaded(int error, ArrayList<OnlineFontEntry> list) {
            // Only a result without error replaces the list; error 3 means there is no network.
            if (accept(this, error == 0 ? list : null))
                notifyListeners(4, error == 3 ? 10 : 0, 0);
        }
    }

    public class Listener {
        Handler handler;
        int what;
    }
}
