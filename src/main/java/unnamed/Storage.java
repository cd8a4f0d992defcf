package unnamed;

/**
 * The application's default key to bytes store (RMS store "chatapp"), used statically.
 */
public final class Storage {
	/**
	 * One store is shared by every caller, so all keys share one namespace.
	 */
	private static final RecordStore store = new RecordStore(Integer.MAX_VALUE, "chatapp");

	private Storage() {
	}

	public static byte[] read(String key) {
		return store.read(key);
	}

	/** False when the data does not fit. */
	public static boolean write(String key, byte[] data) {
		return store.write(key, data);
	}

	public static void delete(String key) {
		store.delete(key);
	}

	public static void clear() {
		store.clear();
	}

	/** Bytes of room left for new data. */
	public static int getFreeSpace() {
		return store.getFreeSpace();
	}
}
