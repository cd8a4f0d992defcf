package unnamed;

/**
 * Binding of a screen without soft keys: the bar stays empty.
 */
public final class EmptyBinding extends ScreenTask {
	public EmptyBinding(MainScreen display, MainScreen screen) {
		super(screen);
	}

	/**
	 * Nothing to bind, so no soft key is set.
	 */
	public final void execute() {
	}
}
