package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.UserSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the screen: three slots (0 left, 1 middle, 2 right), each
 * posting an event or opening a submenu. It also learns the soft-key codes on the key screens.
 */
public final class CommandBar implements DisplayContext {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private final MainScreen screen;
	private final MessengerApp app;
	/**
	 * Arrays are indexed by slot. A null label marks an empty slot, which fire() ignores.
	 */
	private final String[] labels = new String[3];
	private final int[] ids = new int[3];
	private final Event[][] menus = new Event[3][];
	private final Object[] payloads = new Object[3];
	private int leftKey;
	private int rightKey;
	private int height;
	private int pressed = -1;

	public CommandBar(MainScreen screen, MessengerApp app) {
		this.screen = screen;
		this.app = app;
		// Clearing sets every id to -1, which means no event, rather than 0.
		this.clear();
		this.update();
	}

	/**
	 * Reads the soft-key codes stored with the settings; 0 means not known yet.
	 */
	public final void init() {
		UserSettings settings = this.app.getSettings();
		this.leftKey = settings.getLeftKey();
		this.rightKey = settings.getRightKey();
		this.update();
	}

	public final boolean isConfigured() {
		// Learning goes on until both codes are known.
		return this.leftKey != 0 && this.rightKey != 0;
	}

	public final void refreshLabels() {
		this.update();
		this.screen.refreshCommands();
	}

	public final void update() {
		// Font height plus 3 pixels above and below; paint draws text at top + 3.
		this.height = FONT.getHeight() + 6;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void clear() {
		for (int i = 0; i < 3; i++) {
			this.setCommand(i, null, -1, null, null);
		}
	}

	public final void setCommand(int slot, String label, int id, Event[] menu) {
		this.setCommand(slot, label, id, menu, null);
	}

	public final void setCommand(int slot, String label, int id, Event[] menu, Object payload) {
		this.labels[slot] = label;
		this.ids[slot] = id;
		this.menus[slot] = menu;
		this.payloads[slot] = payload;
	}

	/**
	 * True = not consumed. While a code is unknown, the first non-game key pressed on a screen
	 * that shows only that soft key is taken as its code.
	 */
	public final boolean handleKey(int keyCode) {
		// Codes are learned only from negative key codes that are not game actions. The code goes
		// to a side only when that side's label is the only one shown, and never to both sides.
		if (!this.isConfigured() && keyCode < 0 && this.gameAction(keyCode) == 0) {
			UserSettings settings = this.app.getSettings();
			if (this.leftKey == 0 && keyCode != this.rightKey && this.onlySlot(0)) {
				this.leftKey = keyCode;
				// Stored with the settings so init() restores it on the next run.
				settings.setLeftKey(keyCode);
			} else if (this.rightKey == 0 && keyCode != this.leftKey && this.onlySlot(2)) {
				this.rightKey = keyCode;
				settings.setRightKey(keyCode);
			}
		}
		// keyCode != 0 keeps an unknown (0) code from matching.
		if (keyCode != 0 && keyCode == this.leftKey) {
			this.fire(0);
			return false;
		}
		if (keyCode != 0 && keyCode == this.rightKey) {
			this.fire(2);
			return false;
		}
		return true;
	}

	/**
	 * The middle (select) key: false when it posted an event or opened a menu.
	 */
	public final boolean performSelect() {
		// A middle label with neither event nor menu is not fired; true lets the caller treat it
		// as an ordinary select.
		if (this.labels[1] != null && (this.ids[1] != -1 || this.menus[1] != null)) {
			this.fire(1);
			return false;
		}
		return true;
	}

	/**
	 * True = consumed. Taps on the left and right thirds of the bar fire on release; the middle
	 * third fires only when it has an event or menu, otherwise the screen turns it into select.
	 */
	public final boolean handlePointer(int x, int y, int type) {
		int top = MainCanvas.getScreenHeight() - this.height;
		if (y < top) {
			// Releasing above the bar cancels a pending press.
			if (type == 3) {
				this.pressed = -1;
			}
			return false;
		}
		// Thirds of the width, e.g. on a 240-pixel screen x = 100 gives slot 1.
		int slot = x * 3 / MainCanvas.getScreenWidth();
		// Not consumed, so the screen turns the tap into select.
		if (slot == 1 && (this.labels[1] == null || this.ids[1] == -1 && this.menus[1] == null)) {
			return false;
		}
		if (type == 1) {
			this.pressed = slot;
		} else if (type == 3) {
			// A slot fires only when press and release land on it.
			if (this.pressed == slot) {
				this.fire(slot);
			}
			this.pressed = -1;
		}
		return true;
	}

	private void fire(int slot) {
		if (this.labels[slot] == null) {
			return;
		}
		if (this.menus[slot] != null) {
			Event[] menu = this.menus[slot];
			String[] names = new String[menu.length];
			for (int i = 0; i < menu.length; i++) {
				names[i] = menu[i].getLabel();
			}
			// The bar is the submenu's context, so the chosen entry comes back through
			// handleEvent.
			this.screen.getAlertQueue().showMenu(new SelectList(this.labels[slot], names, menu, this, false, 0, this.screen));
		} else if (this.ids[slot] != -1) {
			this.app.getDisplayManager().handleEvent(new Event(this.screen, this.ids[slot], this.labels[slot], this.payloads[slot]));
		} else if (slot == 1) {
			this.screen.pressSelect();
		}
	}

	/**
	 * A submenu entry was chosen: the menu closes and the entry's event goes on unchanged.
	 */
	public final void handleEvent(Event e) {
		// The menu is closed before the event goes on, so the event is handled with no menu open.
		this.screen.getAlertQueue().showMenu((SelectList) null);
		this.app.getDisplayManager().handleEvent(e);
	}

	private boolean onlySlot(int slot) {
		for (int i = 0; i < 3; i++) {
			// True only when the given slot has a label and the other two have none.
			if ((this.labels[i] != null) != (i == slot)) {
				return false;
			}
		}
		return true;
	}

	private int gameAction(int keyCode) {
		try {
			return this.app.getDisplay().getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public final void paint(Graphics g) {
		int w = MainCanvas.getScreenWidth();
		int top = MainCanvas.getScreenHeight() - this.height;
		// The clip is widened to the whole screen so the bar draws whatever clip content painting
		// left.
		g.setClip(0, 0, w, MainCanvas.getScreenHeight());
		g.setColor(0x303030);
		g.fillRect(0, top, w, this.height);
		g.setColor(0x808080);
		g.drawLine(0, top, w, top);
		g.setFont(FONT);
		g.setColor(0xFFFFFF);
		int ty = top + 3;
		if (this.labels[0] != null) {
			g.drawString(this.labels[0], 3, ty, Graphics.TOP | Graphics.LEFT);
		}
		if (this.labels[1] != null) {
			g.drawString(this.labels[1], w / 2, ty, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.labels[2] != null) {
			g.drawString(this.labels[2], w - 3, ty, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
