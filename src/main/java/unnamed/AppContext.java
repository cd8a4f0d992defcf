package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Bounded in-memory cache: a byte[] weighs its length, any other value 1; the oldest entries go
 * when the total would pass maxSize. Putting null removes the key.
 */
public final class AppContext {
	private final int maxSize;
	private final Hashtable values = new Hashtable();
	private final Vector keys = new Vector();
	private int size;

	public AppContext(int maxSize) {
		this.maxSize = maxSize;
	}

	public final synchronized Object get(String key) {
		return values.get(key);
	}

	public final synchronized void put(String key, Object value) {
		// Dropping the old entry first takes its weight off the total and keeps the key from being
		// listed twice in keys.
		remove(key);
		if (value == null) {
			return;
		}
		int weight = weight(value);
		// Oldest keys go first. A value heavier than maxSize still goes in once the cache is
		// empty, so size can exceed maxSize.
		while (size + weight > maxSize && !keys.isEmpty()) {
			remove((String) keys.elementAt(0));
		}
		values.put(key, value);
		keys.addElement(key);
		size += weight;
	}

	private void remove(String key) {
		Object old = values.remove(key);
		if (old != null) {
			keys.removeElement(key);
			size -= weight(old);
		}
	}

	private static int weight(Object value) {
		return value instanceof byte[] ? ((byte[]) value).length : 1;
	}

	public final synchronized void clear() {
		values.clear();
		keys.removeAllElements();
		size = 0;
	}
}
