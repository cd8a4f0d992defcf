package unnamed;

/**
 * Something that can be paused and resumed, such as the frame loop of MainCanvas.
 */
public interface Lifecycle {
	void resume();

	void pause();
}
