package unnamed;

import com.ralnerex.messenger.Resources;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows alerts over the current screen one at a time (Messages are modal, Notices are toasts),
 * the options popup of a soft key and the banner popup.
 */
public final class AlertQueue {
	private final MainScreen screen;
	private final Vector queue = new Vector();
	private SelectList menu;
	private Popup popup;
	private long shownAt;

	public AlertQueue(MainScreen screen) {
		this.screen = screen;
	}

	public final void show(Message message) {
		this.queue.addElement(message);
		// Only the front alert is shown; later ones wait. Showing runs only when this one became
		// the front.
		if (this.queue.size() == 1) {
			this.showing();
		}
	}

	public final void show(Popup popup) {
		// The popup is only stored; it takes no part in the queue or the soft keys.
		this.popup = popup;
	}

	/**
	 * Shows the options popup of a soft key; null closes it.
	 */
	public final void showMenu(SelectList menu) {
		this.menu = menu;
		if (menu != null) {
			menu.layout();
		}
		this.screen.refreshCommands();
	}

	private Message current() {
		return this.queue.isEmpty() ? null : (Message) this.queue.firstElement();
	}

	private boolean isModal() {
		// Notices are toasts and take neither keys nor soft keys.
		return this.current() != null && !(this.current() instanceof Notice);
	}

	/**
	 * A new alert came to the front: it is laid out, timed and gets the soft keys.
	 */
	private void showing() {
		this.shownAt = System.currentTimeMillis();
		Message message = this.current();
		if (message != null) {
			// The alert is fitted between the status bar and the command bar.
			message.place(this.screen.getStatusBar().getHeight(), MainCanvas.getScreenHeight() - this.screen.getCommandBar().getHeight());
		}
		// This also runs with an empty queue, so the soft keys go back to the screen.
		this.screen.refreshCommands();
	}

	public final boolean isShowing() {
		return this.menu != null || this.current() != null;
	}

	/**
	 * The options popup and modal alerts supply their own soft keys.
	 */
	public final boolean applyCommands(CommandBar bar) {
		if (this.menu != null) {
			bar.setCommand(1, Resources.getInstance().translate("%TXT_SELECT%"), -1, null);
			// Select carries -1, and Back carries MENU_BACK.
			bar.setCommand(2, Resources.getInstance().translate("%TXT_BACK%"), Event.MENU_BACK, null);
			return true;
		}
		if (this.isModal()) {
			this.current().applyButtons(bar);
			return true;
		}
		return false;
	}

	/**
	 * Closes the alert with the id, wherever it is in the queue.
	 */
	public final void close(String id) {
		for (int i = 0; i < this.queue.size(); i++) {
			// Only the first alert with the id is removed. A new front is shown only if the
			// removed one was the front.
			if (id.equals(((Message) this.queue.elementAt(i)).getName())) {
				this.queue.removeElementAt(i);
				if (i == 0) {
					this.showing();
				}
				return;
			}
		}
	}

	/**
	 * Closes the front alert, or with all every alert and the options popup.
	 */
	public final void clear(boolean all) {
		if (all) {
			this.queue.removeAllElements();
			this.menu = null;
		} else if (!this.queue.isEmpty()) {
			this.queue.removeElementAt(0);
		}
		// Runs even when nothing was removed, restarting the shown time and refreshing the soft
		// keys.
		this.showing();
	}

	/**
	 * The id of the front alert, or null.
	 */
	public final String getCurrentId() {
		return this.current() == null ? null : this.current().getName();
	}

	/**
	 * The payload of the front alert, or null.
	 */
	public final Object getCurrentData() {
		return this.current() == null ? null : this.current().getData();
	}

	/**
	 * True = not consumed. The options popup and modal alerts take every key; select on an
	 * alert is its middle button.
	 */
	public final boolean handleKey(int keyCode, int action) {
		if (this.menu != null) {
			this.menu.handleKey(keyCode, action);
			// Here false means consumed, the reverse of handlePointer.
			return false;
		}
		if (this.isModal()) {
			// Action 8 goes to the command bar's select, so it acts as the middle button.
			if (action == 8) {
				this.screen.getCommandBar().performSelect();
			} else {
				this.current().handleKey(keyCode, action);
			}
			return false;
		}
		return true;
	}

	/**
	 * True = consumed.
	 */
	public final boolean handlePointer(int x, int y, int type) {
		if (this.menu != null) {
			this.menu.handlePointer(x, y, type);
			return true;
		}
		if (this.isModal()) {
			Message message = this.current();
			// Pointer coordinates are made relative to the message box.
			message.handlePointer(x - message.x, y - message.y, type);
			return true;
		}
		return this.popup != null && this.popup.handlePointer(x, y, type, MainCanvas.getScreenHeight() - this.screen.getCommandBar().getHeight());
	}

	public final void update() {
		if (this.current() != null) {
			this.current().place(this.screen.getStatusBar().getHeight(), MainCanvas.getScreenHeight() - this.screen.getCommandBar().getHeight());
		}
		if (this.menu != null) {
			this.menu.layout();
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		int bottom = MainCanvas.getScreenHeight() - this.screen.getCommandBar().getHeight();
		if (this.popup != null && this.popup.isShowing()) {
			this.popup.paint(g, bottom);
		}
		Message message = this.current();
		// An expired notice is dropped while painting, so notices time out only when the screen
		// repaints.
		if (message instanceof Notice && ((Notice) message).isExpired(System.currentTimeMillis() - this.shownAt)) {
			this.clear(false);
			message = this.current();
		}
		if (message != null) {
			message.paintBox(g);
		}
		if (this.menu != null) {
			// The clip is reset before the menu, which is drawn last, on top.
			g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
			this.menu.paint(g);
		}
	}
}
