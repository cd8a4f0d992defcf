package unnamed;

import java.util.Vector;

/**
 * Runs the registered tasks once per frame of MainCanvas's loop (animations such as spinners).
 */
public final class FrameScheduler {
	private static final FrameScheduler instance = new FrameScheduler();
	private final Vector tasks = new Vector();

	private FrameScheduler() {
	}

	public static FrameScheduler getInstance() {
		return instance;
	}

	public final synchronized void add(Runnable task) {
		// A task added twice still runs once per frame.
		if (!tasks.contains(task)) {
			tasks.addElement(task);
		}
	}

	public final synchronized void remove(Runnable task) {
		tasks.removeElement(task);
	}

	/** Called by MainCanvas every frame. */
	public final void tick() {
		Runnable[] current;
		synchronized (this) {
			// Tasks run on a copy, outside the lock, so a task may add or remove tasks while
			// running.
			current = new Runnable[tasks.size()];
			tasks.copyInto(current);
		}
		for (int i = 0; i < current.length; i++) {
			current[i].run();
		}
	}
}
