package unnamed;

/**
 * Sort order of a LifestreamStore: negative, zero or positive like a comparator.
 */
public interface Ordering {
	/**
	 * Only the sign counts; equal items give zero.
	 */
	int compare(Object a, Object b);
}
