package unnamed;

import com.ralnerex.messenger.MessengerApp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tabbed root of the main screens: a header naming the current page and one page (Conversation)
 * shown below it. Left and right switch pages. Only the current page is in the node tree, so
 * focus walks stay on it; getItems() lists every page.
 */
public final class ContactPicture extends Node {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private final Vector pages = new Vector();
	private Conversation current;
	private boolean switchable = true;

	public ContactPicture(String name) {
		super(name);
	}

	public final Vector getItems() {
		return this.pages;
	}

	public final Vector getPanels() {
		return this.pages;
	}

	public final Vector getConversations() {
		return this.pages;
	}

	public final void add(Node page) {
		// -1 appends.
		this.insert(page, -1);
	}

	public final void addItem(Conversation page) {
		this.insert(page, -1);
	}

	/**
	 * An index out of range appends. The first page becomes the current one.
	 */
	public final void insert(Node page, int index) {
		if (index < 0 || index > this.pages.size()) {
			index = this.pages.size();
		}
		this.pages.insertElementAt(page, index);
		page.setParent(this);
		// The first page is shown without an event; later pages stay hidden until switched to.
		if (this.current == null) {
			this.showItem((Conversation) page);
		}
	}

	public final void remove(Node page) {
		int index = this.pages.indexOf(page);
		if (index < 0) {
			return;
		}
		this.pages.removeElementAt(index);
		page.setParent(null);
		// When the page shown goes, its neighbour is shown and the listener told (event 1), as
		// after a switch by the user.
		if (page == this.current) {
			this.current = null;
			// items holds only the current page, so it is emptied with it.
			this.items.removeAllElements();
			if (!this.pages.isEmpty()) {
				// Shows the left neighbour, or the new first page when the first one went; for
				// example, removing index 0 shows the page now at 0.
				this.openPage((Conversation) this.pages.elementAt(Math.max(0, index - 1)));
			}
		}
	}

	public final void removeAll() {
		for (int i = 0; i < this.pages.size(); i++) {
			((Node) this.pages.elementAt(i)).setParent(null);
		}
		this.pages.removeAllElements();
		this.items.removeAllElements();
		this.current = null;
	}

	public final void clear() {
		this.removeAll();
	}

