/*
 * Builds and draws the contact list as a vector of rows: an optional banner ad, then the
 * recent-chats group and its items when shown and expanded, then every visible item of the
 * command-queue group. The panel registers as listener and observer of those groups, and their
 * callbacks only set the dirty flag. The next paint or key event then calls reload, which rebuilds
 * rows and tops together. Selection is kept as an index and as the entry itself, so a reload can
 * find the same entry again. Keys and pointer gestures move the selection (posting event 33),
 * scroll, toggle groups or post event 32 for the chosen entry.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.PresenceState;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.Resources;

/**
 * The contact list on screen: one row per visible group or buddy, fire posting Event(this, 32, entry).
 */
public final class ContactsPanel extends Node implements ChangeListener, Visitor {
	private final ChatGroup root;
	private Vector rows = new Vector();
	/** Top of each row and, last, the total height. */
	private int[] tops = new int[1];
	private BannerAdScreen banner;
	private AdSource bannerAd;
	private int selected;
	private ItemSource selectedEntry;
	/**
	 * Starts at -1, so the first applySettings call always counts as a change of sorting.
	 */
	private int sortBy = -1;
	private int showBy;
	private boolean hideOffline;
	/**
	 * Callbacks only raise this flag; paint and handleKey test it and reload, so the rows are
	 * rebuilt at the next drawing or key rather than inside the callback.
	 */
	private volatile boolean dirty = true;
	/**
	 * True when the current press landed on the row that was already selected; only then may the
	 * release open it.
	 */
	private boolean pressedSelected;
	private boolean dragged;
	/**
	 * Pointer y at the press or at the last drag step, the origin for the next drag step.
	 */
	private int pressY;
	/** The contacts' pictures scaled to a row, by the picture cache's image. */
	private final Hashtable thumbs = new Hashtable();

	public ContactsPanel(String name, DisplayContext ctx) {
		super(name);
		setCommandListener(ctx);
		setFocusable(true);
		root = MessengerApp.getInstance().getCommandQueue();
		root.setListener(this);
		root.setObserver(this);
		RecentChats.getInstance().getChatList().setListener(this);
	}

	/** Regroups the roster when the sorting or naming changed (rebuildTree), else only redraws. */
	public final void applySettings(int sortBy, int showBy, boolean hideOffline, boolean rebuildTree) {
		// A change of hideOffline alone never regroups; it only filters the rows at reload.
		boolean regroup = sortBy != this.sortBy || showBy != this.showBy;
		this.sortBy = sortBy;
		this.showBy = showBy;
		this.hideOffline = hideOffline;
		if (regroup && rebuildTree) {
			// The new grouping needs a new screen, so the rows are not rebuilt here; the new
			// values are already stored above for that screen to read.
			MessengerApp.getInstance().showScreen(sortBy, showBy);
		} else {
			rebuild();
		}
	}

	public final void applySettings(int sortBy, int showBy, boolean hideOffline) {
		applySettings(sortBy, showBy, hideOffline, true);
	}

	public final void applyViewOptions(int sortBy, int showBy, boolean hideOffline) {
		applySettings(sortBy, showBy, hideOffline, true);
	}

	public final void applyContactOptions(int sortBy, int showBy, boolean hideOffline) {
		applySettings(sortBy, showBy, hideOffline, true);
	}

	public final boolean isHidingOffline() {
		return hideOffline;
	}

	/** After the roster was regrouped: listens to it again and rebuilds the rows. */
	public final void rebuild() {
		root.setListener(this);
		root.setObserver(this);
		RecentChats.getInstance().getChatList().setListener(this);
		reload();
	}

