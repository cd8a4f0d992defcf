package unnamed;

import com.ralnerex.messenger.Resources;

/**
 * A short toast: shown without soft keys over the screen and closed by its queue after a timeout.
 */
public final class Notice extends Message {
	/**
	 * Milliseconds, in the same unit as shownFor.
	 */
	private int timeout = 3000;
	private boolean autoClose = true;

	public Notice(String id, String text, String icon, DisplayContext listener, Object payload, AlertQueue queue) {
		super(id, text, null, icon, 0, listener, payload);
	}

	/**
	 * The text is "%TXT_key%".
	 */
	public Notice(String id, String key, int type, DisplayContext listener, Object payload) {
		super(id, Resources.getInstance().translate("%TXT_" + key + "%"), null, null, type, listener, payload);
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/**
	 * True once an auto-closing notice has shown for its timeout.
	 */
	final boolean isExpired(long shownFor) {
		// With autoClose off the notice never expires, whatever the timeout.
		return this.autoClose && shownFor >= this.timeout;
	}
}
