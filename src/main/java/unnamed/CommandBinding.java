package unnamed;

/**
 * Binding that always shows the same fixed soft keys.
 */
public class CommandBinding extends ScreenTask {
	public CommandBinding(MainScreen screen, SoftKeys keys) {
		super(screen, keys);
	}

	/**
	 * Each run only restores the default soft keys, so they never depend on any state.
	 */
	public void execute() {
		this.applyDefaults();
	}
}
