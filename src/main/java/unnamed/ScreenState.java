package unnamed;

import java.util.Vector;

/**
 * One screen of the main UI: its root node, soft-key binding, remembered focus and arguments.
 */
public final class ScreenState {
	private final Node node;
	private ScreenTask listener;
	private Node focus;
	private ScreenArgs args;
	private boolean menuEnabled;

	/**
	 * The nodes of the tree that have no listener yet get the screen's.
	 */
	public ScreenState(Node node, DisplayContext context, CommandBar commandBar) {
		this.node = node;
		// Binds the whole tree once, at construction; nodes added later are not bound here.
		bind(node, context);
	}

	private static void bind(Node node, DisplayContext context) {
		// Only nodes with no context get the screen's listener, so a listener given at build time
		// is kept. The walk is depth-first over every item.
		if (node.context == null) {
			node.setCommandListener(context);
		}
		Vector items = node.getItems();
		for (int i = 0; i < items.size(); i++) {
			bind((Node) items.elementAt(i), context);
		}
	}

	public final void setListener(ScreenTask listener) {
		this.listener = listener;
	}

	/**
	 * Lets the binding fill the (already cleared) command bar.
	 */
	public final void refreshCommands() {
		if (this.listener != null) {
			this.listener.execute();
		}
	}

	/**
	 * On a menu screen the select key first goes to the middle soft key.
	 */
	public final void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	public final boolean handlesSelect() {
		return this.menuEnabled;
	}

	public final Node getNode() {
		return this.node;
	}

	public final Node getContent() {
		return this.node;
	}

	/**
	 * The remembered focus, else the first visible focusable node of the screen.
	 */
	public final Node getFocus() {
		// The scanned node is not stored: each call rescans until rememberFocus is called. The
		// result is null when nothing is visible and focusable.
		if (this.focus == null) {
			for (Node n = this.node.nextItem(false); n != null; n = n.nextItem(false)) {
				if (n.isVisible() && n.isFocusable()) {
					return n;
				}
			}
		}
		return this.focus;
	}

	public final void rememberFocus(Node focus) {
		this.focus = focus;
	}

	public final void setDefaultAction(ActionItem item) {
		// The default action is simply the remembered focus, so a later rememberFocus replaces it.
		this.focus = item;
	}

	public final void setArgs(ScreenArgs args) {
		this.args = args;
	}

	public final String getTitle() {
		// With no args the screen has no title; the same holds for getStatusText.
		return this.args == null ? null : this.args.getTitle();
	}

	public final String getStatusText() {
		return this.args == null ? null : this.args.getStatusText();
	}

	/**
	 * The screen itself consumes no key; they go on to the focused item (true = not consumed).
	 */
	public final boolean handleKey(int keyCode, int action) {
		return true;
	}
}
