package unnamed;

/**
 * A row of the contact tree: a buddy, a group or a placeholder row.
 */
public interface ItemSource {
	int getDepth();

	/** True for offline rows, which "hide offline" leaves out. */
	boolean isHighlighted();

	void setObserver(Visitor observer);
}
