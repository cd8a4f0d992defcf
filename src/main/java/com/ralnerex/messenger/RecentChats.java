package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Account;
import unnamed.Buddy;
import unnamed.ChatComparator;
import unnamed.ContactPicture;
import unnamed.Conversation;
import unnamed.GroupConversation;
import unnamed.LifestreamStore;
import unnamed.RecentChatList;
import unnamed.Storage;
import unnamed.XmlElement;
import unnamed.XmlReader;

/**
 * The Recent Chats manager keeps the list of most recent chats and the last
 * chat times of contacts per account. The last chat times are saved to and
 * loaded from storage as XML.
 * 
 * <p>The stored data looks something like this:</p>
 * 
 * <pre>
 * &lt;recentchats accountID="..."&gt;
 * &lt;accountId&gt;
 * &lt;contact lastChat="..." userID="..."/&gt;
 * &lt;/accountId&gt;
 * &lt;/recentchats&gt;
 * </pre>
 */

public final class RecentChats {
    private static final Resources resources      = Resources.getInstance();
    /**
     * Created lazily on first call without synchronization; callers are expected to use it from
     * one thread.
     */
    private static RecentChats     instance;

    /**
     * Ordered by ChatComparator; updateTime relies on remove and add to move a contact to its
     * sorted position.
     */
    private final LifestreamStore  cache          = new LifestreamStore(new ChatComparator());
    private final RecentChatList   chatList       = new RecentChatList(resources.translate("%TXT_MOST_RECENT_CHATS%"));
    private Hashtable              lastChatTimes;
    /**
     * Last chat time of the last contact visited by refresh, or 0 while the list has room;
     * updateChat compares against it to decide whether a rebuild is needed.
     */
    private long                   latestTime;

    /**
     * Refer to Singleton Design Pattern
     * @return RecentChats oject
     */
    public final static RecentChats getInstance() {
        if (instance == null)
            instance = new RecentChats();
        return instance;
    }


    private RecentChats() {
    }

    /**
     * Returns the list of most recent chats
     * @return object of RecentChatList
     */
    public final RecentChatList getChatList() {
        return chatList;
    }

    /**
     * Sets the last chat time of the contact to now and refreshes the list of most recent chats
     * @param contact
     */
    public final void addChat(final Buddy contact) {
        if (contact == null) {
            return;
        }

        updateTime(contact, System.currentTimeMillis());
        refresh();
    }

    /**
     * Rebuilds the list of most recent chats from the cache, with at most five entries. The key
     * thread and the connection's thread both remove chats, so one rebuild runs at a time.
     */
    public final synchronized void refresh() {
        chatList.setSuspended(true);
        chatList.clear();
        int countOfRecentChats = 0;
        // Walks the cache in comparator order and stops after five steps; a contact with no last
        // chat time does not advance the cursor, so the loop stops through the counter.
        Buddy contact = (Buddy) cache.first();
        while (contact != null) {
            // Records the time of each visited contact, so after a full list it holds the time of
            // the last one seen.
            latestTime = contact.getLastChat();
            if (contact.getLastChat() > 0) {
                chatList.addEntry(contact);
                contact = (Buddy) cache.next(contact);
            }

            countOfRecentChats++;
            if (countOfRecentChats >= 5) {
                break;
            }
        }
        // The cache ran out before five entries: the list has room for any chat.
        if (countOfRecentChats < 5) {
            latestTime = 0;
        }

        // Updating is turned off before notifyObserver so the list can react to the whole rebuild at
        // once.
        chatList.setSuspended(false);
        chatList.notifyObserver();
    }

    /**
     * Upates the status of recent chats of this container
     * @param val true or false
     */
    public final void setUpdating(final boolean val) {
        chatList.setSuspended(val);
    }

    /**
     * Sets a newer last chat time on the contact and re-inserts it into the cache
     * so that the most recent chat is at the top of the list
     * @param contact
     * @param newTime
     * @return true when the time was newer than the contact's last chat
     */
    public final boolean updateTime(final Buddy contact, final long newTime) {
        // Only a strictly newer time changes anything, so an equal or older time leaves the cache
        // order as it is.
        if (newTime > contact.getLastChat()) {
            contact.setLastChat(newTime);
            // Removing before re-adding makes the cache place the contact again by its new time.
            cache.remove(contact);
            cache.add(contact);
            return true;
        }

        return false;
    }

