package unnamed;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Graphics;

/**
 * A status line: an icon and a short text telling how something stands; it takes focus only to be
 * read and has no action.
 */
public class StatusItem extends Form {
	private final ActionItem textItem;

	public StatusItem(String name, String text, Paintable icon, DisplayContext context) {
		super(name, context);
		setFocusable(true);
		textItem = new ActionItem("", null == text ? "" : text, context);
		textItem.setFocusable(false);
		textItem.setIcon(icon);
		add(textItem);
	}

	public void paint(Graphics g) {
		// The text goes white on the focus highlight and must be set before super.paint.
		textItem.setPlain(isFocused());
		super.paint(g);
	}

	/**
	 * A press focuses the line itself, never its text row.
	 */
	public void handlePointer(int px, int py, int type) {
		// Only a press on an unfocused, focusable line acts; the text row itself is never
		// focusable.
		if (1 == type && !isFocused() && isFocusable()) {
			MessengerApp.getInstance().getNavigator().setFocus(this);
		}
	}

	public final String getText() {
		return textItem.getText();
	}

	public final void setText(String text) {
		textItem.setText(text);
		// A new text can change the line height, so the parent lays out again.
		if (null != getParent()) {
			getParent().updateLayout();
		}
	}

	public final void setIcon(Paintable icon) {
		textItem.setIcon(icon);
	}
}
