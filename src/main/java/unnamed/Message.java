package unnamed;

import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;

/**
 * A modal alert: title, text and extra items in a box, with soft keys chosen by its type. The
 * buttons post their event ids (ALERT_YES, ALERT_CLOSE for no/ok, ALERT_OK for ok/retry/send,
 * ALERT_CANCEL, ALERT_RETAKE, ALERT_VISIT_AD, ALERT_SNAP/ALERT_OPEN_FILE for camera/file) from the
 * main screen; the payload is the node data.
 */
public class Message extends Form {
	/** Per type: {left, middle, right} as {label key, event id}. */
	private static final Object[][][] BUTTONS = {
		{ null, { "%TXT_OK%", new Integer(Event.ALERT_CLOSE) }, null },
		{ { "%TXT_YES%", new Integer(Event.ALERT_YES) }, null, { "%TXT_CANCEL%", new Integer(Event.ALERT_CLOSE) } },
		{ { "%TXT_OK%", new Integer(Event.ALERT_OK) }, null, { "%TXT_CANCEL%", new Integer(Event.ALERT_CANCEL) } },
		{ { "%TXT_RETRY%", new Integer(Event.ALERT_OK) }, null, { "%TXT_SIGNOUT%", new Integer(Event.ALERT_CANCEL) } },
		{ null, null, { "%TXT_CANCEL%", new Integer(Event.ALERT_CANCEL) } },
		{ null, { "%TXT_OK%", new Integer(Event.ALERT_CLOSE) }, null },
		{ { "%TXT_SEND%", new Integer(Event.ALERT_OK) }, { "%TXT_SNAP%", new Integer(Event.ALERT_RETAKE) }, { "%TXT_CANCEL%", new Integer(Event.ALERT_CANCEL) } },
		{ null, { "%TXT_OK%", new Integer(Event.ALERT_CLOSE) }, null },
		{ { "%TXT_YES%", new Integer(Event.ALERT_YES) }, { "%TXT_VISITAD%", new Integer(Event.ALERT_VISIT_AD) }, { "%TXT_CANCEL%", new Integer(Event.ALERT_CLOSE) } },
		{ { "%TXT_SNAP%", new Integer(Event.ALERT_SNAP) }, { "%TXT_OPEN%", new Integer(Event.ALERT_OPEN_FILE) }, { "%TXT_CANCEL%", new Integer(Event.ALERT_CLOSE) } }
	};
	/**
	 * Indexes BUTTONS; a type past its end gets the buttons of type 0.
	 */
	private final int type;
	private final ActionItem titleItem;
	/**
	 * One listener serves both as command and item listener; setCommandListener replaces it.
	 */
	private DisplayContext listener;

	public Message(String id, String title, String text, String icon, int type, DisplayContext listener, Object payload) {
		super(id, listener);
		this.type = type;
		this.listener = listener;
		this.setData(payload);
		// The icon is put before the title as "`i...`" markup.
		this.titleItem = new ActionItem("title", icon == null ? title : "`i" + icon + "` " + title, listener);
		this.titleItem.setFocusable(false);
		this.titleItem.setFontIndex(Resources.BOLD_FONT);
		this.add(this.titleItem);
		if (text != null) {
			ActionItem textItem = new ActionItem("text", text, listener);
			textItem.setFocusable(false);
			this.add(textItem);
		}
	}

	/**
	 * The title is the text "%TXT_T_key%", the message "%TXT_key%".
	 */
	public Message(String id, String key, int type, DisplayContext listener, Object payload) {
		this(id, Resources.getInstance().translate("%TXT_T_" + key + "%"), Resources.getInstance().translate("%TXT_" + key + "%"), null, type, listener, payload);
	}

	public final ActionItem getTitleItem() {
		return this.titleItem;
	}

	public final void addItem(Node item) {
		this.add(item);
	}

	public final DisplayContext getCommandListener() {
		return this.listener;
	}

	public final DisplayContext getItemListener() {
		return this.listener;
	}

	/**
	 * Sets the listener of the alert and of the items added to it.
	 */
	public final void setCommandListener(DisplayContext listener) {
		this.listener = listener;
		for (int i = 0; i < this.getItems().size(); i++) {
			Node item = (Node) this.getItems().elementAt(i);
			// The title and text rows keep the first listener; only items added later move. An
			// added item named "text" is skipped too.
			if (item != this.titleItem && !"text".equals(item.getName())) {
				item.setCommandListener(listener);
			}
		}
	}

	/**
	 * Puts the buttons of the type into the bar.
	 */
	void applyButtons(CommandBar bar) {
		Object[][] buttons = BUTTONS[this.type < BUTTONS.length ? this.type : 0];
		for (int i = 0; i < 3; i++) {
			// An empty slot leaves that bar position as the bar already has it.
			if (buttons[i] != null) {
				bar.setCommand(i, Resources.getInstance().translate((String) buttons[i][0]), ((Integer) buttons[i][1]).intValue(), null);
			}
		}
	}

	/**
	 * Lays the alert out as a box centred in the area between the bars.
	 */
	void place(int top, int bottom) {
		// 8 px each side: a 240 px screen gives a 224 px box at x 8.
		this.layout(MainCanvas.getScreenWidth() - 16);
		this.setX(8);
		// Centred between top and bottom; a box taller than the gap starts at top, never above it.
		this.setY(Math.max(top, top + (bottom - top - this.getHeight()) / 2));
	}

	/**
	 * Draws the frame, then the items.
	 */
	void paintBox(Graphics g) {
		g.setColor(0xFFFFFF);
		// A 2 px white border around the box; drawRect covers width + 1 pixels, hence + 3 for a +
		// 4 wide fill.
		g.fillRect(this.x - 2, this.y - 2, this.getWidth() + 4, this.getHeight() + 4);
		g.setColor(0x404040);
		g.drawRect(this.x - 2, this.y - 2, this.getWidth() + 3, this.getHeight() + 3);
		this.paint(g);
	}
}
