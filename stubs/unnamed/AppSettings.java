package unnamed;

/**
 * Stand-in for the handler / ad SDK that AppMIDlet hands itself to: it shows the application's
 * start screen at once, keeps the SDK settings (screen capture off), opens no menu of its own and
 * leaves URLs unchanged.
 */
public final class AppSettings {
	/**
	 * SDK settings: [3] capture mode (0 = screen capture off), [4] capture target, [5] "1" = send
	 * captures, [6] "1" = key 9 also captures.
	 */
	public static String[] values = { "0", "0", "0", "0", "", "0", "0" };
	/** The running engine. */
	public static AppSettings a;
	private final HandlerUIIFace midlet;

	public AppSettings(HandlerUIIFace midlet) {
		this.midlet = midlet;
		a = this;
		midlet.showStartScreen();
	}

	/** The handler menu: the stand-in has none, so the application's screen is shown again. */
	public final void b() {
		midlet.showStartScreen();
	}

	/** The URL to open for url: unchanged. */
	public static String a(String url) {
		return url;
	}
}
