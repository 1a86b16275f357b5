/*
 * Lazily loads thumbnail drawables by url, using a memory cache and a pool of at most three
 * ImageLoader threads. getDrawable returns the cached drawable or, on a miss, the placeholder,
 * which is null as set here, and queues the url with the list position it was asked for. Loader
 * threads pull work through nextUrl, which prefers items inside the range set by setRange. Each
 * loaded drawable goes into the cache and every listener gets a Handler message so it can ask
 * again. A loader that reports finished leaves the pool, and the next miss may start a new one.
 */
package com.meldatra.manager.font.collector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.meldatra.manager.font.task.ImageLoader;
import com.meldatra.manager.font.util.DrawableCache;

import java.util.ArrayList;

public class ThumbnailCache implements ImageLoader.ImageCallback {

	/**
	 * Guarded by synchronizing on the list itself, as the add, remove and notify paths all do.
	 */
	ArrayList<DrawableListener> listeners = new ArrayList<DrawableListener>();
	/**
	 * Positions from rangeStart up to rangeStart + rangeLength - 1 qualify; the defaults accept
	 * every non-negative position. The sum must fit in an int, or it wraps negative and nothing
	 * qualifies.
	 */
	private int rangeStart = 0;
	private int rangeLength = Integer.MAX_VALUE;
	/**
	 * First-in, first-out list of urls waiting for a loader, each kept with the position it was
	 * requested for.
	 */
	private final ArrayList<PendingLoad> pendingQueue = new ArrayList<PendingLoad>();
	private final ArrayList<LoaderSlot> loaderSlots = new ArrayList<LoaderSlot>();

	private DrawableCache memoryCache = null;

	private Context context;
	private Drawable placeholder = null;

	/**
	 * Pairs a loader thread with the url it last took, so that url is not queued again.
	 */
	class LoaderSlot {
		ImageLoader loader;
		String currentUrl;
	}

	class PendingLoad {
		String url;
		int position;

		public PendingLoad(String url, int position) {
			this.url = url;
			this.position = position;
		}
	}

	public ThumbnailCache(Context context) {
		this.context = context;
		this.memoryCache = new DrawableCache();
		this.placeholder = null;
	}

	public void addListener(Handler handler, int what) {
		DrawableListener listener = new DrawableListener();
		listener.handler = handler;
		listener.what = what;
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(Handler handler) {
		synchronized (listeners) {
			// Only the first listener with this handler is removed; the break avoids iterating
			// after the removal.
			for (DrawableListener listener : listeners)
				if (listener.handler == handler) {
					listeners.remove(listener);
					break;
				}
		}
	}

	public class DrawableListener {
		Handler handler;
		int what;
	}

	private void notifyListeners(int state, int progress, Object payload) {
		synchronized (listeners) {
			for (DrawableListener listener : listeners) {
				listener.handler.sendMessage(listener.handler.obtainMessage(
						listener.what, state, progress, payload));
			}
		}
	}

	// /
	// / Set the range of visible thumbnails
	// /
	public void setRange(int start, int length) {
		this.rangeStart = start;
		this.rangeLength = length;
	}

	// /
	// / Retrieve a drawable considering a given position as range
	// / A null argument for the url parameter returns the placeholder image
	public Drawable getDrawable(String url, int position) {
		if (url == null)
			return placeholder;

		Drawable out = null;
		synchronized (memoryCache) {
			out = memoryCache.get(url);
		}
		if (out == null) {
			out = placeholder;
			enqueue(url, position);
			synchronized (loaderSlots) {
				// New loader threads are created lazily, at most three; a slot removed by onFinished
				// lets a new one be started later.
				if (loaderSlots.size() < 3) {
					LoaderSlot slot = new LoaderSlot();
					slot.loader = new ImageLoader(context, this);
					slot.currentUrl = "";
					loaderSlots.add(slot);
					slot.loader.start();
				}
			}
		}
		return out;
	}

	/**
	 * A request is dropped when a loader slot already holds the url or it is already queued; a
	 * queued url keeps the position it was first asked for.
	 */
	private void enqueue(String url, int position) {
		synchronized (loaderSlots) {
			for (LoaderSlot slot : loaderSlots)
				if (slot.currentUrl.equals(url))
					return;
		}
		synchronized (pendingQueue) {
			for (PendingLoad load : pendingQueue)
				if (load.url.equals(url))
					return;
			pendingQueue.add(new PendingLoad(url, position));
		}
	}

	@Override
	public synchronized String nextUrl(ImageLoader loader) {
		PendingLoad load = null;
		synchronized (pendingQueue) {
			while (pendingQueue.size() > 0) {
				load = pendingQueue.remove(0);
				if (load.position >= rangeStart
						&& load.position < (rangeStart + rangeLength)) {
					break;
				}
			}
		}
		if (load == null) {
			return null;
		} else {
			synchronized (loaderSlots) {
				for (LoaderSlot slot : loaderSlots) {
					if (slot.loader == loader) {
						// Records the url for enqueue's duplicate check; the slot keeps it until
						// its next nextUrl call.
						slot.currentUrl = load.url;
						break;
					}
				}
			}
		}
		return load.url;
	}

	@Override
	public void onImageLoaded(String url, Drawable drawable) {
		synchronized (memoryCache) {
			memoryCache.put(url, drawable);
		}
		// The message carries no url, so listeners redraw and call getDrawable again, which now
		// hits the cache.
		notifyListeners(1, 0, 0);
	}

	@Override
	public void onFinished(ImageLoader loader, int error) {
		synchronized (loaderSlots) {
			for (LoaderSlot slot : loaderSlots) {
				if (slot.loader == loader) {
					// A loader that has finished (no more urls, or cancelled) is dropped from the
					// pool and will not be asked for more urls.
					loaderSlots.remove(slot);
					break;
				}
			}
		}
	}

	@Override
	public boolean isCancelled() {
		// Loaders are never told to stop through this callback.
		return false;
	}
}
