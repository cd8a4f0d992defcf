package unnamed;

/**
 * How buddies are named in the contact list: the label and the matching sort order.
 */
public interface NameFormatter {
	String format(Buddy buddy);

	/**
	 * The sort order that goes with the labels format gives.
	 */
	Ordering createOrdering();
}
