package unnamed;

import java.util.Vector;

/**
 * A list of labelled options, each with optional data, one of them selected (SelectList).
 */
public interface ChoiceList {
	void appendItem(String text);

	/**
	 * appendItem adds an option without data; this one attaches value to it.
	 */
	void appendItemWithData(String text, Object value);

	void clearAll();

	int getSelectedIndex();

	boolean setSelectedIndex(int index);

	Object getSelectedData();

	Object getData(int index);

	boolean selectData(Object value);

	Object getValue();

	void setMaxHeight(int value);

	Vector getItems();
}