	/** Rebuilds the rows, keeping the selected entry selected where it is still shown. */
	public final void reload() {
		dirty = false;
		Vector list = new Vector();
		AdSource ad = AdManager.getInstance().getAd(0);
		if (ad == null) {
			banner = null;
		} else {
			// The banner is rebuilt only when the ad object changes, but it is laid out to the
			// current width on every reload.
			if (banner == null || bannerAd != ad) {
				banner = new BannerAdScreen(ad);
				bannerAd = ad;
			}
			banner.layout(width);
			list.addElement(banner);
		}
		RecentChatList recent = RecentChats.getInstance().getChatList();
		if (MessengerApp.getInstance().getSettings().isShowRecentChats()) {
			list.addElement(recent);
			if (recent.isExpanded()) {
				// The recent chats' items follow their group row only while it is expanded.
				recent.items.copyTo(list);
			}
		}
		// Rows whose item comes back null are skipped, so rows may be fewer than count.
		int count = root.countVisible(hideOffline);
		for (int i = 0; i < count; i++) {
			ItemSource item = root.getItem(i, hideOffline);
			if (item != null) {
				list.addElement(item);
			}
		}
		int[] offsets = new int[list.size() + 1];
		for (int i = 0; i < list.size(); i++) {
			Object row = list.elementAt(i);
			// Node rows such as the banner report their own height; every other row uses
			// rowHeight.
			offsets[i + 1] = offsets[i] + (row instanceof Node ? ((Node) row).getHeight() : rowHeight());
		}
		// The old entry keeps its selection when it is still listed; otherwise the old index is
		// clamped to the last row, and on an empty list select clamps -1 to 0 with a null entry.
		int index = selectedEntry == null ? -1 : list.indexOf(selectedEntry);
		// Rows and tops must be assigned before select, which reads rows.
		rows = list;
		tops = offsets;
		select(index >= 0 ? index : Math.min(selected, list.size() - 1), false);
		contentHeight = offsets[list.size()];
		// As a page the height is fixed and only the scroll is clamped; inline, the panel grows to
		// its content, at least one row high.
		if (viewport) {
			scrollTo(scrollY);
		} else {
			height = Math.max(rowHeight(), contentHeight);
		}
	}

	public final void onChanged(boolean structural) {
		dirty = true;
	}

	public final void visit(ChatGroup group) {
		dirty = true;
	}

	public final void reset() {
		dirty = true;
	}

	/** The page remembers the list as its focused item, so coming back to the tab focuses it. */
	public final void updateFocus() {
		if (isFocused() && parent instanceof Conversation) {
			((Conversation) parent).setFocusedItem(this);
		}
	}

	public final ItemSource getSelectedEntry() {
		return selectedEntry;
	}

	public final boolean isAtFirst() {
		return selected <= 0;
	}

	public final boolean isAtLast() {
		return selected >= rows.size() - 1;
	}

	public final void selectFirst() {
		select(0, true);
	}

	public final void selectLast() {
		select(rows.size() - 1, true);
	}

	/** Expands or collapses the selected group. */
	public final void toggleGroup() {
		if (selectedEntry instanceof ChatGroup) {
			ChatGroup group = (ChatGroup) selectedEntry;
			group.setExpanded(!group.isExpanded());
			reload();
			context.handleEvent(new Event(this, 33, null));
		}
	}

	private void select(int index, boolean notify) {
		Vector list = rows;
		selected = Math.max(0, index);
		// An index past the end leaves the index in place but clears the entry.
		selectedEntry = selected < list.size() ? (ItemSource) list.elementAt(selected) : null;
		if (notify) {
			showSelected();
			context.handleEvent(new Event(this, 33, null));
		}
	}

	/** Scrolls the list so the selected row shows. */
	private void showSelected() {
		int[] offsets = tops;
		// Guards against tops not covering the selected row, e.g. an empty list whose tops has a
		// single element.
		if (selected + 1 >= offsets.length) {
			return;
		}
		if (offsets[selected] < scrollY) {
			// A row above the view is aligned to the top; one below is aligned to the bottom, e.g.
			// a bottom of 120 with height 100 scrolls to 20.
			scrollTo(offsets[selected]);
		} else if (offsets[selected + 1] > scrollY + height) {
			scrollTo(offsets[selected + 1] - height);
		}
	}

