/*
 * Turns server notifications into state and screen changes for a multi-network messenger client.
 * handleServerCommand maps numeric command codes, each with a string-keyed Hashtable payload, onto
 * per-service accounts, buddies, conversations, settings and alerts. The other public methods
 * react to connection, login, send and file-transfer events. Most handlers take the controller's
 * shared lock before touching the navigator, alert queue or contact group. Accounts move through
 * numeric states: command 20 sets 1, command 0 sets 2, and removeSession sets 3 or 4 but skips
 * accounts still in state 0. Avatar items registered through addProxy and addFileRetriever later
 * receive downloaded image bytes or a URL reset.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import unnamed.AlertQueue;
import unnamed.ActionItem;
import unnamed.AvatarItem;
import unnamed.Base64Codec;
import unnamed.Buddy;
import unnamed.ChatGroup;
import unnamed.ComposeBox;
import unnamed.ConnectionManager;
import unnamed.ContactEntry;
import unnamed.ContactPicture;
import unnamed.ConversationLog;
import unnamed.Conversation;
import unnamed.DisplayContext;
import unnamed.Event;
import unnamed.FileSender;
import unnamed.Form;
import unnamed.LifestreamEntry;
import unnamed.ListSetting;
import unnamed.MainScreen;
import unnamed.Message;
import unnamed.MessageUtils;
import unnamed.Notice;
import unnamed.ReplyForm;
import unnamed.ScreenId;
import unnamed.TextItem;
import unnamed.Account;
import unnamed.XmlElement;
import unnamed.XmlReader;

public final class ServerResponseHandler
{
    /**
     * Source of every collaborator. Most are looked up once in the constructor, but getMessenger,
     * getAccount and getSettings are fetched on each use because this class itself replaces the
     * messenger and the master account through setMessenger and setAccount.
     */
    private final MessengerApp controller;
    /**
     * The ChatGroup returned by controller.getCommandQueue() at construction. Every buddy lookup
     * by name and account (findEntry) goes through it, and updateBuddy adds entries to it;
     * removeSession reaches the same group again through the controller.
     */
    private final ChatGroup contactList;
    private final DisplayContext screenContext;
    private final MainScreen chatHub;
    private final AlertQueue alertQueue;
    /**
     * The controller's Vector of per-service accounts. removeAllSessions and completeMasterLogin
     * walk it, and entries are added or removed only through controller methods.
     */
    private final Vector sessions;
    /**
     * The controller's monitor, shared with the rest of the client. The nested synchronized blocks
     * in command 39 and in updateBuddy run on the same thread that already holds it, which Java
     * monitors allow because they are reentrant.
     */
    private final Object lock;
    private final Resources translator;
    /**
     * Avatar items registered by addFileRetriever, which adds each item at most once. Nothing in
     * this class removes them; dispatchFileData and dispatchFileUrl copy the list into an array
     * before iterating.
     */
    private final Vector fileRetrievers;
    /**
     * Avatar items registered by addProxy, which adds each item at most once. They are served by
     * dispatchFileData when the command is "proxy".
     */
    private final Vector proxies;
    /**
     * Sound handle fetched once; played for incoming live messages (command 3) and offline
     * messages (command 18) when the conversation is not in view.
     */
    private final Object messageAlertId;
    /**
     * Sound handle fetched once; played on every nudge (command 12) that does not come from the
     * account's own user name.
     */
    private final Object buzzAlertId;
    /**
     * Charset spellings that handleXmlEntry tries in this order. The first one the runtime accepts
     * is used to re-encode and read the XML payload.
     */
    private String[] utf8Encodings;
    
    /**
     * Caches the navigator, contact group, session list, display manager, lock and alert queue
     * once. Because these fields are final, a navigator or alert queue replaced later on the
     * controller is not seen by this handler.
     */
    public ServerResponseHandler(final MessengerApp controller) {
        this.utf8Encodings = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };
        this.controller = controller;
        this.chatHub = controller.getNavigator();
        this.contactList = controller.getCommandQueue();
        this.sessions = controller.getSessions();
        this.screenContext = controller.getDisplayManager();
        this.lock = controller.getLock();
        this.alertQueue = this.chatHub.getAlertQueue();
        this.translator = Resources.getInstance();
        this.proxies = new Vector();
        this.fileRetrievers = new Vector();
        this.messageAlertId = SoundPlayer.getInstance().getSound("/message");
        this.buzzAlertId = SoundPlayer.getInstance().getSound("/buzz");
    }
    
    /**
     * Shows a warning alert titled with the translated alert text. With closeSessions every
     * per-service account is first taken down through removeAllSessions. The two Message
     * constructions differ only in their numeric argument, 0 or 2.
     */
    public final void showAlert(final String text, final boolean closeSessions) {
        synchronized (this.lock) {
            if (closeSessions) {
                this.removeAllSessions();
                this.alertQueue.show(new Message("updatemessage", this.translator.translate("%TXT_ALERT%"), text, "warning", 0, this.screenContext, null));
            }
            else {
                this.alertQueue.show(new Message("updatemessage", this.translator.translate("%TXT_ALERT%"), text, "warning", 2, this.screenContext, null));
            }
        }
    }
    
    /**
     * Tears down one per-service account: closes its chat rooms, drops its buddies from the
     * contact group and recent chats, and sets its state. Accounts in state 0 return at once
     * without taking the lock.
     */
    public final void removeSession(final Account account, final boolean disable) {
        if (account.getState() == 0) {
            return;
        }
        synchronized (this.lock) {
            // With the lifestream setting on, the account's feed is removed first.
            if (this.controller.getSettings().hasLifestreamFlag()) {
                this.controller.getMediaHandler().removeFeed(account);
            }
            // Conversation and buddy cleanup only happens while the navigator has a root
            // container; the state change below runs either way.
            if (this.chatHub.getRootContainer() != null) {
                // Close every chat room of the account, restarting the scan after each removal
                boolean done = false;
                while (!done) {
                    done = true;
                    final Enumeration elements = this.chatHub.getRootContainer().getConversations().elements();
                    while (elements.hasMoreElements()) {
                        final Conversation conversation = (Conversation) elements.nextElement();
                        final Object data = conversation.getData();
                        // Only conversations whose data is a ChatSession of this exact account
                        // (compared by reference) are removed, together with their pending
                        // entries. Conversations holding other data stay open.
                        if (data instanceof ChatSession) {
                            final ChatSession room = (ChatSession) data;
                            if (room.getAccount() == account) {
                                this.chatHub.getPendingEntries().removeElement(room);
                                this.chatHub.getRootContainer().remove(conversation);
                                done = false;
                                break;
                            }
                        }
                    }
                }
                RecentChats.getInstance().loadContactChats(account);
                final ChatGroup commandQueue = this.controller.getCommandQueue();
                final RecentChats recentChats = RecentChats.getInstance();
                // The command queue stays suspended and recent chats stay in updating mode for the
                // whole batch of removals. recentChats.refresh() runs once afterwards, before both
                // flags are cleared and the screen is reloaded.
                commandQueue.setSuspended(true);
                recentChats.setUpdating(true);
                final Vector allItems = commandQueue.getAllItems();
                for (int i = 0; i < allItems.size(); ++i) {
                    final Buddy buddy = (Buddy) allItems.elementAt(i);
                    // Buddies are matched to the account by reference, so a buddy of another
                    // account with the same user name is kept.
                    if (buddy.getAccount() == account) {
                        commandQueue.removeEntry(buddy);
                        recentChats.removeChat(buddy, false);
                    }
                }
                recentChats.refresh();
                this.controller.getCommandQueue().setSuspended(false);
                recentChats.setUpdating(false);
                this.controller.reloadScreen();
            }
            // State 4 marks a disabled account and 3 a plain disconnect. handleServerCommand moves
            // a state-4 account back to 3 when a command 1 arrives for it while it is inactive.
            if (disable) {
                account.setState(4);
            }
            else {
                account.setState(3);
            }
            this.chatHub.refreshCommands();
        }
    }
    
    /**
     * With chooseLanguage, fills the language screen's list with the profile's language names,
     * preselects the current language and shows that screen. Otherwise it goes straight to the
     * welcome screen. The controller's messenger is cleared in both cases.
     */
    public final void updateLanguage(final boolean chooseLanguage) {
        synchronized (this.lock) {
            if (chooseLanguage) {
                final ListSetting listSetting = (ListSetting)this.chatHub.getScreenState(ScreenId.LANGUAGE).getContent().findItem("language");
                final UserProfile profile = this.controller.getProfile();
                final Enumeration names = profile.getLanguageNames().elements();
                while (names.hasMoreElements()) {
                    final String name = (String) names.nextElement();
                    // Names are appended to the list as they are; nothing here clears entries left
                    // from an earlier call.
                    listSetting.getList().appendItem(name);
                }
                final String language = Resources.getLanguage().toLowerCase();
                int selected = 0;
                int index = 0;
                final Enumeration codes = profile.getLanguageCodes().elements();
                while (codes.hasMoreElements()) {
                    final String code = ((String) codes.nextElement()).toLowerCase();
                    // The first profile code that contains the current language,
                    // case-insensitively, is selected. For example, language "de" with codes "en",
                    // "de_DE" stops at index 1. If no code matches, index 0 stays selected.
                    if (code.indexOf(language) >= 0) {
                        selected = index;
                        break;
                    }
                    ++index;
                }
                listSetting.setSelectedIndex(selected);
                this.chatHub.showScreen(ScreenId.LANGUAGE, true);
            }
            else {
                this.chatHub.showScreen(ScreenId.WELCOME, true);
            }
            this.controller.setMessenger(null);
        }
    }
    
    /**
     * Replaces every queued alert with a single connection-lost message and flags the messenger as
     * having lost its connection. The messenger must be non-null here.
     */
    public final void onConnectionLost() {
        synchronized (this.lock) {
            this.alertQueue.clear(true);
            this.alertQueue.show(new Message("connectionlost", "CONNECTION_LOST", 3, this.screenContext, null));
            this.controller.getMessenger().setConnectionLost(true);
        }
    }
    
    /**
     * Shows the reconnecting alert, with one reply form wired to the message's item listener, only
     * when no login is already in progress. It then sets the logging-in flag, so repeated calls
     * show at most one alert until onOffline clears the flag.
     */
    public final void onReconnecting() {
        synchronized (this.lock) {
            if (!this.controller.isLoggingIn()) {
                final Message message = new Message("reconnecting", this.translator.translate("%TXT_RECONNECT1%"), this.translator.translate("%TXT_RECONNECT2%"), "info", 4, this.screenContext, null);
                final ReplyForm formAction = new ReplyForm("test", 20, this.screenContext);
                formAction.setLabel(this.translator.getLabel(0));
                formAction.setCommandListener(message.getItemListener());
                message.addItem(formAction);
                message.setCommandListener(message.getCommandListener());
                this.alertQueue.show(message);
                this.controller.setLoggingIn(true);
            }
        }
    }
    
    /**
     * Ends a reconnect attempt: clears the logging-in flag that onReconnecting checks, drops all
     * alerts and takes the navigator out of offline mode.
     */
    public final void onOffline() {
        synchronized (this.lock) {
            this.controller.setLoggingIn(false);
            this.alertQueue.clear(true);
            this.chatHub.setOffline(false);
        }
    }
    
    /**
     * After the server reports that the user logged in again, drops every per-service account and
     * logs the master account in once more.
     */
    public final void onRelogged() {
        synchronized (this.lock) {
            this.removeAllSessions();
            final ConnectionManager messenger = this.controller.getMessenger();
            // In mode 1, the pending requests are captured before reset() and sent again
            // afterwards, so the requests survive the reset.
            if (messenger.getMode() == 1) {
                final Hashtable pending = messenger.getPendingRequests();
                messenger.reset();
                messenger.send(pending);
            }
            messenger.login(this.controller.getAccount());
            this.alertQueue.show(new Notice("relogged", this.translator.translate("%TXT_RELOGGED%"), "info", this.screenContext, null, this.alertQueue));
        }
    }
    
    /**
     * Shows the logged-out screen first, then disconnects and clears the messenger if one exists.
     * A second call finds no messenger and only shows the screen.
     */
    public final void onLogout() {
        synchronized (this.lock) {
            this.chatHub.showScreen(ScreenId.LOGGED_OUT, true);
            final ConnectionManager messenger = this.controller.getMessenger();
            if (messenger != null) {
                messenger.disconnect(true);
                this.controller.setMessenger(null);
            }
        }
    }
    
    /**
     * Starts a fresh connection: drops all accounts, installs a new mode-1 ConnectionManager that
     * reports back to this handler, then replays each Hashtable request from the controller's
     * pending list in order.
     */
    public final void startSession() {
        synchronized (this.lock) {
            this.removeAllSessions();
            this.controller.setMessenger(new ConnectionManager(this.controller, 1, this));
            final Vector pendingList = this.controller.getPendingList();
            final Enumeration elements = pendingList.elements();
            while (elements.hasMoreElements()) {
                this.controller.getMessenger().send((Hashtable) elements.nextElement());
            }
            this.chatHub.refreshCommands();
        }
    }
    
    /**
     * Sets the age counter and the age/gender time to -1 and saves. Because completeMasterLogin
     * sends age and gender only when the counter is not -1, they are no longer sent on later
     * master logins.
     */
    public final void resetStatus() {
        final UserSettings settings = this.controller.getSettings();
        settings.setAgeCounter((byte)(-1));
        settings.setAgeGenderTime(-1L);
        settings.save();
    }
    
    /**
     * Starts the status bar's progress indicator under the shared lock; stopSendQueue stops it.
     */
    public final void startSendQueue() {
        synchronized (this.lock) {
            this.chatHub.getStatusBar().startProgress();
        }
    }
    
    public final void stopSendQueue() {
        synchronized (this.lock) {
            this.chatHub.getStatusBar().stopProgress();
        }
    }
    
    /**
     * Dispatches one server command. user and serviceName identify the per-service account the
     * command refers to, and hashtable holds the command's string fields. Payload fields read with
     * equals or parse methods, such as "action" for 10, "msg" for 17, "time" for 18 and 32,
     * "signin" and "valid" for 23, and "status" for 24 and 39, must be present.
     */
    public final void handleServerCommand(final int command, final String user, final String serviceName, final Hashtable hashtable) {
        synchronized (this.lock) {
            final Network service = Network.fromName(serviceName);
            Account session = null;
            // Resolve the account the command belongs to; commands for inactive or unknown accounts are dropped
            if (command != 20 || service == Network.UNKNOWN) {
                if (service != Network.UNKNOWN) {
                    if ((session = this.controller.findSession(user, service)) == null) {
                        return;
                    }
                    if (!session.isActive()) {
                        if (command == 1 && session.getState() == 4) {
                            session.setState(3);
                            this.chatHub.refreshCommands();
                        }
                        return;
                    }
                }
                else if (command != 15 && command != 35 && command != 39 && !serviceName.equals("MASTER") && command != 25) {
                    return;
                }
            }
            switch (command) {
                case 0: {
                    // A login success for the "MASTER" connection completes the master login and
                    // nothing else.
                    if (serviceName.equals("MASTER")) {
                        this.completeMasterLogin();
                        break;
                    }
                    session.setValid(true);
                    session.setState(2);
                    // Inside this package the unqualified Account is the imported unnamed.Account,
                    // a per-service session. The fully qualified com.ralnerex.messenger.Account is
                    // the master account held by the controller.
                    com.ralnerex.messenger.Account master = this.controller.getAccount();
                    if (master == null) {
                        // Without a master account yet, createLocalAccount makes one with
                        // generated credentials and registers it before the status below is
                        // synced.
                        master = this.createLocalAccount();
                    }
                    // The new session's status follows the master's state. A non-primary session
                    // also takes the master's personal message text when the master has one.
                    if (master != null && session.getStatus() != master.getState()) {
                        this.controller.getMessenger().setStatus(session, master.getState(), session.getStatusMessage());
                    }
                    if (master != null && !session.isPrimary() && master.hasPmText()) {
                        this.controller.getMessenger().setStatus(session, master.getState(), master.getPmText(false));
                    }
                    session.setSignedIn(true);
                    this.controller.getDisplayManager().onAccountAdded(session);
                    this.chatHub.refreshCommands();
                    MessengerApp.getInstance().getSettings().save();
                    // The lifestream connection is requested only when the setting is on, the
                    // network supports it and LifestreamAccess agrees for this session.
                    if (this.controller.getSettings().hasLifestreamFlag() && session.getService().supportsLifestream() && LifestreamAccess.getInstance().shouldConnect(session)) {
                        this.controller.getMessenger().setLifestream(session, true, LifestreamAccess.getInstance().getAccessToken());
                    }
                    break;
                }
                case 1: {
                    final com.ralnerex.messenger.Account master = this.controller.getAccount();
                    final String reason = (String) hashtable.get("reason");
                    // session is null here only on the unresolved-service path where the service
                    // name is "MASTER". That case means the master connection dropped, and it is
                    // reported only when the master is not logging out.
                    if (session == null) {
                        if (master != null && !master.isLoggingOut()) {
                            master.setLoggedIn(false);
                            this.removeAllSessions();
                            this.alertQueue.show(new Message("disconnected", this.translator.translate("%TXT_ALERT%"), new StringBuffer().append(this.translator.translate("%TXT_DISCONNECTED%")).append("\n ").append((reason != null) ? ("\n" + reason) : "").toString(), "warning", 0, this.screenContext, session));
                        }
                        break;
                    }
                    boolean remove = true;
                    // A failed first login (state 1) with a stored password is first retried with
                    // the password's first letter in lower case. When applyDecapitalizedName
                    // applies that, the session is kept and no alert is shown.
                    if (session.getPassword() != null && session.getState() == 1) {
                        remove = !this.applyDecapitalizedName(session);
                    }
                    if (remove) {
                        this.removeSession(session, false);
                        this.controller.getDisplayManager().onAccountAddFailed(session);
                        String text;
                        // While the master is logged in, or when this session is not the
                        // controller's active item, only a disconnect notice naming the account
                        // and its network is shown. Otherwise the account is removed completely,
                        // the messenger is disconnected, and the credentials screen opens with the
                        // wrong-credentials text.
                        if ((master != null && master.isLoggedIn()) || !session.equals(this.controller.getActiveItem())) {
                            text = new StringBuffer().append(this.translator.translate("%TXT_DISCONNECTED%")).append("\n").append(this.translator.translate("%TXT_ACCOUNT%")).append(": ").append(session.getUsername()).append(" (").append(session.getService().toString()).append(")").append((reason != null) ? ("\n" + reason) : "").toString();
                        }
                        else {
                            this.controller.removeSession(session);
                            if (master != null) {
                                this.controller.getMessenger().removeAccount(session);
                            }
                            this.controller.disconnectMessenger();
                            this.chatHub.showScreen(ScreenId.CREDENTIALS, false);
                            text = this.translator.translate("%TXT_WR_CRED%");
                        }
                        this.alertQueue.show(new Message("disconnected", this.translator.translate("%TXT_ALERT%"), text, "warning", 0, this.screenContext, session));
                    }
                    break;
                }
                case 2: {
                    if (session == null) {
                        break;
                    }
                    final String requestedAction = (String) hashtable.get("action");
                    String userName = null;
                    // A missing action is handled as "add". The branches are "update", "add",
                    // "del" and "new"; any other action does nothing.
                    final String action = (requestedAction == null) ? "add" : requestedAction;
                    if (action.equals("update")) {
                        userName = (String) hashtable.get("user");
                        // An update with no user, or with this account's own user name
                        // (case-insensitive), changes the account's own profile.
                        if (userName == null || userName.toLowerCase().equals(session.getUsername().toLowerCase())) {
                            session.setScreenName((String) hashtable.get("screen"));
                            if (session.getScreenName() != null && session.getScreenName().length() > 0) {
                                if (session.getService().showsScreenName()) {
                                    this.controller.getNavigator().getAccountList().updateSession(session);
                                    if (this.controller.getSettings().hasLifestreamFlag()) {
                                        LifestreamAccess.getInstance().updateAccount(session);
                                    }
                                }
                                this.controller.ensureDisplayName();
                            }
                            PresenceState presence = PresenceState.fromString((String) hashtable.get("status"));
                            // An AWAY status with "bi" set to "true" is stored as IDLE;
                            // updateBuddy applies the same rule to buddies.
                            if (presence == PresenceState.AWAY && "true".equals(hashtable.get("bi"))) {
                                presence = PresenceState.IDLE;
                            }
                            session.setPresence(presence);
                            String statusMessage = (String) hashtable.get("cs");
                            // A missing "cs" leaves the session's status message unchanged but
                            // still passes an empty text to the master below.
                            if (statusMessage == null) {
                                statusMessage = "";
                            }
                            else {
                                session.setStatusMessage(statusMessage);
                            }
                            final com.ralnerex.messenger.Account master = this.controller.getAccount();
                            // Only the primary session copies its status text to the master, and
                            // only when its network shows the new presence as visible.
                            if (master != null && session.getService().isVisible(presence)) {
                                if (session.isPrimary()) {
                                    master.setPmText(statusMessage, false);
                                }
                            }
                            final String pictureUrl;
                            // Picture URLs of 10 characters or fewer are ignored. The own avatar
                            // takes a new URL only if it has none yet, except on Facebook, where
                            // it is always replaced.
                            if ((pictureUrl = (String) hashtable.get("dp")) != null && pictureUrl.length() > 10) {
                                final AvatarItem avatarItem = (AvatarItem)((ContactPicture)this.chatHub.getScreenState(ScreenId.MY_PROFILE).getContent()).findItem("picture");
                                if (avatarItem.getUrl() == null || Network.FACEBOOK.equals(session.getService())) {
                                    avatarItem.setUrl(pictureUrl);
                                }
                            }
                        }
                        // When a user is named, including the account's own name, that buddy's
                        // entry is also refreshed and the display manager is given its previous
                        // presence.
                        if (userName != null) {
                            final Buddy entry = this.contactList.findEntry(userName, session);
                            if (entry != null) {
                                final PresenceState oldPresence = entry.getPresence();
                                this.updateBuddy(entry, hashtable);
                                this.controller.getDisplayManager().updateBuddyStatus(entry, oldPresence, session);
                            }
                        }
                    }
                    else if (action.equals("add")) {
                        final String buddyName = (String) hashtable.get("user");
                        // "add" creates a buddy only when the name is not already in the contact
                        // group; updateBuddy fills in its fields and inserts it.
                        if (this.controller.getCommandQueue().findEntry(buddyName, session) == null) {
                            this.updateBuddy(new Buddy(session, (String) hashtable.get("user")), hashtable);
                        }
                    }
                    else if (action.equals("del")) {
                        final String buddyName = (String) hashtable.get("user");
                        final Buddy entry;
                        if ((entry = this.controller.getCommandQueue().findEntry(buddyName, session)) != null) {
                            // "del" passes the found entry to controller.pushScreen; an unknown
                            // name is ignored.
                            this.controller.pushScreen(entry);
                        }
                    }
                    else if (action.equals("new")) {
                        final Buddy buddy = new Buddy(session, (String) hashtable.get("user"));
                        buddy.setScreenName((String) hashtable.get("screen"));
                        // "new" asks the user about an incoming contact request; the new Buddy,
                        // with its screen name set, travels as the message's data.
                        this.alertQueue.show(new Message("new", this.translator.translate("%TXT_NEW_USER%"), new StringBuffer().append((String) hashtable.get("user")).append(" ").append(this.translator.translate("%TXT_USERREQUEST%")).toString(), "question", 1, this.screenContext, buddy));
                    }
                    break;
                }
                case 3: {
                    final String from;
                    // Messages whose sender is the account itself are skipped. sameAccountName
                    // also treats a name with a domain part as equal to the bare name.
                    if (sameAccountName(from = (String) hashtable.get("from"), session.getUsername())) {
                        break;
                    }
                    final Buddy sender = this.contactList.findEntry(from, session);
                    // When the network can block strangers and the spim setting is on, messages
                    // from senders outside the contact group are dropped.
                    if (sender == null && session.getService().canBlockStrangers() && this.controller.getSettings().isBlockSpimMsgs()) {
                        break;
                    }
                    // The conversation is looked up first by room, then by sender, and opened only
                    // when neither exists. A room message therefore lands in the room's
                    // conversation, while a direct message uses the sender's name.
                    final String room = (String) hashtable.get("room");
                    Conversation conversation = null;
                    if (room != null) {
                        conversation = this.chatHub.findConversation(session, room);
                    }
                    if (conversation == null) {
                        conversation = this.chatHub.findConversation(session, from);
                    }
                    if (conversation == null) {
                        conversation = this.chatHub.openConversation((room != null) ? room : from, session, (sender == null) ? from : sender.getDisplayName());
                    }
                    this.chatHub.addMessage(conversation, (String) hashtable.get("msg"), (sender == null) ? (Object) from : sender);
                    // Sound, vibration and unread marks are applied only when the conversation is
                    // not the active one or the display is not shown. A known sender is also added
                    // to the conversation's unread buddies.
                    if (conversation != this.chatHub.getRootContainer().getActiveConversation() || !this.controller.getDisplay().isShown()) {
                        SoundPlayer.getInstance().play(this.messageAlertId);
                        SoundPlayer.getInstance().vibrate2();
                        conversation.setUnread(true);
                        if (sender != null) {
                            conversation.getUnreadBuddies().addElement(sender);
                            sender.setUnread(true);
                        }
                    }
                    if (sender != null) {
                        // A received message ends that sender's typing indicator.
                        sender.setTypingUntil(0L);
                    }
                    break;
                }
                case 4: {
                    final String from = (String) hashtable.get("from");
                    final String mode = (String) hashtable.get("mode");
                    // A missing mode counts as typing started.
                    final boolean typing = (mode != null) ? mode.equals("on") : true;
                    final Buddy buddy = this.contactList.findEntry(from, session);
                    if (buddy != null && !from.toLowerCase().equals(session.getUsername().toLowerCase())) {
                        final Network buddyService = session.getService();
                        long until;
                        // Networks without a typing-stop notice show the indicator for 5000 ms
                        // from now. Otherwise -1 keeps it on until a stop arrives, and 0 clears
                        // it. For example, a typing event at time T on such a network sets T +
                        // 5000.
                        if (!buddyService.hasTypingStop()) {
                            until = System.currentTimeMillis() + 5000L;
                        }
                        else if (typing) {
                            until = -1L;
                        }
                        else {
                            until = 0L;
                        }
                        buddy.setTypingUntil(until);
                    }
                    break;
                }
                case 5: {
                    boolean canRetry = false;
                    // The error is shown only when no lower-first-letter password retry is
                    // possible. This case only checks whether a retry exists; case 1 performs it.
                    if (session.getPassword() != null && session.getState() == 1) {
                        canRetry = (decapitalizedName(session) != null);
                    }
                    if (!canRetry) {
                        final String error = (String) hashtable.get("error");
                        final String text = new StringBuffer().append("Error: ").append(error).append("\n").append(this.translator.translate("%TXT_ACCOUNT%")).append(": ").append(session.getUsername()).append(" (").append(session.getService().toString()).append(")").toString();
                        this.controller.getDisplayManager().onAccountError(session, text);
                    }
                    break;
                }
                case 12: {
                    Conversation conversation = null;
                    final String from;
                    final Buddy sender = this.contactList.findEntry(from = (String) hashtable.get("from"), session);
                    final String room = (String) hashtable.get("room");
                    // Nudges from the account's own user name are ignored; only case-insensitive
                    // equality is checked here, not sameAccountName.
                    if (!from.toLowerCase().equals(session.getUsername().toLowerCase())) {
                        if (room != null) {
                            conversation = this.chatHub.findConversation(session, room);
                        }
                        if (conversation == null) {
                            conversation = this.chatHub.findConversation(session, from);
                        }
                        if (conversation == null) {
                            conversation = this.chatHub.openConversation((room != null) ? room : from, session, (sender == null) ? from : sender.getDisplayName());
                        }
                        // The nudge is added as a system line with no sender, naming the buddy's
                        // display name, or the raw name for strangers.
                        this.chatHub.addMessage(conversation, new StringBuffer().append((sender == null) ? from : sender.getDisplayName()).append(" ").append(this.translator.translate("%TXT_SENTNUDGE%")).toString(), null);
                        if (conversation != this.chatHub.getRootContainer().getActiveConversation() || !this.controller.getDisplay().isShown()) {
                            conversation.setUnread(true);
                        }
                        // The buzz plays and the device vibrates for every accepted nudge, even
                        // when the conversation is in view; only the unread mark depends on
                        // visibility.
                        SoundPlayer.getInstance().play(this.buzzAlertId);
                        SoundPlayer.getInstance().vibrate2();
                    }
                    break;
                }
                case 10: {
                    final String member = (String) hashtable.get("user");
                    final Buddy buddy = this.contactList.findEntry(member, session);
                    String original = (String) hashtable.get("original");
                    final String room = (String) hashtable.get("room");
                    Conversation conversation = null;
                    if (!member.toLowerCase().equals(session.getUsername().toLowerCase())) {
                        // "original" falls back to the member name and is used to open a
                        // conversation when there is no room.
                        if (original == null) {
                            original = member;
                        }
                        if (room != null) {
                            conversation = this.chatHub.findConversation(session, room);
                        }
                        // Unlike messages, there is no lookup by sender here: without a room
                        // conversation, a new conversation is opened under the room or original
                        // name. Its data is expected to be a ChatSession.
                        if (conversation == null) {
                            conversation = this.chatHub.openConversation((room != null) ? room : original, session, (buddy == null) ? original : buddy.getDisplayName());
                        }
                        final ChatSession chatRoom = (ChatSession)conversation.getData();
                        boolean replyPending = false;
                        final ComposeBox inputPanel = this.chatHub.getComposeBox();
                        // replyPending records whether the compose box is aimed at this member
                        // (through its pending listener's name) or at this room (through its
                        // pending text). A pending listener takes priority over pending text.
                        if (inputPanel.getPendingListener() != null) {
                            replyPending |= inputPanel.getPendingListener().getName().equals((buddy == null) ? original : buddy.getName());
                        }
                        else if (inputPanel.getPendingText() != null) {
                            replyPending |= inputPanel.getPendingText().equals((chatRoom.getRoomId() == null) ? chatRoom.getName() : chatRoom.getRoomId());
                        }
                        final String action = (String) hashtable.get("action");
                        String notice = null;
                        // A join is announced only when addMember reports a change, so a repeated
                        // join adds no second line. A leave is always announced.
                        if (action.equals("joined")) {
                            if (chatRoom.addMember(member, room)) {
                                notice = new StringBuffer().append((buddy == null) ? member : buddy.getDisplayName()).append(" ").append(this.translator.translate("%TXT_JOINEDROOM%")).toString();
                            }
                        }
                        else if (action.equals("left")) {
                            notice = new StringBuffer().append((buddy == null) ? member : buddy.getDisplayName()).append(" ").append(this.translator.translate("%TXT_LEFTROOM%")).toString();
                            chatRoom.removeMember((String) hashtable.get("user"));
                        }
                        // After the membership change, the compose box is pointed back at the
                        // room: its id, or its name when there is no id.
                        if (replyPending) {
                            inputPanel.setReplyMode(session, null, (chatRoom.getRoomId() == null) ? chatRoom.getName() : chatRoom.getRoomId());
                        }
                        if (notice != null) {
                            this.chatHub.addMessage(chatRoom.getConversation(), notice, null);
                        }
                        // The conversation is updated in the root container whether or not a
                        // notice was added.
                        this.chatHub.getRootContainer().updateConversation(conversation);
                    }
                    break;
                }
                case 13: {
                    String action;
                    if ((action = (String) hashtable.get("action")) == null) {
                        action = "add";
                    }
                    // Only "add" (also the default when action is missing) is handled. The group
                    // id falls back to the name when it is missing or empty, and an existing id is
                    // never added twice.
                    if (action.equals("add")) {
                        final String groupName = (String) hashtable.get("name");
                        String groupId;
                        if ((groupId = (String) hashtable.get("id")) == null || groupId.length() == 0) {
                            groupId = groupName;
                        }
                        if (session.findGroup(groupId) == null) {
                            session.addGroup(new ContactEntry(groupId, groupName));
                        }
                    }
                    break;
                }
                case 14: {
                    // Only type "3" is handled, with a file value longer than 10 characters. The
                    // own avatar takes it only when it has no URL yet; a buddy always takes it,
                    // and the profile panel refreshes if it is showing that buddy.
                    if ("3".equals((String) hashtable.get("type"))) {
                        final String owner = (String) hashtable.get("user");
                        final String file = (String) hashtable.get("file");
                        if (owner != null && file != null && file.length() > 10) {
                            if (owner.toLowerCase().equals(session.getUsername().toLowerCase())) {
                                final AvatarItem ownAvatar = (AvatarItem)((ContactPicture)this.chatHub.getScreenState(ScreenId.MY_PROFILE).getContent()).findItem("picture");
                                if (ownAvatar.getUrl() == null) {
                                    ownAvatar.setUrl(file);
                                }
                            }
                            else {
                                final Buddy buddy = this.contactList.findEntry(owner, session);
                                if (buddy != null) {
                                    buddy.setPictureUrl(file);
                                    final AvatarItem profileAvatar = (AvatarItem)this.chatHub.findContactsPanel("profile").findItem("picture");
                                    if (profileAvatar.getBuddy() == buddy) {
                                        profileAvatar.setUrl(buddy.getPictureUrl());
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 15: {
                    // A system message is shown for any service, including an unresolved one,
                    // because 15 passes the filter above.
                    this.alertQueue.show(new Message("system", this.translator.translate("%TXT_ALERT%"), (String) hashtable.get("message"), "warning", 0, this.screenContext, null));
                    break;
                }
                case 16: {
                    final String owner = (String) hashtable.get("user");
                    // For the account's own user name, the decoded "msg" becomes the session's
                    // status message and, when a master exists, the master's personal text. The
                    // buddy branch below runs as well.
                    if (owner.toLowerCase().equals(session.getUsername().toLowerCase())) {
                        final String rawMessage = (String) hashtable.get("msg");
                        if (rawMessage != null) {
                            final String statusMessage = MessageUtils.decode(rawMessage);
                            session.setStatusMessage(statusMessage);
                            if (this.controller.getAccount() != null) {
                                this.controller.getAccount().setPmText(statusMessage, false);
                            }
                        }
                    }
                    if (owner != null) {
                        final Buddy buddy = this.contactList.findEntry(owner, session);
                        if (buddy != null) {
                            final String rawMessage = (String) hashtable.get("msg");
                            if (rawMessage != null) {
                                buddy.setStatusMessage(MessageUtils.decode(rawMessage));
                            }
                        }
                    }
                    // Commands are refreshed even when nothing changed.
                    this.chatHub.refreshCommands();
                    break;
                }
                case 17: {
                    // The session is stored into the payload itself, because the whole Hashtable
                    // becomes the invitation message's data for the answer.
                    hashtable.put("session", session);
                    String inviter = (String) hashtable.get("user");
                    final Buddy buddy = this.contactList.findEntry(inviter, session);
                    String invitationText = (String) hashtable.get("msg");
                    // An empty invitation text is replaced with the translated join-conference
                    // text; a known inviter is shown by display name.
                    if (invitationText.equals("")) {
                        invitationText = this.translator.translate("%TXT_JOIN_CONFERENCE%");
                    }
                    if (buddy != null) {
                        inviter = buddy.getDisplayName();
                    }
                    this.alertQueue.show(new Message("invitation", this.translator.translate("%TXT_INVITATION%"), new StringBuffer().append(inviter).append(":\n").append(invitationText).toString(), "question", 1, this.screenContext, hashtable));
                    break;
                }
                case 18: {
                    final String from;
                    // Offline messages follow the same sender, spim and conversation rules as case
                    // 3, but carry the "time" field as a decimal long for addOfflineMessage.
                    if (sameAccountName(from = (String) hashtable.get("from"), session.getUsername())) {
                        break;
                    }
                    final Buddy sender = this.contactList.findEntry(from, session);
                    if (sender == null && session.getService().canBlockStrangers() && this.controller.getSettings().isBlockSpimMsgs()) {
                        break;
                    }
                    final String room = (String) hashtable.get("room");
                    Conversation conversation = null;
                    if (room != null) {
                        conversation = this.chatHub.findConversation(session, room);
                    }
                    if (conversation == null) {
                        conversation = this.chatHub.findConversation(session, from);
                    }
                    if (conversation == null) {
                        conversation = this.chatHub.openConversation((room != null) ? room : from, session, (sender == null) ? from : sender.getDisplayName());
                    }
                    final long time = Long.parseLong((String)hashtable.get("time"));
                    this.chatHub.addOfflineMessage(conversation, (String) hashtable.get("msg"), (sender == null) ? (Object) from : sender, time);
                    if (conversation != this.chatHub.getRootContainer().getActiveConversation() || !this.controller.getDisplay().isShown()) {
                        SoundPlayer.getInstance().play(this.messageAlertId);
                        SoundPlayer.getInstance().vibrate2();
                        conversation.setUnread(true);
                        if (sender != null) {
                            conversation.getUnreadBuddies().addElement(sender);
                            sender.setUnread(true);
                        }
                    }
                    if (sender != null) {
                        sender.setTypingUntil(0L);
                    }
                    break;
                }
                case 22: {
                    final String oldName = (String) hashtable.get("user");
                    final String newName = (String) hashtable.get("newuser");
                    // The account to rename is located by the service named in the payload, not by
                    // the command's own service. Unknown services or missing names are ignored.
                    final String accountServiceName = (String) hashtable.get("service");
                    final Network accountService = Network.fromName(accountServiceName);
                    if (accountService != Network.UNKNOWN && oldName != null && newName != null) {
                        final Account renamed = this.controller.findSession(oldName, accountService);
                        if (renamed != null) {
                            renamed.setUserName(newName);
                        }
                    }
                    break;
                }
                case 19: {
                    final String email = (String) hashtable.get("email");
                    // The newsletter flag is true only for the value "1"; email and flag are
                    // stored only when a master account exists.
                    final boolean newsletter = hashtable.get("newsletter").equals("1");
                    final com.ralnerex.messenger.Account master = this.controller.getAccount();
                    if (master != null) {
                        master.setEmail(email);
                        master.setNewsletter(newsletter);
                    }
                    break;
                }
                case 20: {
                    // A pending controller timer is cancelled on every login-hash notice,
                    // including the "MASTER" one.
                    if (this.controller.getTimer() != null) {
                        this.controller.cancelTimer();
                    }
                    if (!serviceName.equals("MASTER")) {
                        // The account is found among sessions, else taken from the controller's
                        // pending sessions by service name and user, else created, and then added.
                        // It enters state 1 with the hash from the payload.
                        Account loggedIn = this.controller.findSession(user, service);
                        if (loggedIn == null) {
                            loggedIn = this.controller.removePendingSession(service.toString(), user);
                            if (loggedIn == null) {
                                loggedIn = new Account(service, user);
                            }
                            this.controller.addSession(loggedIn);
                        }
                        loggedIn.setState(1);
                        loggedIn.setSignedIn(true);
                        loggedIn.setHash((String) hashtable.get("hash"));
                    }
                    break;
                }
                case 23: {
                    final String accountServiceName = (String) hashtable.get("service");
                    final String accountUser = (String) hashtable.get("user");
                    final Network accountService = Network.fromName(accountServiceName);
                    Account account = this.controller.findSession(accountUser, accountService);
                    // The stored account is replaced by a new state-0 account when none matches or
                    // when its stored service name differs ignoring case. Unresolved services keep
                    // the raw name through setServiceName so they can be compared next time.
                    if (account == null || !account.getServiceName().toLowerCase().equals(accountServiceName.toLowerCase())) {
                        account = new Account(accountService, accountUser);
                        account.setState(0);
                        if (accountService == Network.UNKNOWN) {
                            account.setServiceName(accountServiceName);
                        }
                        this.controller.addSession(account);
                    }
                    // Auto sign-in and validity are true only for the exact text "true".
                    account.setAutoSignIn(hashtable.get("signin").equals("true"));
                    account.setValid(hashtable.get("valid").equals("true"));
                    break;
                }
                case 27: {
                    this.handleXmlEntry(session, hashtable);
                    break;
                }
                case 24: {
                    // status is upper-cased, so "ok" and "fail" are accepted. For a failed
                    // "create" nothing happens, and a failed "add_login" shows an error alert and
                    // stops.
                    final String status = ((String) hashtable.get("status")).toUpperCase();
                    final String operation = (String) hashtable.get("operation");
                    if (status.equals("FAIL")) {
                        final String failure = (String) hashtable.get("msg");
                        if (!operation.equals("create")) {
                            if (operation.equals("add_login")) {
                                this.alertQueue.show(new Message("addlogin_error", "ADD_ERROR", 0, this.screenContext, null));
                                break;
                            }
                            // A password-length failure on "update_ea" resets the account form,
                            // marks both password fields with level 1, sets the translated hint
                            // and reopens the edit panel in the account settings.
                            if (operation.equals("update_ea") && failure.equals("PASSWORD_LENGTH")) {
                                this.chatHub.resetRalnerexForm(0);
                                final Form panel = this.chatHub.findPanel("edit_ralnerex");
                                ((TextItem)panel.findItem("password")).setLevel(1);
                                ((TextItem)panel.findItem("password2")).setLevel(1);
                                ((TextItem)panel.findItem("password")).setHint(Resources.getInstance().translate("%TXT_PASSWORD_LENGTH%"));
                                this.chatHub.openSettingsPanel("settings_accounts", "edit_ralnerex");
                            }
                        }
                    }
                    else if (status.equals("OK")) {
                        // On success, "remove_login" removes the named account if it is known, and
                        // "add_login" creates it in state 0 unless it already exists.
                        if (operation.equals("remove_login")) {
                            final String accountUser = (String) hashtable.get("user");
                            final String accountServiceName = (String) hashtable.get("service");
                            final Network accountService = Network.fromName(accountServiceName);
                            final Account removed = this.controller.findSession(accountUser, accountService);
                            if (removed != null) {
                                this.controller.removeSession(removed);
                            }
                        }
                        else if (operation.equals("add_login")) {
                            final String accountUser = (String) hashtable.get("user");
                            final String accountServiceName = (String) hashtable.get("service");
                            final Network accountService = Network.fromName(accountServiceName);
                            Account added = this.controller.findSession(accountUser, accountService);
                            if (added == null) {
                                added = new Account(accountService, accountUser);
                                added.setState(0);
                                this.controller.addSession(added);
                            }
                        }
                    }
                    break;
                }
                case 25: {
                    // targetid carries the gender after "1:" and the age after "2:", separated by ';'
                    final String targetId = (String) hashtable.get("targetid");
                    String ageText = "0";
                    String gender = "";
                    if (targetId != null && !"".equals(targetId)) {
                        final int genderIndex = targetId.indexOf("1:");
                        if (genderIndex != -1) {
                            final int genderEnd = targetId.indexOf(";", genderIndex);
                            // Without a ';' after "1:", the gender runs to the end of the text.
                            // "0" becomes "M" and "1" becomes "F"; any other value is kept as it
                            // is.
                            gender = targetId.substring(genderIndex + 2, genderEnd != -1 ? genderEnd : targetId.length());
                            if (gender.equals("0")) {
                                gender = "M";
                            }
                            else if (gender.equals("1")) {
                                gender = "F";
                            }
                        }
                        final int ageIndex = targetId.indexOf("2:");
                        if (ageIndex != -1) {
                            final int ageEnd = targetId.indexOf(";", ageIndex);
                            if (ageEnd != -1) {
                                ageText = targetId.substring(ageIndex + 2, ageEnd);
                            }
                            else {
                                ageText = targetId.substring(ageIndex + 2);
                            }
                        }
                        // The age is stored, with the gender, only when it parses to 1 to 99.
                        // Storing it also resets the counter and time to -1, as resetStatus does.
                        // For example, "1:0;2:34" saves age 34 and gender "M", while a missing
                        // "2:" leaves "0" and saves nothing.
                        int age = -1;
                        try {
                            age = Integer.parseInt(ageText);
                        }
                        catch (NumberFormatException ex) {}
                        if (age > 0 && age < 100) {
                            final UserSettings settings = this.controller.getSettings();
                            settings.setAge(age);
                            settings.setGender(gender);
                            settings.setAgeCounter((byte)(-1));
                            settings.setAgeGenderTime(-1L);
                            settings.save();
                        }
                    }
                    break;
                }
                case 32: {
                    final String chatUser = (String) hashtable.get("user");
                    final long time = Long.parseLong((String)hashtable.get("time"));
                    final Buddy buddy = this.contactList.findEntry(chatUser, session);
                    // For a known buddy the recent chat time is updated and the list refreshed;
                    // otherwise an entry is stored by account and user name.
                    if (buddy != null) {
                        final RecentChats recentChats = RecentChats.getInstance();
                        recentChats.updateTime(buddy, time);
                        recentChats.refresh();
                        break;
                    }
                    RecentChats.getInstance().putContactChat(session, chatUser, time);
                    break;
                }
                case 35: {
                    final String status = (String) hashtable.get("status");
                    try {
                        // Only a "success" status of type "1" (text) or "2" (image decoded from
                        // "content_base64") shows a banner; any other status clears the popup.
                        // Exceptions are swallowed, and the finally block marks the banner id as
                        // shown in every case.
                        if ("success".equals(status)) {
                            final String type = (String) hashtable.get("type");
                            if ("1".equals(type) || "2".equals(type)) {
                                final String link = (String) hashtable.get("link");
                                final String text = (String) hashtable.get("text");
                                final String bannerId = (String) hashtable.get("banner_id");
                                final Hashtable banner = new Hashtable();
                                banner.put("type", type);
                                banner.put("link", link);
                                banner.put("banner_id", bannerId);
                                if ("1".equals(type)) {
                                    banner.put("text", text);
                                    this.controller.getPopup().showTextBanner(banner);
                                }
                                else if ("2".equals(type)) {
                                    final byte[] image = Base64Codec.decode(((String)hashtable.get("content_base64")).getBytes());
                                    this.controller.getPopup().showImageBanner(image, banner);
                                }
                            }
                        }
                        else {
                            this.controller.getPopup().clear();
                        }
                    }
                    catch (Exception ex) {}
                    finally {
                        this.controller.getPopup().markShown((String) hashtable.get("banner_id"));
                    }
                    break;
                }
                case 39: {
                    final String accountUser = (String) hashtable.get("user");
                    final String accountServiceName = (String) hashtable.get("service");
                    // Status 200 prompts a Facebook connect for the command's account, or for one
                    // found by the payload's user and service, but only when that account is in
                    // state 2. Status 0 does nothing, and any other code shows the OAuth-failed
                    // alert.
                    switch (Integer.parseInt((String) hashtable.get("status"))) {
                        case 200: {
                            if (session != null || (accountUser != null && accountServiceName != null)) {
                                final Network accountService = Network.fromName(accountServiceName);
                                Account account = session;
                                if (account == null) {
                                    account = this.controller.findSession(accountUser, accountService);
                                }
                                if (account != null && account.getState() == 2) {
                                    this.showFacebookConnectPrompt(account, this.translator.translate("%TXT_FBCONNECT_EXP_PERM%"));
                                }
                            }
                            break;
                        }
                        case 0: {
                            break;
                        }
                        default: {
                            synchronized (this.lock) {
                                this.alertQueue.show(new Message("oauth_error", this.translator.translate("%TXT_T_OAUTH%"), this.translator.translate("%TXT_OAUTH_FAILED%"), "warning", 0, this.screenContext, null));
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Builds a lifestream entry from an XML payload of type "xml". The root element must be named
     * "entry", and its values must include an id and a decimal "date". The sender is resolved to a
     * buddy when possible, and the entry is handed to the media handler with its liked flag set.
     */
    private void handleXmlEntry(final Account account, final Hashtable hashtable) {
        final String content = (String) hashtable.get("content");
        final String from = (String) hashtable.get("from");
        final String type = (String) hashtable.get("type");
        if (content == null || !"xml".equals(type)) {
            return;
        }
        InputStreamReader inputStreamReader = null;
        // Each spelling is tried in turn. An unsupported one moves to the next, and the first that
        // works ends the loop.
        for (int i = 0; i < this.utf8Encodings.length; ++i) {
            try {
                final byte[] bytes = content.getBytes(this.utf8Encodings[i]);
                inputStreamReader = new InputStreamReader(new ByteArrayInputStream(bytes), this.utf8Encodings[i]);
            }
            catch (UnsupportedEncodingException ex) {
                continue;
            }
            break;
        }
        // When no spelling is supported, the platform default charset is used for both the bytes
        // and the reader.
        if (inputStreamReader == null) {
            final byte[] defaultBytes = content.getBytes();
            inputStreamReader = new InputStreamReader(new ByteArrayInputStream(defaultBytes));
        }
        final XmlElement parse = XmlReader.parse(inputStreamReader);
        try {
            inputStreamReader.close();
        }
        catch (IOException ex) {}
        if (parse == null || !"entry".equals(parse.getName())) {
            return;
        }
        final Hashtable values = MessageUtils.toHashtable(parse);
        final String id = (String) values.get("id");
        final long date = Long.parseLong((String)values.get("date"));
        Buddy entry = null;
        if (from != null) {
            entry = this.contactList.findEntry(from, account);
        }
        final LifestreamEntry lifestreamEntry = new LifestreamEntry(id, date, entry, account, values);
        // Liked is true only when the entry's "user_likes" property is exactly "true".
        lifestreamEntry.setLiked("true".equals(lifestreamEntry.getProperty("user_likes")));
        this.controller.getMediaHandler().addEntry(lifestreamEntry);
    }
    
    // Compares two account names, ignoring case and a domain part present on only one of them
    private static boolean sameAccountName(final String first, final String second) {
        // 64 is the '@' character. A product of indexes that is 0 or more means both names have
        // one, or neither does (-1 times -1), or one has it at position 0; these cases compare
        // whole names. For example, "ann@x" and "Ann" give 3 and -1, so "ann" is compared with
        // "ann" and matches.
        final int index = first.indexOf(64);
        final int index2 = second.indexOf(64);
        if (index * index2 >= 0) {
            return first.toLowerCase().equals(second.toLowerCase());
        }
        if (index > 0) {
            return first.substring(0, index).toLowerCase().equals(second.toLowerCase());
        }
        return first.toLowerCase().equals(second.substring(0, index2).toLowerCase());
    }
    
    /**
     * Returns the account's password with its first character lowered when that character is upper
     * case, for example "Abc" becomes "abc". It returns null for a null account, an empty password
     * or a first character that is not upper case.
     */
    private static String decapitalizedName(final Account account) {
        if (account == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer(account.getPassword());
        if (sb.length() > 0) {
            final char firstChar = sb.charAt(0);
            if (Character.isUpperCase(firstChar)) {
                sb.setCharAt(0, Character.toLowerCase(firstChar));
                return sb.toString();
            }
        }
        return null;
    }
    
    /**
     * Replaces the account's password with the lowered variant and starts a new sign-in. It
     * returns true when it did so, and false when decapitalizedName offers no variant.
     */
    private boolean applyDecapitalizedName(final Account account) {
        final String decapitalizedName = decapitalizedName(account);
        if (decapitalizedName != null) {
            account.setPassword(decapitalizedName);
            final com.ralnerex.messenger.Account master = this.controller.getAccount();
            // With a master account, the messenger is told about the updated account and its
            // status. Without one, the thread waits the network's reconnect delay when that is
            // positive, disconnects, and selects the account again.
            if (master != null) {
                this.controller.getMessenger().updateAccount(account, this.controller.getAccount(), null);
                this.controller.getMessenger().setStatus(account, this.controller.getAccount().getState());
            }
            else {
                final int delay;
                if ((delay = account.getService().getReconnectDelay()) > 0) {
                    try {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException ex) {}
                }
                this.controller.disconnectMessenger();
                this.controller.selectSession(account);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Copies whichever of screen, blocked, status, cs, dp and group are present onto the buddy. It
     * makes sure the buddy has a group, then adds it to the contact group and updates recent
     * chats. Absent fields keep their old values, except that a buddy with no presence becomes
     * OFFLINE.
     */
    private void updateBuddy(final Buddy buddy, final Hashtable hashtable) {
        String value;
        if ((value = (String) hashtable.get("screen")) != null) {
            buddy.setScreenName(value);
        }
        if ((value = (String) hashtable.get("blocked")) != null) {
            buddy.setBlocked(value.equals("true"));
        }
        if ((value = (String) hashtable.get("status")) != null) {
            PresenceState presence = PresenceState.fromString(value);
            if (presence == PresenceState.AWAY && "true".equals(hashtable.get("bi"))) {
                presence = PresenceState.IDLE;
            }
            buddy.setPresence(presence);
        }
        else if (buddy.getPresence() == null) {
            buddy.setPresence(PresenceState.OFFLINE);
        }
        if ((value = (String) hashtable.get("cs")) != null) {
            buddy.setStatusMessage(value);
        }
        if ((value = (String) hashtable.get("dp")) != null && value.length() > 10) {
            buddy.setPictureUrl(value);
        }
        if ((value = (String) hashtable.get("group")) != null) {
            buddy.setGroup(buddy.getAccount().findGroup(value));
        }
        // A buddy without a group falls back to the account's "" group. The lookup is skipped when
        // the payload's group was itself "", because that lookup just failed. As a last step, a ""
        // group with the translated name is created and attached.
        if (buddy.getGroup() == null) {
            if (value == null || value.length() != 0) {
                buddy.setGroup(buddy.getAccount().findGroup(""));
            }
            if (buddy.getGroup() == null) {
                final ContactEntry contactEntry = new ContactEntry("", this.translator.translate("%TXT_OCON%"));
                buddy.getAccount().addGroup(contactEntry);
                buddy.setGroup(contactEntry);
            }
        }
        this.contactList.addEntry(buddy);
        synchronized (this.lock) {
            RecentChats.getInstance().updateChat(buddy);
        }
    }
    
    /**
     * Calls removeSession on each per-service account; accounts in state 0 are skipped inside
     * removeSession.
     */
    private void removeAllSessions() {
        final Enumeration elements = this.sessions.elements();
        while (elements.hasMoreElements()) {
            this.removeSession((Account) elements.nextElement(), false);
        }
    }
    
    /**
     * Runs without the shared lock. It disconnects any messenger and clears the master account.
     * The error "KO_MASTER_EXISTS", compared ignoring case, leads to a freshly generated master
     * account; any other or null error returns to login.
     */
    public final void onLoginError(final String error) {
        if (this.controller.getMessenger() != null) {
            this.controller.getMessenger().disconnect();
        }
        this.controller.setAccount(null);
        if (error != null && error.toUpperCase().equals("KO_MASTER_EXISTS")) {
            this.createLocalAccount();
        }
        else {
            this.controller.getDisplayManager().returnToLogin(true);
        }
    }
    
    /**
     * Shows the send-failed alert and also notifies the controller's previous buddy with "screen
     * name: error". That buddy must be set for this to work.
     */
    public final void onSendError(final String error) {
        synchronized (this.lock) {
            this.alertQueue.show(new Message("sendingerror", this.translator.translate("%TXT_SEND_FAILED%"), new StringBuffer().append(this.translator.translate("%TXT_SEND_FAILED%")).append(":").append(error).toString(), "warning", 3, this.screenContext, null));
            final Buddy previousScreen = this.controller.getPreviousScreen();
            this.controller.getMessenger().notifyBuddy(previousScreen, new StringBuffer().append(previousScreen.getAccount().getScreenName()).append(": ").append(error).toString());
        }
    }
    
    /**
     * Resets the file-send screen after a completed transfer.
     */
    public final void onSendFinished() {
        synchronized (this.lock) {
            ((FileSender)this.chatHub.getScreenState(ScreenId.FILE_SEND).getContent()).reset();
        }
    }
    
    /**
     * Resets the file-send screen and notifies the previous buddy with the translated cancel text,
     * in the same "screen name: text" form as onSendError.
     */
    public final void onSendCancelled() {
        synchronized (this.lock) {
            ((FileSender)this.chatHub.getScreenState(ScreenId.FILE_SEND).getContent()).reset();
            final Buddy previousScreen = this.controller.getPreviousScreen();
            this.controller.getMessenger().notifyBuddy(previousScreen, new StringBuffer().append(previousScreen.getAccount().getScreenName()).append(": ").append(this.translator.translate("%TXT_SEND_CANCEL%")).toString());
        }
    }
    
    /**
     * Vector.contains compares with equals, so an item equal to one already registered is not
     * added again.
     */
    public final void addProxy(final AvatarItem avatarItem) {
        if (!this.proxies.contains(avatarItem)) {
            this.proxies.addElement(avatarItem);
        }
    }
    
    public final void addFileRetriever(final AvatarItem avatarItem) {
        if (!this.fileRetrievers.contains(avatarItem)) {
            this.fileRetrievers.addElement(avatarItem);
        }
    }
    
    /**
     * Delivers downloaded bytes together with their URL. "retrieve_file" and "proxy" snapshot
     * their registered items outside the lock and then update each one under it; "get_banner"
     * shows an image banner directly. The command must be one of these three.
     */
    public final void dispatchFileData(final byte[] data, final Hashtable hashtable) {
        AvatarItem[] targets = null;
        final String commandName = (String) hashtable.get("command");
        final String url = (String) hashtable.get("url");
        if (commandName.equals("retrieve_file")) {
            targets = new AvatarItem[this.fileRetrievers.size()];
            this.fileRetrievers.copyInto(targets);
        }
        else if (commandName.equals("proxy")) {
            targets = new AvatarItem[this.proxies.size()];
            this.proxies.copyInto(targets);
        }
        else if (commandName.equals("get_banner")) {
            this.controller.getPopup().showImageBanner(data, hashtable);
            return;
        }
        synchronized (this.lock) {
            for (int i = 0; i < targets.length; ++i) {
                final AvatarItem avatarItem = targets[i];
                avatarItem.setImageData(data, url);
            }
        }
    }
    
    /**
     * Passes the URL to every registered file retriever so each can clear its image for that URL.
     */
    public final void dispatchFileUrl(final Hashtable hashtable) {
        final String url = (String) hashtable.get("url");
        final AvatarItem[] targets = new AvatarItem[this.fileRetrievers.size()];
        this.fileRetrievers.copyInto(targets);
        synchronized (this.lock) {
            for (int i = 0; i < targets.length; ++i) {
                final AvatarItem avatarItem = targets[i];
                avatarItem.clearImage(url);
            }
        }
    }
    
    public final void onInvalidBuddy(final String text) {
        synchronized (this.lock) {
            // A null text falls back to the translated invalid-entry text.
            this.alertQueue.show(new Message("invalidbuddy", this.translator.translate("%TXT_T_NOTADDBUDDY%"), (text != null) ? text : this.translator.translate("%TXT_INVALIDENTRY%"), "warning", 0, this.screenContext, null));
        }
    }
    
    /**
     * Empty or null tips are ignored; others are shown as a notice that closes itself after 5000
     * ms.
     */
    public final void showTip(final String tip) {
        if (tip == null || tip.length() == 0) {
            return;
        }
        final Notice notice = new Notice("dyk", tip, "info", this.screenContext, null, this.alertQueue);
        notice.setTimeout(5000);
        notice.setAutoClose(true);
        synchronized (this.lock) {
            this.alertQueue.show(notice);
        }
    }
    
    public final void onStatusChange(final String services) {
        synchronized (this.lock) {
            // Network definitions are reloaded from the services string before the account screens
            // are rebuilt from them.
            Network.loadServices(services);
            this.controller.refreshAccountScreens();
        }
    }
    
    /**
     * Clears all queued alerts, then shows one Facebook connect message carrying the account as
     * its data.
     */
    private void showFacebookConnectPrompt(final Account account, final String text) {
        this.alertQueue.clear(true);
        final Message message = new Message("fbConnectRequired", this.translator.translate("%TXT_FBCONNECT_TITLE%"), "`ifacebook`+`iebuddy_icon`", "facebook", 1, this.screenContext, account);
        message.setData(account);
        final ActionItem titleItem = message.getTitleItem();
        titleItem.setCommandListener(message.getCommandListener());
        titleItem.setCentered(true);
        String accountLabel = null;
        // A Facebook account is labelled "screen name (user)" when it has a screen name, else by
        // user name. An account whose service name equals the Facebook chat name, ignoring case,
        // is labelled by user name. Any other account gets no label line.
        if (account.getService() == Network.FACEBOOK) {
            if (account.getScreenName() != null && account.getScreenName().length() > 0) {
                accountLabel = new StringBuffer().append(account.getScreenName()).append(" (").append(account.getUsername()).append(")").toString();
            }
            else {
                accountLabel = account.getUsername();
            }
        }
        else if (Network.FACEBOOK_CHAT.toString().toLowerCase().equals(account.getServiceName().toLowerCase())) {
            accountLabel = account.getUsername();
        }
        if (accountLabel != null) {
            final ActionItem actionItem = new ActionItem("", accountLabel, this.screenContext);
            actionItem.setAppearance(1);
            message.addItem(actionItem);
        }
        message.addItem(new ActionItem("", text, this.screenContext));
        this.alertQueue.show(message);
    }
    
    // Creates a master account with random credentials and registers it with the server
    private com.ralnerex.messenger.Account createLocalAccount() {
        final Random random = new Random();
        // The user name is "J2ME", the build property, "_" and 32 generated characters; the
        // password is another 32. Both come from generators sharing one Random instance.
        final String userName = new StringBuffer().append("J2ME").append(this.translator.getProperty("build")).append("_").append(new ConversationLog(64, random).generate(32)).toString();
        final String password = new ConversationLog(64, random).generate(32);
        final com.ralnerex.messenger.Account master = new com.ralnerex.messenger.Account(userName, password);
        master.setEmail("fake@mail.example");
        master.setGender('F');
        master.setProtocolMajor(1);
        master.setProtocolMinor(1);
        master.setKeepAliveSeconds(1800);
        // The account is installed on the controller before register is called, so later lookups
        // through getAccount see it.
        this.controller.setAccount(master);
        this.controller.getMessenger().register(master);
        return master;
    }
    
    /**
     * Finishes the master login: marks the master logged in and not new, starts the age/gender
     * timer on first use, syncs the account, and sends age and gender when they are still due. It
     * then reloads the roster, shows contacts and loads recent chats.
     */
    private void completeMasterLogin() {
        final com.ralnerex.messenger.Account master = this.controller.getAccount();
        master.setLoggedIn(true);
        master.setNew(false);
        final UserSettings settings = this.controller.getSettings();
        // A time of 0 means it was never set; it is set to now with counter 0. After resetStatus
        // or a stored age (both set -1), this branch no longer runs and nothing is sent.
        if (settings.getAgeGenderTime() == 0L) {
            settings.setAgeGenderTime(System.currentTimeMillis());
            settings.setAgeCounter((byte)0);
        }
        settings.save();
        this.controller.getMessenger().syncAccount(master);
        if (settings.getAgeCounter() != -1 && settings.getAge() > 0) {
            this.controller.getMessenger().sendAgeGender(settings.getAge(), settings.getGender(), settings.getRating());
        }
        this.controller.getRoster().reload();
        this.chatHub.showContacts();
        RecentChats.getInstance().load(master);
        final String facebookChatName = Network.FACEBOOK_CHAT.toString();
        Account fbAccount = null;
        // fbAccount ends as the last session whose service name is the Facebook chat name. Any
        // session on the FACEBOOK network resets it to null and stops the scan, so the prompt
        // appears only when no such session exists.
        for (int i = 0; i < this.sessions.size(); ++i) {
            final Account account = (Account) this.sessions.elementAt(i);
            if (facebookChatName.toLowerCase().equals(account.getServiceName().toLowerCase())) {
                fbAccount = account;
            }
            else if (account.getService() == Network.FACEBOOK) {
                fbAccount = null;
                break;
            }
        }
        if (fbAccount != null) {
            this.showFacebookConnectPrompt(fbAccount, this.translator.translate("%TXT_FBCONNECT_CONVERT%"));
        }
    }

    /** The start-up result: on success the connection is known to work, then the language choice; else the failed-test alert. */
    public final void setLoaded(final boolean success) {
        // Runs without the shared lock. The "build" property must parse as an int.
        if (success) {
            final UserSettings settings = this.controller.getSettings();
            settings.setConnectionTested(true);
            settings.setBuildNr(Integer.parseInt(this.translator.getProperty("build")));
            settings.save();
            // The language chooser is shown only when the profile lists more than one language
            // name.
            this.updateLanguage(this.controller.getProfile().getLanguageNames().size() > 1);
        }
        else {
            this.screenContext.handleEvent(new Event(this.chatHub, Event.CONNECTION_TEST_FAILED, null));
        }
    }
}
