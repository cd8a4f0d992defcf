/*
 * Orders buddies by most recent chat first, so a larger getLastChat sorts earlier. Ties are broken
 * case-insensitively by sort name, then by name, and finally by account protocol. Both arguments
 * must be Buddy, or the casts throw ClassCastException.
 */
package unnamed;

public final class ChatComparator
implements Ordering {
    @Override
    public final int compare(final Object o, final Object o2) {
        final Buddy buddy = (Buddy)o;
        final Buddy buddy2 = (Buddy)o2;
        final long n;
        if ((n = buddy2.getLastChat() - buddy.getLastChat()) > 0L) {
            return 1;
        }
        if (n < 0L) {
            return -1;
        }
        final int compareTo;
        if ((compareTo = buddy.getSortName().toLowerCase().compareTo(buddy2.getSortName().toLowerCase())) != 0) {
            return compareTo;
        }
        final int compareTo2;
        if ((compareTo2 = buddy.getName().toLowerCase().compareTo(buddy2.getName().toLowerCase())) != 0) {
            return compareTo2;
        }
        return buddy.getAccount().getProtocol().compareTo(buddy2.getAccount().getProtocol());
    }
}
