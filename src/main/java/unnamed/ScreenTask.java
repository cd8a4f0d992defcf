package unnamed;

/**
 * Soft-key binding of a screen: execute() fills the command bar each time the keys are refreshed.
 */
public abstract class ScreenTask {
	protected final MainScreen screen;
	private final SoftKeys keys;

	protected ScreenTask(MainScreen screen) {
		this(screen, null);
	}

	protected ScreenTask(MainScreen screen, SoftKeys keys) {
		this.screen = screen;
		this.keys = keys;
	}

	/**
	 * Runs on every refresh of the keys, after the bar is cleared, so it has to fill the bar anew
	 * each time.
	 */
	public abstract void execute();

	/**
	 * Puts the binding's fixed keys, if it has any, into the command bar.
	 */
	public void applyDefaults() {
		// A binding made without SoftKeys leaves the bar as execute() fills it.
		if (this.keys != null) {
			this.keys.apply(this.screen.getCommandBar());
		}
	}
}
