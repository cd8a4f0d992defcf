package unnamed;

/**
 * Thread that runs MainCanvas.initApp: loads texts and properties and creates the application
 * while the splash is shown.
 */
public final class StartupThread extends Thread {
	private final MainCanvas canvas;

	public StartupThread(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Runs off the UI thread, so the splash can paint while the app loads.
	 */
	public final void run() {
		MainCanvas.initApp(canvas);
	}
}
