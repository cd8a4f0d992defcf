package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list kept sorted by an Ordering; equal items keep their insertion order.
 */
public final class LifestreamStore {
	private final Vector items = new Vector();
	private final Ordering ordering;

	public LifestreamStore(Ordering ordering) {
		this.ordering = ordering;
	}

	public final void add(Object item) {
		int i = items.size();
		// Scans from the end and stops at the first item not greater, so an equal item lands after
		// those already there. Adding 3 to [1, 3, 5] puts it at index 2.
		while (i > 0 && ordering.compare(items.elementAt(i - 1), item) > 0) {
			i--;
		}
		items.insertElementAt(item, i);
	}

	/**
	 * Removes only the first element equal to the item.
	 */
	public final boolean remove(Object item) {
		return items.removeElement(item);
	}

	public final boolean contains(Object item) {
		return items.contains(item);
	}

	public final void clear() {
		items.removeAllElements();
	}

	public final Ordering comparator() {
		return ordering;
	}

	/** Appends the items, in order, to the vector. */
	public final void copyTo(Vector vector) {
		for (int i = 0; i < items.size(); i++) {
			vector.addElement(items.elementAt(i));
		}
	}

	/**
	 * Enumerates the live vector, not a copy.
	 */
	public final Enumeration elements() {
		return items.elements();
	}

	public final Object first() {
		return items.isEmpty() ? null : items.firstElement();
	}

	public final Object last() {
		return items.isEmpty() ? null : items.lastElement();
	}

	/** The item after the given one, or null. */
	public final Object next(Object item) {
		// An item not in the list gives null, as does the last one.
		int i = items.indexOf(item);
		return i < 0 || i + 1 >= items.size() ? null : items.elementAt(i + 1);
	}

	/** The item before the given one, or null. */
	public final Object previous(Object item) {
		int i = items.indexOf(item);
		return i <= 0 ? null : items.elementAt(i - 1);
	}

	public final boolean isEmpty() {
		return items.isEmpty();
	}

	public final int size() {
		return items.size();
	}
}
