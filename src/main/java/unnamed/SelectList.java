/*
 * A pop-up list of ListButton rows with one focused selection, driven by keys, digit shortcuts and
 * pointer taps. Rows are added in order through appendItem. appendItemWithData also stores a
 * parallel data value, so getSelectedData lines up only when every row was added that way.
 * Choosing a row with select action 8, a digit key or a tap release sends listener either the
 * command event at that index, when a commands array was given, or a type 1 event carrying the
 * row. In circular mode the first nine rows get a numbered quick-button icon and layout mode 2.
 */
package unnamed;

import com.ralnerex.messenger.Resources;

import java.util.Enumeration;
import java.util.Vector;

public final class SelectList extends ListPanel implements ChoiceList, DisplayContext {
	private final boolean circular;
	private Vector items;
	/**
	 * A value of -1 leaves the width to the superclass. layout sets it to 80% of the screen width
	 * (192 on a 240-pixel screen), and updateLayout passes it to each row's setWidth.
	 */
	private int maxHeight = -1;
	private int selectedIndex;
	private Event[] commands;
	/**
	 * False only after a pointer event of type 1 or 2. In that case setSelectedIndex skips
	 * scrolling the focused row into view.
	 */
	private boolean pointerDriven = true;
	public SelectList(String title, String[] labels, Event[] commands, DisplayContext manager, boolean circular, int mode, MainScreen parent) {
		super(title, manager, parent);
		if (mode == 1) {
			// Mode 1 uses a plain white scheme with no frame; any other mode takes the menu colour
			// from the theme.
			setColors(0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00000000, 0x00FFFFFF, 0x00666666, -1);
			setFramed(false);
			hasFrame = false;
		} else {
			setColors(ColorTable.lookup(Resources.menuColor), ColorTable.lookup(Resources.menuColor), ColorTable.lookup(Resources.menuColor), 0x00000000, 0x00333333, 0x00FFFFFF, 1);
		}
		this.circular = circular;
		this.commands = commands;
		items = new Vector(0);
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				appendItem(labels[i]);
			}
		}
	}
	public final void onEvent(Event event) {
		if (event.getSource() instanceof ActionItem) {
			// Finds the position of the row that sent the event and selects it; a source that is
			// not in the list changes nothing.
			int index = 0;
			Enumeration buttons = getItems().elements();
			while (buttons.hasMoreElements()) {
				ActionItem item = (ActionItem)buttons.nextElement();
				if (item == event.getSource()) {
					setSelectedIndex(index);
					return;
				}
				index++;
			}
		}
	}
	public final void clearAll() {
		removeAll();
		items.removeAllElements();
	}
	public final void appendItem(String text) {
		String prefix = "";
		int itemCount = getItems().size();
		// Example: the fifth row (itemCount 4) gets "`iquickbutton.10/4`  " before its text, and
		// rows from the tenth on get no prefix.
		if (itemCount <= 8 && circular) {
			prefix = new StringBuffer().append("`iquickbutton.10/").append(itemCount).append("`  ").toString();
		}
		// The row id is its index as a string, so the fourth row has id "3".
		String id = new StringBuffer().append("").append(getItems().size()).toString();
		String label = new StringBuffer().append(prefix).append(text).toString();
		ListButton button = new ListButton(id, label, this);
		if (circular) {
			button.setLayoutMode(2);
		}
		button.setAppearance(7);
		button.setBackgroundColor(0x00FFFFFF);
		button.setForeground(0x00000000);
		add(button);
		// The first row added is selected, so a new list always starts with a focused row.
		if (getItems().size() == 1) {
			setSelectedIndex(0);
		}
	}
	public final void appendItemWithData(String text, Object value) {
		appendItem(text);
		// The value is added after the row. items stays aligned with the rows only when every row
		// came through here.
		items.addElement(value);
	}
	public final boolean setSelectedIndex(int index) {
		// Out-of-range indexes change nothing and return false, which lets the digit shortcuts
		// ignore keys past the last row.
		if (index >= 0 && index < getItems().size()) {
			ActionItem item;
			int currentIndex = 0;
			Enumeration buttons = getItems().elements();
			while (buttons.hasMoreElements()) {
				item = (ActionItem)buttons.nextElement();
				if (index == currentIndex++) {
					item.setFocused(true);
					if (pointerDriven) {
						item.repaint();
						// Scrolls to the row's middle: a top of 40 and a height of 20 give 50.
						scrollTo(item.getTop() + (item.getHeight() >> 1));
					}
				} else {
					item.setFocused(false);
					item.repaint();
				}
			}
			selectedIndex = index;
			return true;
		}
		return false;
	}
	public final void layout() {
		int screenWidth = MainCanvas.getScreenWidth();
		maxHeight = (screenWidth * 80) / 100;
		setAnchor(1);
		relayout();
	}
	protected final void updateLayout() {
		int maxWidth = 0;
		extent = defaultExtent;
		if (maxHeight != -1) {
			Enumeration buttons = getItems().elements();
			while (buttons.hasMoreElements()) {
				ActionItem item = (ActionItem)buttons.nextElement();
				item.setWidth(maxHeight);
				int itemWidth = item.getPreferredWidth();
				if (itemWidth > maxWidth) {
					maxWidth = itemWidth;
				}
			}
			// The width is the widest preferred row width plus 6, the margin and 5; a widest row
			// of 150 and a margin of 2 give 163.
			width = maxWidth + 6 + margin + 5;
		}
		super.updateLayout();
		// Reapplies focus after layout, so the selected row is scrolled to its new position.
		setSelectedIndex(selectedIndex);
	}
	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	public final void onPointerEvent(int x, int y, int type) {
		pointerDriven = true;
		if (type == 1 || type == 2) {
			pointerDriven = false;
		}
		if (contains(x, y)) {
			// Coordinates are passed on relative to the list's left and top.
			super.onPointerEvent(x - left, y - top, type);
			// A release (type 3) after a press inside the list fires the selection just as the
			// select key does.
			if (type == 3 && wasPressed()) {
				onKeyPressed(-1, 8);
			}
		}
	}
	private void fireSelected() {
		if (commands == null) {
			// With no commands array the event carries the selected row itself; otherwise commands
			// needs an entry for every row index.
			Event event = new Event(this, 1, getItems().elementAt(selectedIndex));
			listener.handleEvent(event);
			return;
		}
		listener.handleEvent(commands[selectedIndex]);
	}
	public final boolean onKeyPressed(int keyCode, int action) {
		pointerDriven = true;
		if (action == 8) {
			fireSelected();
			return false;
		}
		if (action == 1 || action == 6) {
			// step to the previous or next selectable item, wrapping around
			do {
				selectedIndex += action == 1 ? -1 : 1;
				if (selectedIndex < 0) {
					selectedIndex = getItems().size() - 1;
				}
				if (selectedIndex >= getItems().size()) {
					selectedIndex = 0;
				}
			} while (!((ActionItem)getItems().elementAt(selectedIndex)).isFocusable());
			setSelectedIndex(selectedIndex);
			return false;
		}
		// keys '1' to '9' select and fire the matching item
		switch (keyCode) {
			case 49:
				if (setSelectedIndex(0)) {
					fireSelected();
				}
				return false;
			case 50:
				if (setSelectedIndex(1)) {
					fireSelected();
				}
				return false;
			case 51:
				if (setSelectedIndex(2)) {
					fireSelected();
				}
				return false;
			case 52:
				if (setSelectedIndex(3)) {
					fireSelected();
				}
				return false;
			case 53:
				if (setSelectedIndex(4)) {
					fireSelected();
				}
				return false;
			case 54:
				if (setSelectedIndex(5)) {
					fireSelected();
				}
				return false;
			case 55:
				if (setSelectedIndex(6)) {
					fireSelected();
				}
				return false;
			case 56:
				if (setSelectedIndex(7)) {
					fireSelected();
				}
				return false;
			case 57:
				if (setSelectedIndex(8)) {
					fireSelected();
				}
				return false;
			default:
				// Other keys with action 2 or 5 return false like the handled keys; everything
				// else returns true.
				if (action != 2) {
					if (action != 5) {
						return true;
					}
				}
		}
		return false;
	}
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	public final Object getSelectedData() {
		// Indexes beyond the data added through appendItemWithData give null instead of failing.
		if (selectedIndex < items.size()) {
			return items.elementAt(selectedIndex);
		}
		return null;
	}
	public final boolean selectData(Object target) {
		if (target != null) {
			for (int i = 0; i < items.size(); i++) {
				// Compares with equals and selects the first equal value; a null target never
				// matches.
				if (target.equals(items.elementAt(i))) {
					setSelectedIndex(i);
					return true;
				}
			}
		}
		return false;
	}
	public final Object getData(int index) {
		return items.elementAt(index);
	}
	public final Object getValue() {
		return null;
	}
	public final void setMaxHeight(int value) {
		maxHeight = value;
	}
	public final void handleEvent(Event event) {
		onEvent(event);
	}
	public final int getDataCount() {
		return items.size();
	}
	/** Empties the list before it is filled again. */
}
