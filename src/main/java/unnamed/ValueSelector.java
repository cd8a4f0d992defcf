package unnamed;

import com.ralnerex.messenger.MessengerApp;

/**
 * A row choosing one of getMaxValue() values (index -1 = none) with left/right or a tap on the
 * value line; buildStars() gives the value line's markup.
 */
public abstract class ValueSelector extends SelectItem {
	protected final State state = new State();
	private int selectedIndex = -1;
	private boolean pending;

	public ValueSelector(String title, String name, DisplayContext context) {
		super(name, title, context);
	}

	protected abstract int getMaxValue();

	protected abstract String buildStars();

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setSelectedIndex(int index) {
		// The index is clamped to -1 .. getMaxValue() - 1. With 11 values, 15 becomes 10 and -5
		// becomes -1.
		selectedIndex = index < -1 ? -1 : index >= getMaxValue() ? getMaxValue() - 1 : index;
		setValueText(buildStars());
	}

	public final void clearSelection() {
		setSelectedIndex(-1);
	}

	public final void setHighlighted(boolean highlighted) {
		titleItem.setForeground(highlighted ? 0x9E0B0F : 0x666666);
		repaint();
	}

	public boolean hasPendingInput() {
		return pending;
	}

	/**
	 * Left and right step the value round; other keys are not consumed.
	 */
	public boolean handleKey(int keyCode, int action) {
		if ((2 == action || 5 == action) && isEnabled()) {
			int max = getMaxValue();
			// Action 2 steps back by adding max - 1 modulo max, and 5 steps forward, so the value
			// wraps. With max 11, going back from 0 gives 10. From none, 2 goes to the last value
			// and 5 to the first.
			setSelectedIndex(selectedIndex < 0 ? (2 == action ? max - 1 : 0) : (selectedIndex + (2 == action ? max - 1 : 1)) % max);
			// The value stays pending until State.setLevel records a check.
			pending = true;
			// False marks the key as consumed; every other key returns true.
			return false;
		}
		return true;
	}

	/**
	 * A press focuses the row; a release on the value line picks the value under the finger.
	 */
	public void handleAction(int px, int py, int type) {
		if (1 == type && !isFocused() && isEnabled()) {
			MessengerApp.getInstance().getNavigator().setFocus(this);
		} else if (3 == type && isFocused() && isEnabled()) {
			int left = valueItem.x + valueItem.paddingLeft;
			int line = valueItem.getContentHeight();
			// Only a release at or below the value line's top, inside a strip one line-height wide
			// from the left padding, counts. Because line > 0, the division below is never by
			// zero.
			if (py >= valueItem.y && px >= left && line > 0 && px < left + line) {
				setSelectedIndex((px - left) * getMaxValue() / line);
				pending = true;
			}
		}
	}

	/**
	 * The validation level of a subclass that is an InputField.
	 */
	protected final class State {
		private int level;

		public int getLevel() {
			return level;
		}

		/**
		 * A new level also means the value was checked, so nothing is pending any more.
		 */
		public void setLevel(int level) {
			this.level = level;
			pending = false;
		}
	}

	/**
	 * Reports a changed value to the item's context as Event(item, 1).
	 */
	protected static final class ChangeNotifier {
		static void notifyChanged(ValueSelector item) {
			if (null != item.context) {
				item.context.handleEvent(new Event(item, 1, null));
			}
		}
	}
}