    private void putLastChat(final String accountId, final String contactId, final long time) {
        // The table is created on first use, because both load and putContactChat may run before
        // anything else.
        lastChatTimes = lastChatTimes == null ? new Hashtable() : lastChatTimes;

        Hashtable contacts;

        if ((contacts = (Hashtable) lastChatTimes.get(accountId)) == null) {
            // Per-account table of contact id to Long time.
            contacts = new Hashtable(5);
            lastChatTimes.put(accountId, contacts);
        }

        Long previousTime;
        // A stored time is only replaced by a later one, so repeated entries for a contact keep
        // the newest.
        if ((previousTime = (Long) contacts.get(contactId)) == null
                || previousTime != null && previousTime < time) {
            contacts.put(contactId, new Long(time));
        }
    }

    /**
     * Remembers the last chat time of a contact of the account, keeping the newest one
     * @param account
     * @param contactId
     * @param time
     */
    public final void putContactChat(final Account account, final String contactId, final long time) {
        putLastChat(account.getId(), contactId, time);
    }
    
    /**
     * Remembers the last chat times of the account's most recent chats found in the cache
     * @param account
     */
    public final void loadContactChats(final Account account) {
        Vector items;
        items = new Vector(5);
        Enumeration elements = cache.elements();
        Buddy item;
        while (elements.hasMoreElements()) {
            item = (Buddy) elements.nextElement();
            // Contacts of other accounts are skipped; the comparison is by identity, not by id.
            if (item.getAccount() != account) {
                continue;
            }
            // A zero time stops the scan, so later entries in the cache are not looked at.
            if (item.getLastChat() == 0) {
                break;
            }
            items.addElement(item);
            if (items.size() >= 5) {
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            item = (Buddy) items.elementAt(i);
            putContactChat(account, item.getName(), item.getLastChat());
        }
    }

    /**
     * Updates the information regards to contact chat in Recent Chat Contact
     * @param contact both the account and id of the contact are checked
     */
    public final void updateChat(final Buddy contact) {
        if (contact == null) {
            return;
        }

        boolean updated = false;
        Hashtable contacts;
        Long lastChat;

        // Takes a remembered time from storage for this account and contact, when there is one.
        if (lastChatTimes != null && (contacts = (Hashtable) lastChatTimes.get(contact.getAccount().getId())) != null
                && (lastChat = (Long) contacts.get(contact.getName())) != null) {
            updated = updateTime(contact, lastChat.longValue());
        }

        // A contact never updated here is still added once, so it is known to the cache for later
        // updates.
        if (!updated && !cache.contains(contact)) {
            cache.add(contact);
        }

        // A rebuild happens only when this contact is newer than the last entry of a full list.
        if (contact.getLastChat() > latestTime) {
            refresh();
        }
    }

    /**
     * Removes the chat entry from collection of most recent chats and calls refresh to update the list
     * after removal of entry
     * @param contactItemToRemove
     */
    public final void removeChat(final Buddy contactItemToRemove) {
        removeChat(contactItemToRemove, true);
    }

    /**
     * Removes the chat entry from collection of most recent chats and
     * refreshes the list if asked to.
     * @param contactItemToRemove
     * @param doRefresh
     */
    public final void removeChat(final Buddy contactItemToRemove, final boolean doRefresh) {
        cache.remove(contactItemToRemove);
        if (doRefresh) {
            refresh();
        }
    }

    /**
     * Returns null when nothing was remembered for the account; the caller then writes an empty
     * node.
     */
    private XmlElement buildContactNode(final Account account) {
        if (lastChatTimes == null) {
            return null;
        }

        Hashtable contacts;
        if ((contacts = (Hashtable) lastChatTimes.get(account.getId())) == null) {
            return null;
        }

        XmlElement rootNode = new XmlElement(account.getId(), null, null);
        Enumeration enumeration = contacts.keys();
        while (enumeration.hasMoreElements()) {
            String contactId = (String) enumeration.nextElement();
            // Node name is the account id, which load reads back as the account key.
            rootNode.addChild(buildChatNode(contactId, String.valueOf((Long) contacts.get(contactId))));
        }

        return rootNode;
    }

    private static XmlElement buildChatNode(final String chatId, final String lastChat) {
        Hashtable attributes = new Hashtable();
        attributes.put("userID", chatId);
        attributes.put("lastChat", String.valueOf(lastChat));
        return new XmlElement("contact", null, attributes);
    }

    /**
     * Saves the recent chats of all accounts to storage
     * @param session
     */
    public final void save(final com.ralnerex.messenger.Account session) {
        if (session == null) {
            return;
        }
        
        XmlElement doc = new XmlElement("recentchats", null, null);
        doc.setAttribute("accountID", session.getUsername());

        XmlElement accountChatsNode = null;
        XmlElement accountNode;
        Vector accounts = null;
        // Without sessions nothing is written, even though the document was already started.
        if ((accounts = MessengerApp.getInstance().getSessions()) == null) {
            return;
        }
        Account account;
        Hashtable chatCount = new Hashtable();
        for (int i = 0; i < accounts.size(); i++) {
            accountChatsNode = null;
            // Accounts whose status is 2 get no remembered times, only an empty node.
            if ((account = (Account) accounts.elementAt(i)).getState() != 2) {
                accountChatsNode = buildContactNode(account);
            }

            accountNode = accountChatsNode == null ? new XmlElement(account.getId(), null, null) : accountChatsNode;
            doc.addChild(accountNode);
            // Every account written gets a counter, so cache contacts of other accounts are
            // skipped below.
            chatCount.put(account.getId(), new Integer(0));
        }

        Enumeration chats = cache.elements();
        int recentChatCount;
        Integer chatCountObj;
        Buddy contact = null;
        String accountId;
        while (chats.hasMoreElements()) {
            contact = (Buddy) chats.nextElement();
            accountId = contact.getAccount().getId();
            if ((chatCountObj = (Integer) chatCount.get(accountId)) == null
                    || (recentChatCount = chatCountObj.intValue()) >= 5) {
                continue;
            }
            accountNode = doc.getChild(accountId);
            accountNode.addChild(buildChatNode(contact.getName(), String.valueOf(contact.getLastChat())));
            chatCount.put(accountId, new Integer(recentChatCount + 1));
        }

        Storage.write("recentchats", doc.toString().getBytes());
    }

    /**
     * Loads the last chat times if the account id specified matches the
     * id stored in the XmlElement's attribute otherwise deletes the
     * stored data and exits
     * @param session
     * @see XmlElement
     */
    public final void load(final com.ralnerex.messenger.Account session) {
        if (session == null) {
            return;
        }
        byte[] recentChatsData;
        if ((recentChatsData = Storage.read("recentchats")) == null) {
            return;
        }

        XmlElement doc = XmlReader.parse(new InputStreamReader(new ByteArrayInputStream(recentChatsData)));
        if (doc == null) {
            return;
        }
        String accountId = doc.getAttribute("accountID");
        // Data stored for another account id is deleted rather than loaded.
        if (!session.getUsername().equals(accountId)) {
            Storage.delete("recentchats");
            return;
        }

        XmlElement accountChatsNode;
        XmlElement chatNodeForContact;
        Vector accountChatNodes;
        Vector chatNodesForContact;
        if ((accountChatNodes = doc.getChildren()) != null) {
            for (int i = 0; i < accountChatNodes.size(); i++) {
                accountChatsNode = (XmlElement) accountChatNodes.elementAt(i);
                accountId = accountChatsNode.getName();

                if ((chatNodesForContact = accountChatsNode.getChildren()) != null) {
                    for (int j = 0; j < chatNodesForContact.size(); j++) {
                        // A node with a missing or non-numeric lastChat is skipped on its own, and
                        // the other nodes still load.
                        try {
                            chatNodeForContact = (XmlElement) chatNodesForContact.elementAt(j);
                            putLastChat(accountId, chatNodeForContact.getAttribute("userID"), Long
                                    .parseLong(chatNodeForContact.getAttribute("lastChat")));
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the pending flag of the group entries on the contact screen and adds
     * the buddies of the active chats to the recent chats.
     */
    public final void refreshFromContacts() {
        ContactPicture contactPicture;
        if ((contactPicture = MessengerApp.getInstance().getNavigator().getRootContainer()) == null) {
            return;
        }

        Enumeration items = contactPicture.getItems().elements();
        Conversation conversation;
        Object childItem;
        while (items.hasMoreElements()) {
            conversation = (Conversation) items.nextElement();
            if (conversation instanceof GroupConversation) {
                GroupConversation groups = (GroupConversation) conversation;

                // The pending flag is cleared on every group entry, including inactive ones.
                if (groups.isPending()) {
                    groups.setPending(false);
                }

                if (!groups.isActive()) {
                    continue;
                }

                if ((childItem = conversation.getData()) instanceof ChatSession) {
                    ChatSession chat = (ChatSession) childItem;
                    Buddy contact = chat.getContact();
                    if (contact != null) {
                        addChat(contact);
                    }
                }
            }
        }
    }

    /** At sign-out: the active chats go into the recent chats before save. */
}
