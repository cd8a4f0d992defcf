package unnamed;

/**
 * Remembers the MainScreen whose menus were built last, the one keys and menus navigate.
 */
public final class Navigation {
	private static MainScreen screen;

	public static void attach(MainScreen main) {
		// Each call replaces the screen before; getScreen gives null until the first attach.
		screen = main;
	}

	public static MainScreen getScreen() {
		return screen;
	}
}
