package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;

/**
 * A titled block whose content rows are shown or folded away; select on it (or a tap on its
 * title) switches between the two.
 */
public class ExpandableText extends Form {
	protected final ActionItem header;
	private final String title;
	private String tail = "";
	private boolean expanded;

	public ExpandableText(String name, String title, boolean expanded, DisplayContext context) {
		super(name, context);
		this.title = null == title ? "" : title;
		this.expanded = expanded;
		setFocusable(true);
		// The header text starts with the fold mark. The header is not focusable, so focus and
		// select land on the block itself.
		header = new ActionItem("", mark() + this.title, context);
		header.setFocusable(false);
		header.setFontIndex(Resources.BOLD_FONT);
		add(header);
	}

	private String mark() {
		return expanded ? "[-] " : "[+] ";
	}

	/**
	 * The title line reads mark, title and the given tail.
	 */
	protected final void setTitleTail(String tail) {
		this.tail = tail;
		header.setText(mark() + title + tail);
	}

	/**
	 * Adds a content row, hidden while folded.
	 */
	public void addItem(Node item) {
		item.setVisible(expanded);
		add(item);
		if (null != getParent()) {
			getParent().updateLayout();
		}
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		header.setText(mark() + title + tail);
		for (int i = 0; i < items.size(); i++) {
			// Only the content rows fold. The title line always stays shown.
			if (items.elementAt(i) != header) {
				((Node) items.elementAt(i)).setVisible(expanded);
			}
		}
		// Showing or hiding rows changes this block's height, so it restacks first and then its
		// parent places it again.
		updateLayout();
		if (null != getParent()) {
			getParent().updateLayout();
		}
		repaint();
	}

	public void paint(Graphics g) {
		// While the block is focused, the title uses the focused colours without drawing its own
		// highlight.
		header.setPlain(isFocused());
		super.paint(g);
	}

	public boolean handleKey(int keyCode, int action) {
		if (8 == action && isFocused()) {
			setExpanded(!expanded);
			// False means the key was used here. True passes it on.
			return false;
		}
		return true;
	}

	/**
	 * The title line belongs to this block; the content rows get their own taps.
	 */
	public void handlePointer(int px, int py, int type) {
		if (py < header.y + header.height) {
			// Type 1 on an unfocused title moves focus here. Type 3 on a focused title toggles as
			// select would.
			if (1 == type && !isFocused() && isEnabled()) {
				MessengerApp.getInstance().getNavigator().setFocus(this);
			} else if (3 == type && isFocused()) {
				handleKey(-1, 8);
			}
		} else {
			super.handlePointer(px, py, type);
		}
	}
}
