/*
 * Runs a task once on its own thread after a wake time that can be moved while it waits, unless
 * cancel comes first.
 */
package unnamed;

/**
 * Thread that waits until the wake time and then runs the task, unless cancelled.
 */
public final class DelayedRunner extends Thread {
	private Runnable task;
	/**
	 * With the default of 0, the task runs as soon as the thread starts unless a later time has
	 * been set.
	 */
	private long wakeTime = 0;
	private boolean cancelled = false;
	public DelayedRunner(Runnable task) {
		this.task = task;
	}
	public final synchronized void cancel() {
		cancelled = true;
	}
	private synchronized long getWakeTime() {
		return wakeTime;
	}
	public final synchronized void setWakeTime(long time) {
		wakeTime = time;
		notifyAll();
	}
	public final void run() {
		synchronized (this) {
			// Each wakeup checks the clock again, so a time moved through setWakeTime's notifyAll
			// takes effect. cancel does not notify, so it is seen at the next wakeup.
			while (!cancelled) {
				long now = System.currentTimeMillis();
				long target = getWakeTime();
				if (now >= target) break;
				try {
					wait(target - now + 10);
				} catch (InterruptedException ignored) {
				}
			}
		}
		if (!cancelled) {
			task.run();
		}
	}
}
