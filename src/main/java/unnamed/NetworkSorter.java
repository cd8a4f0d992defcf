package unnamed;

/**
 * Groups buddies by the IM network of their account.
 */
public final class NetworkSorter extends Branch {
	public NetworkSorter(NameFormatter formatter) {
		super(formatter);
	}

	protected final String titleOf(Buddy buddy) {
		// Every buddy here must have an account, and each account a network.
		return buddy.getAccount().getNetwork().getLabel();
	}
}
