package unnamed;

/**
 * The bytes of a picture to upload, and the result of its upload once the server answers.
 */
public final class ImageData {
	public static final int PENDING = 0;
	public static final int DONE = 1;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;

	private final byte[] data;
	private int result = PENDING;

	public ImageData(byte[] data) {
		this.data = data;
	}

	public final byte[] getBytes() {
		return data;
	}

	public final int getSize() {
		return data == null ? 0 : data.length;
	}

	/** Called by the connection when the server has answered the upload. */
	public final synchronized void setResult(int result) {
		this.result = result;
		// Wakes any thread in waitResult.
		notifyAll();
	}

	public final synchronized int getResult() {
		return result;
	}

	/** Waits up to the given time for the server's answer and returns the result so far. */
	public final synchronized int waitResult(long millis) {
		// A result set earlier returns at once. The wait can end on timeout or interrupt and still
		// return PENDING.
		if (result == PENDING) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
			}
		}
		return result;
	}
}
