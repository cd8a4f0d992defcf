package unnamed;

/**
 * A page of the tabbed root that holds several named forms and shows one at a time, e.g. the
 * settings accounts list with its edit forms, or the contact tree with its side panels.
 */
public class Group extends Conversation {
	private Node current;

	public Group(String name, DisplayContext context) {
		super(name, context);
	}

	/** The first form added is shown; later ones stay hidden until showPanel picks them. */
	public void add(Node form) {
		super.add(form);
		if (current == null) {
			current = form;
		} else {
			// Every form after the first is hidden as it is added.
			form.setVisible(false);
		}
	}

	public void insert(Node form, int index) {
		super.insert(form, index);
		if (current == null) {
			current = form;
		} else {
			// An insert at index 0 does not become the shown form.
			form.setVisible(false);
		}
	}

	public void remove(Node form) {
		super.remove(form);
		if (form == current) {
			// Removing the shown form shows the first remaining one.
			current = items.isEmpty() ? null : (Node) items.firstElement();
			if (current != null) {
				current.setVisible(true);
			}
		}
	}

	public void removeAll() {
		super.removeAll();
		current = null;
	}

	/** The direct form of that name, or null. */
	public final Form getForm(String name) {
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			if (name.equals(n.getName())) {
				// The first match decides, so a non-Form of that name gives null.
				return n instanceof Form ? (Form) n : null;
			}
		}
		return null;
	}

	public final Node getCurrentPanel() {
		return current;
	}

	public final String getCurrentPanelName() {
		return current == null ? null : current.getName();
	}

	/** Shows the form of that name from its top; an unknown name changes nothing. */
	public final void showPanel(String name) {
		Node next = null;
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			if (name.equals(n.getName())) {
				// There is no break, so the last form of that name wins.
				next = n;
			}
		}
		if (next == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			n.setVisible(n == next);
		}
		current = next;
		current.scrollY = 0;
		// A group without width is not laid out yet. Its first layout shows the new form.
		if (width > 0) {
			updateLayout();
		}
	}

	/** The first visible focusable node of the form shown, or null. */
	public final Node getDefaultFocus() {
		if (current == null) {
			return null;
		}
		if (current.isFocusable()) {
			return current;
		}
		// The walk ends at the first node outside the shown form.
		for (Node n = current.nextItem(false); n != null && current.contains(n); n = n.nextItem(false)) {
			if (n.isVisible() && n.isFocusable()) {
				return n;
			}
		}
		return null;
	}

	/** The form shown gets the whole box and scrolls inside it. */
	protected void updateLayout() {
		viewport = true;
		// The group never scrolls. The shown form gets the whole box and scrolls by its own
		// layout.
		contentHeight = layoutHeight = height;
		scrollY = 0;
		if (current != null) {
			laying = true;
			current.setX(0);
			current.setY(0);
			current.setWidth(width);
			current.setHeight(height);
			current.layout();
			laying = false;
		}
	}
}