	/**
	 * Deep search over every page, not only the current one.
	 */
	public final Node findItem(String name) {
		if (name.equals(this.getName())) {
			return this;
		}
		for (int i = 0; i < this.pages.size(); i++) {
			Node found = ((Node) this.pages.elementAt(i)).findItem(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final Node getSetting(String name) {
		return this.findItem(name);
	}

	/**
	 * The page with the name, or null.
	 */
	public final Conversation getItem(String name) {
		for (int i = 0; i < this.pages.size(); i++) {
			Conversation page = (Conversation) this.pages.elementAt(i);
			if (name.equals(page.getName())) {
				return page;
			}
		}
		return null;
	}

	public final Conversation getCurrentItem() {
		return this.current;
	}

	public final Conversation getActiveConversation() {
		return this.current;
	}

	public final int getCurrentIndex() {
		return this.pages.indexOf(this.current);
	}

	/**
	 * Makes the page the current one; it counts as read from now on.
	 */
	public final void showItem(Conversation page) {
		// A page not added here is ignored.
		if (page == null || !this.pages.contains(page)) {
			return;
		}
		this.current = page;
		// items always holds exactly the current page, so focus walks stay on it.
		this.items.removeAllElements();
		this.items.addElement(page);
		page.setUnread(false);
		this.layout();
	}

	/**
	 * The header shows the page title; it is redrawn every frame, so a changed unread state
	 * only needs a repaint.
	 */
	public final void updateConversation(Conversation page) {
		this.repaint();
	}

	/**
	 * While not switchable, left and right keep the current page.
	 */
	final void setSwitchable(boolean switchable) {
		this.switchable = switchable;
	}

	public final int getHeaderHeight() {
		return FONT.getHeight() + 6;
	}

	protected final void layout() {
		if (this.current != null) {
			// The page gets the whole area below the header.
			int header = this.getHeaderHeight();
			this.current.setX(0);
			this.current.setY(header);
			this.current.setWidth(this.width);
			this.current.setHeight(this.height - header);
			this.current.layout();
		}
	}

	public final void relayout() {
		this.layout();
	}

	/**
	 * Shows the page next to the current one (wrapping) and tells the listener (event 1).
	 */
	private void switchPage(int step) {
		int count = this.pages.size();
		if (count < 2 || this.current == null) {
			return;
		}
		// Wraps around; for example, with 3 pages, index 0 and step -1 give page 2.
		this.openPage((Conversation) this.pages.elementAt((this.getCurrentIndex() + step + count) % count));
	}

	/**
	 * Shows the page and tells the listener (event 1), which gives the page the focus.
	 */
	public final void openPage(Conversation page) {
		this.showItem(page);
		if (this.context != null) {
			this.context.handleEvent(new Event(this, 1, page));
		}
	}

	/**
	 * Left and right switch pages; a select nobody took goes to the middle soft key.
	 */
	public final boolean handleKey(int keyCode, int action) {
		// Game actions 2 and 5 are left and right; returning false marks the key as taken.
		if ((action == 2 || action == 5) && this.switchable) {
			this.switchPage(action == 2 ? -1 : 1);
			return false;
		}
		if (action == 8) {
			MessengerApp.getInstance().getNavigator().getCommandBar().performSelect();
			return false;
		}
		// True passes every other key on.
		return true;
	}

	/**
	 * A tap on the header's left or right third switches pages, on its middle re-selects the
	 * current page (event 2); other points go to the page.
	 */
	public final void handlePointer(int px, int py, int type) {
		if (py < this.getHeaderHeight()) {
			// Only type 3 pointer events act on the header.
			if (type == 3 && this.current != null) {
				// Splits the width into thirds; for example, width 240 and px 100 give 1, the
				// middle. Math.max avoids dividing by zero.
				int third = px * 3 / Math.max(1, this.width);
				if (third == 1) {
					if (this.context != null) {
						this.context.handleEvent(new Event(this, 2, this.current));
					}
				} else if (this.switchable) {
					this.switchPage(third == 0 ? -1 : 1);
				}
			}
			// Header taps never reach the page.
			return;
		}
		if (this.current != null) {
			// The page gets coordinates relative to its own origin.
			this.current.handlePointer(px - this.current.x, py - this.current.y, type);
		}
	}

	public final void paint(Graphics g) {
		int header = this.getHeaderHeight();
		// The caller's clip is saved so each part can restore it.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.translate(this.x, this.y);
		g.clipRect(0, 0, this.width, header);
		g.setColor(0x2E6DB4);
		g.fillRect(0, 0, this.width, header);
		g.setFont(FONT);
		g.setColor(0xFFFFFF);
		if (this.current != null) {
			g.drawString(this.current.getTitle(), this.width / 2, 3, Graphics.TOP | Graphics.HCENTER);
		}
		// The arrows and the unread marker only show while switching is possible.
		if (this.pages.size() > 1 && this.switchable) {
			g.drawString("<", 3, 3, Graphics.TOP | Graphics.LEFT);
			g.drawString(">", this.width - 3, 3, Graphics.TOP | Graphics.RIGHT);
			// One marker stands for any unread page; the current one was marked read when shown.
			for (int i = 0; i < this.pages.size(); i++) {
				if (((Conversation) this.pages.elementAt(i)).isUnread()) {
					g.setColor(0xFF8000);
					g.fillRect(this.width - 14, 4, 5, 5);
					break;
				}
			}
		}
		g.translate(-this.x, -this.y);
		g.setClip(cx, cy, cw, ch);
		if (this.current != null) {
			g.translate(this.x, this.y);
			// The page is painted clipped to its area below the header.
			g.clipRect(0, header, this.width, this.height - header);
			this.current.paint(g);
			g.translate(-this.x, -this.y);
			g.setClip(cx, cy, cw, ch);
		}
	}
}
