package unnamed;

import com.ralnerex.messenger.Resources;

/**
 * A titled list of objects shown as rows of icon and label; subclasses say which icon and label
 * an object gets. One row can be marked as selected.
 */
public class ItemListModel extends Form {
	/**
	 * -1 means no row is selected; getSelectedItem then gives null.
	 */
	private int selectedIndex = -1;

	public ItemListModel(String name, String title, DisplayContext context) {
		super(name, context);
		ActionItem header = new ActionItem(name + "_title", title, context);
		header.setFontIndex(Resources.BOLD_FONT);
		header.setFocusable(false);
		add(header);
	}

	/** Adds a row for the object; the list is laid out again after the last one. */
	public void addItem(Object item, boolean isLast) {
		String icon = getIconName(item);
		// A name that already starts with a backtick is taken as markup as it stands; a bare name
		// is wrapped as icon markup.
		if (icon != null && icon.length() > 0 && icon.charAt(0) != '`') {
			icon = "`i" + icon + "`";
		}
		// The name is taken before add, so with the title as item 0 the first row is "<name>_0",
		// the next "<name>_1".
		ActionItem row = new ActionItem(name(), (icon == null ? "" : icon + " ") + getLabel(item), context);
		row.setData(item);
		row.setFocusable(false);
		add(row);
		if (isLast) {
			relayout();
		}
	}

	private String name() {
		return getName() + "_" + (getItems().size() - 1);
	}

	/** Index among the rows (the title not counted); the rows are not focusable, so a focus look would paint the label in the background colour. */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Object getSelectedItem() {
		// Item 0 is the title, so row i sits at element i + 1; an index past the last row gives
		// null.
		return selectedIndex < 0 || selectedIndex + 1 >= items.size() ? null : ((Node) items.elementAt(selectedIndex + 1)).getData();
	}

	/** The icon name (or "`i...`" markup) of an object's row. */
	protected String getIconName(Object item) {
		return null;
	}

	protected String getLabel(Object item) {
		return String.valueOf(item);
	}
}
