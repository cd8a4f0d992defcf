package unnamed;

/**
 * A form field that can be checked: level 0 neutral, 1 invalid (with a hint), 2 valid.
 */
public interface InputField {
	int getLevel();

	/**
	 * Only 0, 1 and 2 are meant; a hint matters only with level 1.
	 */
	void setLevel(int level);

	void setHint(String hint);

	/**
	 * True when the value was changed since its level was last set.
	 */
	boolean hasPendingInput();
}
