package unnamed;

import java.util.Enumeration;

/**
 * One grouping level of the contact tree: puts each buddy into the child group titleOf names.
 */
public abstract class Branch implements Ordering {
	protected final NameFormatter formatter;

	protected Branch(NameFormatter formatter) {
		this.formatter = formatter;
	}

	/** The title of the group the buddy belongs in. */
	protected abstract String titleOf(Buddy buddy);

	/** Place of a group among its siblings before the titles are compared. */
	protected int rank(ChatGroup group) {
		return 0;
	}

	/** Called once when the branch becomes the first branch of the group. */
	public void onAttach(ChatGroup group) {
	}

	/** Finds or makes (expanded) the child group for the buddy and adds the buddy to it. */
	public void placeEntry(Buddy buddy, LifestreamStore children, ChatGroup parent) {
		// titleOf must not return null, since equals is called on the title.
		String title = titleOf(buddy);
		ChatGroup child = null;
		// The loop does not stop at a match, so the last group with that title wins. Titles match
		// case-sensitively, though compare sorts ignoring case.
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			ChatGroup group = (ChatGroup) e.nextElement();
			if (title.equals(group.toString())) {
				child = group;
			}
		}
		if (child == null) {
			child = new ChatGroup(title, formatter.createOrdering(), parent);
			child.setExpanded(true);
			// onCreated runs only after the child is in the parent.
			parent.addChild(child);
			onCreated(child);
		}
		child.addEntry(buddy);
	}

	/** Called after a new child group is added. */
	protected void onCreated(ChatGroup group) {
	}

	public int compare(Object a, Object b) {
		ChatGroup x = (ChatGroup) a;
		ChatGroup y = (ChatGroup) b;
		// Ranks are subtracted, so they must stay far from the int limits.
		int c = rank(x) - rank(y);
		return c != 0 ? c : x.toString().toLowerCase().compareTo(y.toString().toLowerCase());
	}
}
