package unnamed;

/**
 * Read-only wrapping text; it takes focus without a highlight so up and down scroll through it.
 */
public class ScrollItem extends ActionItem {
	public ScrollItem(String name, String text, DisplayContext context) {
		super(name, text, context);
		// No highlight is drawn, yet the item stays focusable, so up and down keys reach the text.
		focusLook = false;
		setBackground(0);
		setFocusable(true);
	}

	/** Select is not an action here: every key goes to the scrolling. */
	public boolean handleAction(int keyCode, int action) {
		return onKeyPressed(keyCode, action);
	}

	public void handleInput(int x, int y, int type) {
		onPointerEvent(x, y, type);
	}
}
