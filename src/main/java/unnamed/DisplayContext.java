package unnamed;

/**
 * Receiver of UI events: every item posts its events to the context it was built with.
 */
public interface DisplayContext {
	/**
	 * Every Event an item or loader posts is delivered here.
	 */
	void handleEvent(Event e);
}
