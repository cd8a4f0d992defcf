package unnamed;

/**
 * Per-showing arguments of a screen: the title and status text the status bar shows with it.
 */
public final class ScreenArgs {
	/**
	 * Fixed at construction; a new showing of the screen needs a new ScreenArgs.
	 */
	private final String title;
	private final String statusText;

	public ScreenArgs(String title, String statusText) {
		this.title = title;
		this.statusText = statusText;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getStatusText() {
		return this.statusText;
	}
}
