package unnamed;

/**
 * Order of the lifestream store: newest entry first, so the last one is the oldest.
 */
public final class StoreListener implements Ordering {
	public StoreListener(LifestreamManager manager) {
	}

	public final int compare(Object a, Object b) {
		long ta = ((LifestreamEntry) a).getTimestamp();
		long tb = ((LifestreamEntry) b).getTimestamp();
		// Compares rather than subtracting, so large timestamps cannot overflow an int. Equal
		// times give 0.
		return ta > tb ? -1 : (ta < tb ? 1 : 0);
	}
}
