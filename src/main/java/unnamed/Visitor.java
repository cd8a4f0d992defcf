package unnamed;

/**
 * Observer of one contact-tree group: told when the group changes or is cleared.
 */
public interface Visitor {
	void visit(ChatGroup group);

	/**
	 * Called when the group is cleared; no group is passed.
	 */
	void reset();
}
