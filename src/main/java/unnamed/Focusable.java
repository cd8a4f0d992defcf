package unnamed;

/**
 * Something drawn differently when focused (rich-text tokens, item icons); state 0 or 1.
 */
public interface Focusable {
	/**
	 * An icon of two frames shows frame 1 when focused and frame 0 otherwise.
	 */
	void setFocused(int state);
}
