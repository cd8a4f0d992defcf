package unnamed;

/**
 * A job for the BackgroundTaskQueue worker: execute() does the work, canRelease() tells whether
 * the finished job may be dropped when memory runs low.
 */
public interface BackgroundTask {
	void execute();

	/**
	 * Returning false keeps the finished job even when memory runs low.
	 */
	boolean canRelease();
}
