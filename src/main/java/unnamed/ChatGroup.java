/*
 * A node in a tree of contact groups whose members are shown as rows of a list. A leaf keeps Buddy
 * entries in a LifestreamStore sorted by its Ordering. Adding the first Branch turns the node into
 * an inner node: the branch distributes the entries into child ChatGroups, and later branches are
 * pushed down to every child. count holds the highlighted direct members, version rises on entry
 * changes so getCachedItems can rebuild its snapshot, and while suspended the listener and
 * observer are not told of changes. getItem, indexOf and countVisible map between flat row numbers
 * and items, placing an expanded child's rows under its header.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChatGroup
implements ItemTree {
    /**
     * Entries of a leaf, sorted by the ordering given to the constructor; emptied when the first
     * branch is added.
     */
    protected final LifestreamStore items;
    /**
     * Optional table keyed by a probe Buddy. It is created only by the boolean constructor, and
     * findEntry uses it instead of walking the tree.
     */
    private Hashtable lookup;
    private ChatGroup parent;
    /**
     * Child groups, ordered by the first branch; null while the group is a leaf.
     */
    private LifestreamStore children;
    protected ChangeListener listener;
    private Visitor observer;
    /**
     * The first branch added, which alone places new entries into children; null means this group
     * is a leaf.
     */
    private Branch currentBranch;
    /**
     * Every branch added here, the first included; addChild passes all but the first to new
     * children.
     */
    private Vector branches;
    private String title;
    private Object userData;
    private boolean expanded;
    private boolean highlighted;
    /**
     * Highlighted direct members: entries while a leaf, child groups once branched. countVisible
     * and indexOf subtract it when hiding offline rows.
     */
    protected int count;
    protected int version;
    /**
     * Version of the last snapshot; the initial -1 makes the first getCachedItems call build one.
     */
    private int cachedVersion;
    private Vector cachedItems;
    protected boolean suspended;
    private int sortMode;
    
    /**
     * The flag's value is ignored; this constructor differs only by creating the lookup table.
     */
    public ChatGroup(final boolean withLookup) {
        this((String)null, new DefaultOrdering(), null);
        this.lookup = new Hashtable();
    }
    
    public ChatGroup() {
        this((String)null, new DefaultOrdering(), null);
    }
    
    public ChatGroup(final String title, final Ordering ordering, final ChatGroup parent) {
        this.expanded = false;
        this.highlighted = false;
        this.count = 0;
        this.version = 0;
        this.cachedVersion = -1;
        this.suspended = false;
        this.sortMode = 0;
        this.title = title;
        this.parent = parent;
        this.items = new LifestreamStore(ordering);
        this.branches = new Vector();
    }
    
    /**
     * Resuming sends the listener one onChanged(false) to cover changes made while suspended; the
     * observer is not called here.
     */
    public final void setSuspended(final boolean suspended) {
        this.suspended = suspended;
        if (!this.suspended && this.listener != null) {
            this.listener.onChanged(false);
        }
    }
    
    /**
     * Drops entries, children and branches, so the group is a leaf again; the observer gets reset
     * instead of visit.
     */
    public void clear() {
        this.items.clear();
        if (this.lookup != null) {
            this.lookup.clear();
        }
        ++this.version;
        this.branches.removeAllElements();
        this.currentBranch = null;
        this.userData = null;
        this.children = null;
        this.expanded = false;
        this.highlighted = false;
        this.count = 0;
        if (!this.suspended && this.listener != null) {
            this.listener.onChanged(false);
        }
        if (!this.suspended && this.observer != null) {
            this.observer.reset();
        }
    }
    
    /**
     * Maps a visible row number to an item, counting expanded children's rows after their headers
     * and skipping highlighted items when hideOffline is true.
     */
    @Override
    public ItemSource getItem(final int row, final boolean hideOffline) {
        if (row > this.countVisible(hideOffline)) {
            return null;
        }
        if (!this.isLeaf()) {
            int seen = 0;
            final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
            while (elements.hasMoreElements()) {
                final ChatGroup nextElement = (ChatGroup)elements.nextElement();
                // A hidden child is skipped together with all of its expanded rows.
                if (hideOffline && nextElement.highlighted) {
                    continue;
                }
                if (seen == row) {
                    return nextElement;
                }
                ++seen;
                if (!nextElement.expanded) {
                    continue;
                }
                final int countVisible = nextElement.countVisible(hideOffline);
                // The row falls inside this expanded child's block, so the search recurses with
                // the offset past the child's header. With A expanded over two rows, row 2 leaves
                // seen at 1 after A's header and asks A for its row 1.
                if (row - seen < countVisible) {
                    return nextElement.getItem(row - seen, hideOffline);
                }
                seen += countVisible;
            }
        }
        else {
            int index = 0;
            final Enumeration<Object> elements2 = (Enumeration<Object>)this.items.elements();
            while (elements2.hasMoreElements()) {
                final ItemSource itemSource = (ItemSource)elements2.nextElement();
                if (itemSource.isHighlighted() && hideOffline) {
                    continue;
                }
                if (index == row) {
                    return itemSource;
                }
                ++index;
            }
        }
        return null;
    }
    
    public final ChatGroup getParent() {
        return this.parent;
    }
    
    @Override
    public ItemSource getFirstItem() {
        // A branched group returns its first child group, not a buddy inside it.
        if (this.isLeaf()) {
            return (ItemSource)this.items.first();
        }
        if (this.children.isEmpty()) {
            return null;
        }
        return (ItemSource)this.children.first();
    }
    
    @Override
    public ItemSource getNextItem(final boolean hideOffline) {
        // Returns the last visible row under this group. It starts from the last member and steps
        // backwards, and an expanded child is descended into so that child's last visible row is
        // returned. When nothing visible is found the group returns itself, except a branched
        // group with no children, which returns null.
        if (this.isLeaf()) {
            ItemSource itemSource = (ItemSource)this.items.last();
            if (itemSource != null && (!hideOffline || !itemSource.isHighlighted())) {
                return itemSource;
            }
            for (int i = 0; i < this.items.size(); ++i) {
                itemSource = (ItemSource)this.items.previous(itemSource);
                if (itemSource != null && (!hideOffline || !itemSource.isHighlighted())) {
                    return itemSource;
                }
            }
        }
        else {
            if (this.children.isEmpty()) {
                return null;
            }
            ChatGroup chatGroup;
            if ((chatGroup = (ChatGroup)this.children.last()) != null && (!hideOffline || !chatGroup.highlighted)) {
                if (chatGroup.expanded) {
                    return chatGroup.getNextItem(hideOffline);
                }
                return chatGroup;
            }
            for (int j = 0; j < this.children.size(); ++j) {
                chatGroup = (ChatGroup)this.children.previous(chatGroup);
                if (chatGroup != null) {
                    if (!hideOffline || !chatGroup.highlighted) {
                        if (chatGroup.expanded) {
                            return chatGroup.getNextItem(hideOffline);
                        }
                        return chatGroup;
                    }
                }
            }
        }
        return this;
    }
    
    @Override
    public ItemSource getNext(final ItemSource itemSource) {
        // Buddies live in the entry store and groups in the child store, so the argument's type
        // decides which ordering is stepped through; getPrevious works the same way.
        if (itemSource instanceof Buddy) {
            return (ItemSource)this.items.next(itemSource);
        }
        if (this.children != null) {
            return (ItemSource)this.children.next(itemSource);
        }
        return null;
    }
    
    @Override
    public ItemSource getPrevious(final ItemSource itemSource) {
        if (itemSource instanceof Buddy) {
            return (Buddy)this.items.previous(itemSource);
        }
        if (this.children != null) {
            return (ItemSource)this.children.previous(itemSource);
        }
        return null;
    }
    
    @Override
    public int getDepth() {
        // Starts at -1 and walks up from the parent, adding one for each step that does not land
        // on a RootGroup; the final step to null also counts. A group whose parent sits directly
        // under a RootGroup gets 0, and a group with no parent gets -1.
        ChatGroup chatGroup = this.parent;
        int n = -1;
        while (chatGroup != null) {
            if (!((chatGroup = chatGroup.parent) instanceof RootGroup)) {
                ++n;
            }
        }
        return n;
    }
    
    @Override
    public void setListener(final ChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public Vector getChildrenVector() {
        if (this.children == null) {
            return new Vector(0);
        }
        final Vector vector = new Vector(this.children.size());
        final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
        while (elements.hasMoreElements()) {
            vector.addElement(elements.nextElement());
        }
        return vector;
    }
    
    @Override
    public final Vector getCachedItems() {
        // The snapshot is reused until version changes, so callers share one Vector between
        // changes. A branched group's entry store is empty, so its snapshot is empty too.
        if (this.cachedVersion != this.version) {
            this.cachedItems = new Vector(this.items.size());
            this.items.copyTo(this.cachedItems);
            this.cachedVersion = this.version;
        }
        return this.cachedItems;
    }
    
    @Override
    public final Vector getAllItems() {
        final Vector vector = new Vector();
        this.collectItems(vector);
        return vector;
    }
    
    @Override
    public final int getItemCount() {
        if (this.isLeaf()) {
            return this.items.size();
        }
        return this.children.size();
    }
    
    /**
     * Gathers buddies depth-first from leaves only, so group nodes never appear in the result.
     */
    private void collectItems(final Vector vector) {
        if (this.isLeaf()) {
            this.items.copyTo(vector);
            return;
        }
        final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
        while (elements.hasMoreElements()) {
            ((ChatGroup)elements.nextElement()).collectItems(vector);
        }
    }
    
    final void addChild(final ChatGroup chatGroup) {
        // Index 0 is the branch that split this group, so the child inherits only the deeper
        // branches and splits by them in order.
        for (int i = 1; i < this.branches.size(); ++i) {
            chatGroup.addBranch((Branch)this.branches.elementAt(i));
        }
        this.children.add(chatGroup);
        this.notifyObserver();
        if (!this.suspended && this.listener != null) {
            this.listener.onChanged(true);
        }
    }
    
    public final void addBranch(final Branch branch) {
        this.branches.addElement(branch);
        if (this.currentBranch == null) {
            // First branch: move the flat entries into child groups
            this.currentBranch = branch;
            // From here count tracks highlighted child groups, not the entries that move into them.
            this.count = 0;
            // The branch also serves as the children's Ordering, so child groups sort the way the
            // branch defines.
            this.children = new LifestreamStore(branch);
            // onAttach runs before any placeEntry call for this group.
            branch.onAttach(this);
            final Enumeration<Object> elements = (Enumeration<Object>)this.items.elements();
            while (elements.hasMoreElements()) {
                branch.placeEntry((Buddy)elements.nextElement(), this.children, this);
            }
            // The entries now live in the children, so the flat store is emptied and version is
            // bumped to invalidate the snapshot.
            this.items.clear();
            ++this.version;
            return;
        }
        // Later branches split each existing child one level deeper; currentBranch here stays the
        // first one.
        final Enumeration<Object> elements2 = (Enumeration<Object>)this.children.elements();
        while (elements2.hasMoreElements()) {
            ((ChatGroup)elements2.nextElement()).addBranch(branch);
        }
    }
    
    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;
        this.notifyObserver();
    }
    
    @Override
    public final boolean isExpanded() {
        return this.expanded;
    }
    
    @Override
    public boolean isLeaf() {
        return this.currentBranch == null;
    }
    
    public void addEntry(final Buddy buddy) {
        if (this.lookup != null) {
            this.lookup.put(buddy, buddy);
        }
        // An entry belongs to one group at a time. It is removed quietly from its old group, with
        // no listener or observer calls there, before being placed here.
        if (buddy.getParent() != null) {
            buddy.getParent().removeEntryInternal(buddy);
        }
        if (this.isLeaf()) {
            this.items.add(buddy);
            ++this.version;
            buddy.setParent(this);
            if (buddy.isHighlighted()) {
                ++this.count;
            }
            this.notifyObserver();
        }
        else {
            // A branched group hands the entry to its branch, which places it among the children;
            // the listener below is told in either case.
            this.currentBranch.placeEntry(buddy, this.children, this);
        }
        if (!this.suspended && this.listener != null) {
            this.listener.onChanged(false);
        }
    }
    
    @Override
    public boolean removeEntry(final Buddy buddy) {
        if (this.lookup != null) {
            this.lookup.remove(buddy);
        }
        final boolean removeEntryInternal;
        if (removeEntryInternal = this.removeEntryInternal(buddy)) {
            if (!this.suspended && this.listener != null) {
                this.listener.onChanged(false);
            }
            this.notifyObserver();
        }
        return removeEntryInternal;
    }
    
    private boolean removeEntryInternal(final Buddy buddy) {
        if (buddy == null) {
            return true;
        }
        boolean found = false;
        if (this.isLeaf()) {
            found = this.items.remove(buddy);
            ++this.version;
            if (found) {
                buddy.setParent((ChatGroup)null);
                buddy.onRemoved(this);
            }
            // The count drops only when the removed entry was highlighted, mirroring addEntry.
            if (found && buddy.isHighlighted()) {
                --this.count;
            }
        }
        else {
            final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
            // Stops at the first child that held the entry. It goes through the child's public
            // removeEntry, so that child notifies its own listener and observer.
            while (elements.hasMoreElements() && !(found = ((ChatGroup)elements.nextElement()).removeEntry(buddy))) {}
        }
        return found;
    }
    
    @Override
    public final Buddy findEntry(final String s, final Account account) {
        // With a lookup table, the key is a probe Buddy built from the account and the lower-cased
        // name. Otherwise the tree is searched, matching the account by identity and the name
        // ignoring case.
        if (this.lookup != null) {
            return (Buddy)this.lookup.get(new Buddy(account, s.toLowerCase()));
        }
        if (this.isLeaf()) {
            final Enumeration<Object> elements = (Enumeration<Object>)this.items.elements();
            while (elements.hasMoreElements()) {
                final Buddy buddy;
                if ((buddy = (Buddy)elements.nextElement()).getAccount() == account && buddy.getName().toLowerCase().equals(s.toLowerCase())) {
                    return buddy;
                }
            }
            return null;
        }
        final Enumeration<Object> elements2 = (Enumeration<Object>)this.children.elements();
        while (elements2.hasMoreElements()) {
            final Buddy entry;
            if ((entry = ((ChatGroup)elements2.nextElement()).findEntry(s, account)) != null) {
                return entry;
            }
        }
        return null;
    }
    
    @Override
    public int indexOf(final ItemSource itemSource, final boolean hideOffline) {
        if (itemSource == null) {
            return 0;
        }
        int n = 0;
        boolean b2;
        if (this.isLeaf()) {
            b2 = this.items.contains(itemSource);
        }
        else {
            b2 = this.children.contains(itemSource);
        }
        if (!b2) {
            if (this.isLeaf()) {
                return -1;
            }
            // Not a direct child: search the expanded child groups
            final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
            while (elements.hasMoreElements()) {
                final ChatGroup nextElement = (ChatGroup)elements.nextElement();
                if (hideOffline && nextElement.highlighted) {
                    continue;
                }
                ++n;
                if (!nextElement.expanded) {
                    continue;
                }
                final int index;
                if ((index = nextElement.indexOf(itemSource, hideOffline)) == -1) {
                    n += nextElement.getItemCount() - (hideOffline ? nextElement.count : 0);
                }
                else {
                    // n already includes this child's header, so the first item of the first
                    // expanded child comes out as row 1.
                    return n + index;
                }
            }
            return -1;
        }
        Enumeration<Object> enumeration;
        if (this.isLeaf()) {
            enumeration = this.items.elements();
        }
        else {
            enumeration = this.children.elements();
        }
        while (enumeration.hasMoreElements()) {
            final ItemSource itemSource2 = (ItemSource)enumeration.nextElement();
            if (hideOffline && itemSource2.isHighlighted()) {
                continue;
            }
            if (itemSource2 == itemSource) {
                return n;
            }
            // An expanded group before the target takes its header plus its visible rows. With
            // children A (expanded, 3 visible rows) and then B, B gets index 4.
            if (itemSource2 instanceof ChatGroup && ((ChatGroup)itemSource2).expanded) {
                n += 1 + ((ChatGroup)itemSource2).countVisible(hideOffline);
            }
            else {
                ++n;
            }
        }
        return -1;
    }
    
    @Override
    public final String getSortKey(final Buddy buddy) {
        // The key follows the entry store's ordering: CustomOrdering uses the buddy's own sort
        // key, and the two name-based orderings use its sort name. Any other ordering gives null.
        final Ordering comparator = this.items.comparator();
        if (comparator instanceof CustomOrdering) {
            return buddy.getSortKey();
        }
        if (comparator instanceof DefaultOrdering || comparator instanceof ChatComparator) {
            return buddy.getSortName();
        }
        return null;
    }
    
    @Override
    public String toString() {
        return this.title;
    }
    
    @Override
    public final Object getUserData() {
        return this.userData;
    }
    
    @Override
    public final void setUserData(final Object userData) {
        this.userData = userData;
    }
    
    @Override
    public void setObserver(final Visitor observer) {
        this.observer = observer;
    }
    
    @Override
    public final void notifyObserver() {
        if (!this.suspended && this.observer != null) {
            this.observer.visit(this);
        }
    }
    
    @Override
    public final void setHighlighted(final boolean b) {
        // Only a real change is acted on. The flag is set before the parent's updateCount reads
        // it, so the parent's count moves by exactly one.
        if (this.highlighted != b) {
            this.highlighted = b;
            if (this.parent != null) {
                this.parent.updateCount(this);
            }
            if (!this.suspended && this.listener != null) {
                this.listener.onChanged(false);
            }
            this.notifyObserver();
        }
    }
    
    @Override
    public final boolean isHighlighted() {
        return this.highlighted;
    }
    
    @Override
    public final void updateCount(final ItemSource itemSource) {
        // Adds one if the member is now highlighted, else subtracts one. It must be called exactly
        // once per change of that flag, or count drifts.
        this.count += (itemSource.isHighlighted() ? 1 : -1);
        this.notifyObserver();
        if (!this.suspended && this.listener != null) {
            this.listener.onChanged(false);
        }
    }
    
    @Override
    public final int getCount() {
        return this.count;
    }
    
    public final int getSortMode() {
        return this.sortMode;
    }
    
    public final void setSortMode(final int sortMode) {
        this.sortMode = sortMode;
        this.notifyObserver();
    }
    
    /**
     * Rows under this group: expanded children's rows plus own items, less highlighted ones when hideOffline
     * is true.
     */
    @Override
    public int countVisible(final boolean hideOffline) {
        int n = 0;
        if (!this.isLeaf()) {
            // Collapsed children contribute only their header row, which getItemCount counts
            // below.
            final Enumeration<Object> elements = (Enumeration<Object>)this.children.elements();
            while (elements.hasMoreElements()) {
                final ChatGroup nextElement = (ChatGroup)elements.nextElement();
                if (nextElement.expanded) {
                    if (hideOffline && nextElement.highlighted) {
                        continue;
                    }
                    n += nextElement.countVisible(hideOffline);
                }
            }
        }
        // A leaf of 5 entries with 2 highlighted gives 3 when hiding and 5 otherwise. A branched
        // group adds each expanded, non-hidden child's rows to its own child count.
        return n + (this.getItemCount() - (hideOffline ? this.count : 0));
    }
    
    public final void setParent(final ChatGroup parent) {
        this.parent = parent;
    }

    /** Buddies (or child groups) directly in this group. */
    /** Highlighted (offline) members, as counted by updateCount. */
    public final int getOfflineCount() {
        return this.count;
    }
}