	private static int rowHeight() {
		// At least 18 px, else the font height plus 4; a 16 px font gives 20.
		return Math.max(18, Form.fonts[0].getHeight() + 4);
	}

	/** As the page of its group: the list scrolls inside the height it is given. */
	protected final void layout() {
		viewport = true;
		reload();
	}

	public final void layout(int width) {
		viewport = false;
		setWidth(width);
		reload();
	}

	/**
	 * Uses the MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; false means the key was
	 * used, true leaves it to the caller, e.g. UP on the first row.
	 */
	public final boolean handleKey(int keyCode, int action) {
		if (dirty) {
			reload();
		}
		if (action == 1 && selected > 0) {
			select(selected - 1, true);
			return false;
		}
		if (action == 6 && selected < rows.size() - 1) {
			select(selected + 1, true);
			return false;
		}
		// LEFT collapses an expanded group and RIGHT expands a collapsed one; otherwise the key
		// falls through.
		if ((action == 2 || action == 5) && selectedEntry instanceof ChatGroup && ((ChatGroup) selectedEntry).isExpanded() == (action == 2)) {
			toggleGroup();
			return false;
		}
		// A Node row such as the banner handles fire itself.
		if (action == 8 && selectedEntry instanceof Node) {
			return ((Node) selectedEntry).handleKey(keyCode, action);
		}
		if (action == 8 && selectedEntry != null) {
			context.handleEvent(new Event(this, 32, selectedEntry));
			return false;
		}
		return true;
	}

	/**
	 * A press selects the row under it, a drag scrolls, and a release on a row that was already
	 * selected opens it.
	 */
	public final void handlePointer(int px, int py, int type) {
		int[] offsets = tops;
		int row = 0;
		// Finds the last row whose top is at or above the content y; with tops {0, 30, 48, 66} and
		// py + scrollY of 40 this stops at row 1.
		while (row + 1 < offsets.length - 1 && py + scrollY >= offsets[row + 1]) {
			row++;
		}
		if (type == 1) {
			if (!isFocused()) {
				MessengerApp.getInstance().getNavigator().setFocus(this);
			}
			pressY = py;
			dragged = false;
			pressedSelected = row == selected;
			if (row < rows.size() && row != selected) {
				select(row, true);
			}
		} else if (type == 2 && (dragged || Math.abs(py - pressY) > 4)) {
			dragged = true;
			scrollTo(scrollY + pressY - py);
			pressY = py;
		} else if (type == 3 && !dragged && pressedSelected && row == selected) {
			// A release without drag on the row that was selected before the press acts as fire.
			handleKey(-1, 8);
		}
	}

