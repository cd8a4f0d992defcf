package unnamed;

/**
 * A selectable text: a press while unfocused posts Event(this, 11) to ask for focus, select posts
 * Event(this, 1, text).
 */
public class LinkItem extends ActionItem {
	public LinkItem(String name, String text, DisplayContext context) {
		super(name, text, context);
		setFocusable(true);
	}

	public void handleInput(int px, int py, int type) {
		// A press on an unfocused link only asks for focus; the release (type 3) on a focused link
		// then fires select (action 8).
		if (1 == type && !isFocused() && isEnabled()) {
			if (null != context) {
				context.handleEvent(new Event(this, 11, null));
			}
		} else if (3 == type && isFocused()) {
			handleAction(-1, 8);
		}
	}
}
