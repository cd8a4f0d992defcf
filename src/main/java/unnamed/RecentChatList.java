/*
 * A flat chat group that is always a leaf and is ordered by ChatComparator, so the most recent
 * chat comes first. While it has no entries it shows a placeholder row. sortMode doubles as the
 * placeholder flag: 0 means the placeholder is in the store, and 2 means real entries are there.
 * Added buddies are wrapped in RecentEntry unless they already are one.
 */
package unnamed;

import com.ralnerex.messenger.Resources;

import java.util.Enumeration;
import java.util.Vector;

public final class RecentChatList
extends ChatGroup {
    /**
     * Text row built from %TXT_EMPTY_RECENT_CHAT_LIST%. The first addEntry removes it, and it is
     * put back when the list empties or is cleared.
     */
    private final ArgsHolder emptyPlaceholder;
    
    public RecentChatList(final String s) {
        super(s, new ChatComparator(), null);
        this.emptyPlaceholder = new ArgsHolder(Resources.getInstance().getString("%TXT_EMPTY_RECENT_CHAT_LIST%"));
        this.emptyPlaceholder.setParent(this);
        this.items.add(this.emptyPlaceholder);
        this.setSortMode(0);
    }
    
    /**
     * Unlike ChatGroup.addEntry, this does not detach the buddy from its current group and does
     * not notify the observer; the wrapper gets this list as its parent.
     */
    public final void addEntry(final Buddy buddy) {
        if (this.getSortMode() == 0) {
            this.setSortMode(2);
            this.items.remove(this.emptyPlaceholder);
        }
        RecentEntry buddy2;
        if (buddy instanceof RecentEntry) {
            buddy2 = (RecentEntry)buddy;
        }
        else {
            buddy2 = new RecentEntry(buddy, this);
        }
        this.items.add(buddy2);
        ++super.version;
        buddy2.setParent(this);
        if (buddy2.isHighlighted()) {
            ++super.count;
        }
        if (!super.suspended && super.listener != null) {
            super.listener.onChanged(false);
        }
    }
    
    @Override
    public final void clear() {
        super.clear();
        this.items.add(this.emptyPlaceholder);
        this.setSortMode(0);
        // super.clear already collapses the group; setExpanded repeats it so the observer is
        // notified.
        this.setExpanded(false);
    }
    
    @Override
    public final int getDepth() {
        return 0;
    }
    
    @Override
    public final int countVisible(final boolean hideOffline) {
        // A header row plus every entry when expanded, the placeholder included. hideOffline is
        // ignored, so highlighted entries always count.
        if (this.isExpanded()) {
            return 1 + this.getItemCount();
        }
        return 1;
    }
    
    public final boolean isEmpty() {
        // False while the placeholder is shown, since it sits in the same store.
        return this.items.isEmpty();
    }
    
    @Override
    public final boolean removeEntry(final Buddy buddy) {
        final boolean removeEntry;
        if (removeEntry = super.removeEntry(buddy)) {
            // Only removing the last real entry brings the placeholder back; the sortMode check
            // keeps it from being added twice.
            if (this.items.isEmpty()) {
                if (this.getSortMode() != 0) {
                    this.items.add(this.emptyPlaceholder);
                    this.setSortMode(0);
                }
            }
        }
        return removeEntry;
    }
    
    @Override
    public final ItemSource getFirstItem() {
        return (ItemSource)this.items.first();
    }
    
    @Override
    public final Vector getChildrenVector() {
        // Presents the list as a single top-level node: itself.
        final Vector vector = new Vector(1);
        vector.addElement(this);
        return vector;
    }
    
    @Override
    public final boolean isLeaf() {
        return true;
    }
    
    @Override
    public final int indexOf(final ItemSource itemSource, final boolean hideOffline) {
        if (itemSource == null) {
            return 0;
        }
        // Positions count every entry in store order; hideOffline is not applied.
        int n = 0;
        if (!this.items.contains(itemSource)) {
            return -1;
        }
        final Enumeration<Object> elements = (Enumeration<Object>)this.items.elements();
        while (elements.hasMoreElements()) {
            final ItemSource next = (ItemSource)elements.nextElement();
            if (next == itemSource) {
                return n;
            }
            ++n;
        }
        return n;
    }

    /** While updating, changes fire no events (the group is suspended). */
    /** Tells the observer once after a rebuild. */
}