	public final void paint(Graphics g) {
		if (dirty) {
			reload();
		}
		Vector list = rows;
		int[] offsets = tops;
		Font font = Form.fonts[0];
		// Rows and tops out of step, like an empty list, show the no-contacts text instead.
		if (list.isEmpty() || offsets.length != list.size() + 1) {
			g.setColor(0x808080);
			g.setFont(font);
			g.drawString(Resources.getInstance().translate("%TXT_NO_CONTACTS%"), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// The clip is turned into content coordinates so rows outside it are skipped and the loop
		// stops at the first row below it.
		int clipTop = g.getClipY() - y + scrollY;
		int clipBottom = clipTop + g.getClipHeight();
		for (int i = 0; i < list.size() && offsets[i] < clipBottom; i++) {
			int ry = y - scrollY + offsets[i];
			int h = offsets[i + 1] - offsets[i];
			if (offsets[i + 1] <= clipTop) {
				continue;
			}
			if (list.elementAt(i) instanceof Node) {
				Node node = (Node) list.elementAt(i);
				node.setX(x);
				node.setY(ry);
				// Node rows draw their own highlight, which shows only while the panel has focus.
				node.setSelected(i == selected && isFocused());
				node.paint(g);
				continue;
			}
			if (i == selected && isFocused()) {
				Resources.fillGradient(g, x, ry, width, h, ColorTable.lookup(Resources.focusTopColor), ColorTable.lookup(Resources.focusBottomColor));
			}
			paintRow(g, list.elementAt(i), x + 2, ry, h);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void paintRow(Graphics g, Object row, int rx, int ry, int h) {
		Font font = Form.fonts[0];
		int ty = ry + (h - font.getHeight()) / 2;
		if (row instanceof ChatGroup) {
			ChatGroup group = (ChatGroup) row;
			g.setFont(Form.fonts[1]);
			g.setColor(0x333333);
			// Collapsed groups read "+ " and expanded ones "- "; other groups add online and total
			// counts, e.g. 10 items with 4 offline gives " (6/10)".
			String text = (group.isExpanded() ? "- " : "+ ") + group;
			if (!(group instanceof RecentChatList)) {
				text += " (" + (group.getItemCount() - group.getOfflineCount()) + "/" + group.getItemCount() + ")";
			}
			// Each depth level indents 8 px; a negative depth counts as 0.
			g.drawString(text, rx + 8 * Math.max(0, group.getDepth()), ty, Graphics.TOP | Graphics.LEFT);
		} else if (row instanceof Buddy) {
			Buddy buddy = (Buddy) row;
			rx += 8 * Math.max(0, buddy.getDepth());
			g.setColor(presenceColor(buddy.getPresence()));
			g.fillArc(rx, ry + h / 2 - 4, 8, 8, 0, 360);
			// After the 8 px presence dot the text starts 12 px on, plus a row height more when
			// pictures are shown.
			rx += 12;
			if (MessengerApp.getInstance().getSettings().isShowDp()) {
				g.drawImage(thumb(buddy.getPictureUrl(), h - 2), rx, ry + 1, Graphics.TOP | Graphics.LEFT);
				rx += h;
			}
			g.setFont(buddy.isUnread() ? Form.fonts[1] : font);
			g.setColor(buddy.isBlocked() ? 0x999999 : 0x000000);
			// showBy 1 labels by getName, any other value by the display name.
			String label = showBy == 1 ? buddy.getName() : buddy.getDisplayName();
			if (buddy.isTyping()) {
				label += " " + Resources.getInstance().translate("%TXT_TYPING%");
			}
			g.drawString(label, rx, ty, Graphics.TOP | Graphics.LEFT);
			String status = buddy.getStatusMessage();
			if (status != null && status.length() > 0) {
				g.setColor(0x808080);
				// The status follows the label, measured in the label's font (bold when unread).
				g.drawString(" " + status, rx + g.getFont().stringWidth(label), ty, Graphics.TOP | Graphics.LEFT);
			}
		} else if (row instanceof ArgsHolder) {
			Resources.getInstance().setColor(0x808080);
			Resources.getInstance().drawLine(g, ((ArgsHolder) row).getValues(), rx + 8, ty, false, false, 0);
		}
	}

	/** The contact's picture from the picture cache (its placeholder until loaded), scaled once. */
	private Image thumb(String url, int size) {
		Image picture = MessengerApp.getInstance().getRoster().getImage(url);
		// Keyed by the cached image object, so the placeholder and the loaded picture get separate
		// thumbnails.
		Image thumb = (Image) thumbs.get(picture);
		if (thumb == null) {
			// Once more than 50 thumbnails are held, the whole table is dropped before adding.
			if (thumbs.size() > 50) {
				thumbs.clear();
			}
			thumb = Resources.scaleImage(picture, size, size);
			thumbs.put(picture, thumb);
		}
		return thumb;
	}

	private static int presenceColor(PresenceState presence) {
		// Online is green, away or idle yellow, busy red, and any other state grey.
		if (presence == PresenceState.ONLINE) {
			return 0x33cc33;
		}
		if (presence == PresenceState.AWAY || presence == PresenceState.IDLE) {
			return 0xffcc00;
		}
		if (presence == PresenceState.BUSY) {
			return 0xcc3333;
		}
		return 0xbbbbbb;
	}
}
