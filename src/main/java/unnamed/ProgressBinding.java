package unnamed;

/**
 * Binding of the progress (loading) screen: the fixed Cancel key of the screen.
 */
public final class ProgressBinding extends CommandBinding {
	public ProgressBinding(MainScreen display, MainScreen screen, SoftKeys keys) {
		// Binds the given screen to the soft keys through CommandBinding.
		super(screen, keys);
	}
}
