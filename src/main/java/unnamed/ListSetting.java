package unnamed;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Graphics;

/**
 * A choice field: shows the selected option; left/right step through the options, select opens
 * them as a popup list. A change posts Event(this, 11, selected label).
 */
public class ListSetting extends TextItem implements DisplayContext {
	private SelectList options;
	private SelectList popup;
	/**
	 * The index whose label the box last showed; a popup choice equal to it posts nothing.
	 */
	private int shown = -1;

	public ListSetting(String name, String label, DisplayContext context) {
		super(name, label, "", context);
	}

	/**
	 * The options; their items are ListButtons, their data is kept beside them. The list is never
	 * shown itself (it may be filled before the app is up), the popup is a copy.
	 */
	public final SelectList getList() {
		if (null == options) {
			// Made with no labels and no screen; options are added to it afterwards.
			options = new SelectList(labelItem.getText(), null, null, this, false, 0, null);
		}
		return options;
	}

	public final int getSelectedIndex() {
		// An empty list gives -1 whatever index the list holds.
		return getList().getItems().isEmpty() ? -1 : options.getSelectedIndex();
	}

	public final ListButton getSelectedOption() {
		int i = getSelectedIndex();
		return i < 0 ? null : (ListButton) options.getItems().elementAt(i);
	}

	/**
	 * The label of the selected option.
	 */
	public String getText() {
		ListButton b = getSelectedOption();
		return null == b ? "" : b.getText();
	}

	/**
	 * Selects an option without posting anything; refresh() reports it.
	 */
	public final void setSelectedIndex(int index) {
		getList().setSelectedIndex(index);
		// shown follows every selection, so picking the same option again in the popup counts as
		// no change.
		shown = getSelectedIndex();
		setText(getText());
	}

	/**
	 * Shows the current option and posts the change.
	 */
	public final void refresh() {
		// Applies the list's current index again so the box text matches it after
		// options.setSelectedIndex.
		setSelectedIndex(getSelectedIndex());
		if (null != context) {
			context.handleEvent(new Event(this, 11, getText()));
		}
	}

	/**
	 * Selects the option whose label or data equals value; false if there is none.
	 */
	public final boolean selectValue(Object value) {
		SelectList list = getList();
		for (int i = 0; i < list.getItems().size(); i++) {
			// Labels are checked first; the data is tried only when no label equals value, and
			// only a String value can match a label.
			if (((ActionItem) list.getItems().elementAt(i)).getText().equals(value)) {
				setSelectedIndex(i);
				return true;
			}
		}
		if (list.selectData(value)) {
			setSelectedIndex(list.getSelectedIndex());
			return true;
		}
		return false;
	}

	/**
	 * Back to the first option.
	 */
	public final void reset() {
		setSelectedIndex(0);
	}

	/**
	 * Option labels may carry icon markup, so they are shown as they are.
	 */
	protected String display(String text) {
		return 0 == text.length() ? " " : text;
	}

	/**
	 * Options filled in since the last selection show up at the next layout.
	 */
	public void layout(int width) {
		String label = getText();
		// Compared with the display form, so an empty label (shown as " ") does not count as
		// changed at every layout.
		if (!display(label).equals(valueItem.getText())) {
			shown = getSelectedIndex();
			showText(label);
		}
		super.layout(width);
	}

	/**
	 * The popup list reports the chosen option here.
	 */
	public final void handleEvent(Event e) {
		if (null != popup && e.getSource() == popup) {
			int chosen = popup.getSelectedIndex();
			// The popup is dropped and the menu closed before refresh posts, so a handler sees no
			// popup still open.
			popup = null;
			MessengerApp.getInstance().getNavigator().getAlertQueue().showMenu((SelectList) null);
			if (chosen != shown) {
				options.setSelectedIndex(chosen);
				refresh();
			}
		}
	}

	/**
	 * Shows the option labels in a popup list over the screen, the selected one marked.
	 */
	private void openPopup() {
		String[] labels = new String[options.getItems().size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((ActionItem) options.getItems().elementAt(i)).getText();
		}
		MainScreen screen = MessengerApp.getInstance().getNavigator();
		popup = new SelectList(labelItem.getText(), labels, null, this, false, 0, screen);
		// The popup holds only copies of the labels; its choice maps back to the options by index.
		popup.setSelectedIndex(getSelectedIndex());
		popup.layout();
		screen.getAlertQueue().showMenu(popup);
	}

	/**
	 * The box gets a down arrow at its right end.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// rx is the inner right edge of the value box; the arrow is 8 px wide and 4 high, 1 px in
		// from it.
		int rx = x + valueItem.x + valueItem.width - valueItem.paddingLeft;
		int cy = y + valueItem.y + valueItem.height / 2;
		g.setColor(isEnabled() ? 0x666666 : 0xCCCCCC);
		g.fillTriangle(rx - 9, cy - 2, rx - 1, cy - 2, rx - 5, cy + 2);
	}

	public boolean handleKey(int keyCode, int action) {
		int count = getList().getItems().size();
		// Disabled or empty: nothing happens and true is returned, as for keys this field does not
		// handle.
		if (!isEnabled() || 0 == count) {
			return true;
		}
		if (8 == action) {
			openPopup();
			return false;
		}
		if (2 == action || 5 == action) {
			// Action 2 steps back (adding count - 1 keeps the sum positive), action 5 steps
			// forward, both wrapping: with 4 options, back from 0 gives 3.
			options.setSelectedIndex((getSelectedIndex() + (2 == action ? count - 1 : 1)) % count);
			refresh();
			return false;
		}
		return true;
	}
}
