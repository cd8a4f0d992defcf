/*
 * Runs picture requests one at a time in queue order on a single worker thread that starts on
 * demand and ends when the queue empties. Each ImageCacheTask carries the url's retry count and
 * reaches the cache, pending list and retry table through the static accessors.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Work queue for contact pictures: runs one ImageCacheTask per url on its own worker thread,
 * skipping urls already pending and urls that failed too often.
 */
final class ImageLoader implements Runnable {
	private static final int MAX_RETRIES = 3;

	private final ImageCache cache;
	private final Vector pending = new Vector();
	private final Hashtable retries = new Hashtable();
	private final Vector queue = new Vector();
	private Thread worker;

	ImageLoader(ImageCache cache) {
		this.cache = cache;
	}

	final synchronized void fetch(String url) {
		Integer tries = (Integer) retries.get(url);
		// A null count means the url has no entry in retries; a count of 3 or more blocks it.
		if (pending.contains(url) || (tries != null && tries.intValue() >= MAX_RETRIES)) {
			return;
		}
		pending.addElement(url);
		queue.addElement(new ImageCacheTask(this, url, tries));
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	public final void run() {
		while (true) {
			Runnable task;
			synchronized (this) {
				if (queue.isEmpty()) {
					// Cleared under the lock fetch uses, so the next fetch starts a fresh thread.
					worker = null;
					return;
				}
				task = (Runnable) queue.firstElement();
				queue.removeElementAt(0);
			}
			task.run();
		}
	}

	static ImageCache getImageCache(ImageLoader loader) {
		return loader.cache;
	}

	static Vector getPending(ImageLoader loader) {
		return loader.pending;
	}

	static Hashtable getRetries(ImageLoader loader) {
		return loader.retries;
	}
}
