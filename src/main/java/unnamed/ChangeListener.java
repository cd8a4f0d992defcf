package unnamed;

/**
 * Told when the contact tree changes; structural is true when a child group was added.
 */
public interface ChangeListener {
	/**
	 * A false flag means this change added no child group.
	 */
	void onChanged(boolean structural);
}
