/*
 * A Form holding one label item whose left margin leaves room for the box. paint lets super draw
 * the label, then draws the box and tick over that margin. A pointer release first moves focus to
 * the box, then reuses the key path, so both toggle and post the same event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A check box with a label; select toggles it and posts Event(this, 1). A disabled box is greyed
 * and does not toggle; level 1 marks it invalid in red.
 */
public class CheckBoxItem extends Form {
	/**
	 * Box side in pixels; the label's margin reserves it plus a 6-pixel gap.
	 */
	private static final int BOX = 11;
	private final ActionItem labelItem;
	private boolean checked;
	private int level;

	public CheckBoxItem(String name, String label, DisplayContext context) {
		super(name, context);
		setFocusable(true);
		labelItem = new ActionItem("", null == label ? "" : label, context);
		// Only the check box itself takes focus, not its label.
		labelItem.setFocusable(false);
		labelItem.setLeftMargin(BOX + 6);
		add(labelItem);
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
		repaint();
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
		// Level 1 paints the label red; any other level paints it black.
		labelItem.setForeground(1 == level ? 0x9E0B0F : 0);
		repaint();
	}

	/**
	 * Returns false when the key was consumed, true when the caller should handle it.
	 */
	public boolean handleKey(int keyCode, int action) {
		if (8 == action && isEnabled()) {
			setChecked(!checked);
			if (null != context) {
				// Posted after the toggle, so a handler reading isChecked sees the new state.
				context.handleEvent(new Event(this, 1, null));
			}
			return false;
		}
		return true;
	}

	public void handlePointer(int px, int py, int type) {
		// Type 3 is the same pointer type CommandBar fires on, the release.
		if (3 == type && isEnabled()) {
			if (!isFocused()) {
				com.ralnerex.messenger.MessengerApp.getInstance().getNavigator().setFocus(this);
			}
			// Same path as the select key, so a tap also posts the event.
			handleKey(-1, 8);
		}
	}

	public void paint(Graphics g) {
		labelItem.setPlain(isFocused());
		super.paint(g);
		// The box sits at the label's left padding and is centred on its height; a label 17 pixels
		// high puts it 3 pixels down.
		int bx = x + labelItem.x + labelItem.paddingLeft;
		int by = y + labelItem.y + (labelItem.height - BOX) / 2;
		g.setColor(isEnabled() ? 0xFFFFFF : 0xDDDDDD);
		g.fillRect(bx, by, BOX, BOX);
		g.setColor(1 == level ? 0x9E0B0F : isEnabled() ? 0x666666 : 0xAAAAAA);
		g.drawRect(bx, by, BOX, BOX);
		if (checked) {
			g.setColor(isEnabled() ? 0x2AAD27 : 0x999999);
			// The tick is two strokes, each drawn twice one pixel apart to look 2 pixels thick.
			g.drawLine(bx + 2, by + 5, bx + 4, by + 8);
			g.drawLine(bx + 2, by + 6, bx + 4, by + 9);
			g.drawLine(bx + 4, by + 8, bx + 9, by + 2);
			g.drawLine(bx + 4, by + 9, bx + 9, by + 3);
		}
	}

	/**
	 * The checked state as a Boolean; the item's data (getData()) stays separate.
	 */
	public Object getValue() {
		return checked ? Boolean.TRUE : Boolean.FALSE;
	}

	public final Form getOwner() {
		return (Form) getParent();
	}
}
