package unnamed;

import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;

/**
 * A titled row whose value is changed in place (left/right or select) rather than typed.
 */
public class SelectItem extends Form {
	protected final ActionItem titleItem;
	protected final ActionItem valueItem;

	public SelectItem(String name, String title, DisplayContext context) {
		super(name, context);
		paddingTop = 2;
		setFocusable(true);
		// A null title becomes an empty row, so the row is still added and keeps its place.
		titleItem = new ActionItem("", null == title ? "" : title, context);
		titleItem.setFocusable(false);
		titleItem.setFontIndex(Resources.SMALL_FONT);
		titleItem.setForeground(0x666666);
		add(titleItem);
		valueItem = new ActionItem("", "", context);
		valueItem.setFocusable(false);
		add(valueItem);
	}

	/**
	 * Shows a new value text and lays the parent out again.
	 */
	protected final void setValueText(String text) {
		valueItem.setText(text);
		// A longer or shorter value can change the row height, so the parent lays out again.
		// Without a parent, only this item repaints.
		if (null != getParent()) {
			getParent().updateLayout();
		}
		repaint();
	}

	/**
	 * Title and value go white on the focus highlight.
	 */
	public void paint(Graphics g) {
		// The plain flag must be set before super.paint draws the child rows.
		titleItem.setPlain(isFocused());
		valueItem.setPlain(isFocused());
		super.paint(g);
	}

	/**
	 * Whether the select key changes the value now.
	 */
	public boolean isChangeable() {
		// A disabled or unfocusable row ignores select.
		return isEnabled() && isFocusable();
	}
}
