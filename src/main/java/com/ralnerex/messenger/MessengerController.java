/*
 * Turns user-interface events of a multi-account instant messenger into actions: sending chat text
 * and typing notices, invitations, lifestream posts, comments and likes, picture capture and
 * upload, SMS, account editing, settings and sign-in. handleCommand, also reached through
 * handleEvent, first handles internal events that have no source and then dispatches on the
 * event's source. Events from the MainScreen go to handleMenuCommand, which dispatches on the
 * event type, and alert buttons go on to handleAlertResult, which acts on the id of the alert
 * currently shown. Many branches post a new Event back to handleCommand, so one code path serves
 * several triggers. The fields lastBuddy and pictureTarget carry state between events, and attach
 * must run after the constructor and before any event, because screens, alerts, preferences and
 * accountManager stay null until then.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.AlertQueue;
import unnamed.CameraSupport;
import unnamed.ContactsPanel;
import unnamed.BuddyComparator;
import unnamed.FileBrowser;
import unnamed.ChatGroup;
import unnamed.GroupConversation;
import unnamed.ImageData;
import unnamed.AdManager;
import unnamed.Group;
import unnamed.FileSender;
import unnamed.LifestreamStore;
import unnamed.LifestreamItem;
import unnamed.DisplayContext;
import unnamed.ScreenState;
import unnamed.Buddy;
import unnamed.Event;
import unnamed.Node;
import unnamed.ProgressItem;
import unnamed.ListSetting;
import unnamed.AdSource;
import unnamed.AccountEditScreen;
import unnamed.BannerAdScreen;
import unnamed.SelectList;
import unnamed.ClickableItem;
import unnamed.ReplyForm;
import unnamed.FileNode;
import unnamed.VolumeSetting;
import unnamed.MainScreen;
import unnamed.CheckBoxItem;
import unnamed.IconRef;
import unnamed.Form;
import unnamed.EmoSelectList;
import unnamed.AvatarItem;
import unnamed.StarRatingItem;
import unnamed.TextItem;
import unnamed.ConnectionManager;
import unnamed.FileExplorer;
import unnamed.AdPopup;
import unnamed.ScreenId;
import unnamed.LifestreamEntry;
import unnamed.Account;
import unnamed.Notice;
import unnamed.Validator;
import unnamed.Conversation;
import unnamed.GenderSetting;
import unnamed.ContactPicture;
import unnamed.ActionItem;
import unnamed.ContactEntry;
import unnamed.ConfigSource;
import unnamed.Message;
import unnamed.LifestreamManager;
import unnamed.FriendSuggestions;
import unnamed.AppServices;
import unnamed.AppSettings;
import unnamed.LinkItem;
import unnamed.ScrollItem;

/**
 * Application logic controller of the messenger client.
 */
public final class MessengerController implements DisplayContext {
	/**
	 * Application object through which the controller reaches the connection (getMessenger),
	 * settings, profile, the pending task list and the shared account list; it is set once in the
	 * constructor.
	 */
	private final MessengerApp core;
	/**
	 * Translation table used for every user-visible text; keys have the form "%TXT_NAME%", and a
	 * few methods build keys at run time from a network name.
	 */
	private final Resources strings;
	/**
	 * The shared account list from core.getSessions(), held by reference, so accounts added or removed
	 * elsewhere show up here and the sign-out loop sees them leave.
	 */
	private final Vector accounts;
	/**
	 * Receives session removal, connection-lost and logout notices; set only by attach, so it is
	 * null before attach runs.
	 */
	private ServerResponseHandler accountManager;
	/**
	 * Central UI object; events whose getSource() is this object are menu commands, and the
	 * controller re-posts events with it as source to reuse those branches.
	 */
	private MainScreen screens;
	/**
	 * Alert queue taken from screens in attach; alert button answers come back as menu events and
	 * are matched to the alert by alerts.getCurrentId().
	 */
	private AlertQueue alerts;
	/**
	 * User preferences that SETTINGS_OK writes and saves, also consulted for the lifestream flag
	 * and direct text input.
	 */
	private UserSettings preferences;

	/**
	 * Conversation to return to after a side panel. VIEW_PROFILE, OPEN_QUICKTEXTS, SHOW_QUICKTEXTS
	 * and showInviteBuddy set it, SHOW_QUICKTEXTS from the MAIN screen sets it to null, and
	 * INSERT_QUICKTEXT, PROFILE_BACK, INVITE_BACK, INVITE and inviteBuddies read it.
	 */
	private Conversation lastBuddy;
	/**
	 * Conversation that was current when a picture source was chosen: a GroupConversation sends
	 * the chosen picture into that chat, anything else makes it the profile picture. It is cleared
	 * on FILE_CANCEL, on a failed file load and after the "fileimageok" alert is answered.
	 */
	private Conversation pictureTarget;

	/**
	 * Controller class constructor. Initializes the <code>MessengerApp</code> class reference.
	 *
	 * @param core The <code>MessengerApp</code> class reference.
	 */
	public MessengerController(MessengerApp core) {
		// Only the core reference, the string table and the shared account list are taken here;
		// the UI references arrive later through attach.
		this.core = core;
		// Localised string table; strings.translate(key) returns the key itself when no translation
		// exists, which fillAccountFields and editAccount test for.
		strings = Resources.getInstance();
		accounts = core.getSessions();
	}

	/**
	 * Sets the class references and the <code>AlertQueue</code> reference.
	 *
	 * @param screens The MainScreen reference.
	 * @param preferences The UserSettings reference.
	 * @param accountManager The ServerResponseHandler reference.
	 */
	public final void attach(MainScreen screens, UserSettings preferences, ServerResponseHandler accountManager) {
		// All three references are replaced on each call; nothing here checks for null, so the
		// caller must pass live objects.
		this.screens = screens;
		this.preferences = preferences;
		this.accountManager = accountManager;
		// The alert queue comes from the MainScreen passed in this call, so it must be fetched
		// after screens is set, and attach must precede handleCommand, whose branches almost all
		// use alerts.
		alerts = screens.getAlertQueue();
	}

	/**
	 * Handles an event posted by a screen, an item or an alert.
	 *
	 * @param e The event that was detected.
	 */
	public final void handleCommand(Event e) {
		// Events whose getSource() is null are internal notifications, told apart only by the number getType();
		// after the matching branch the method always returns.
		if (e.getSource() == null) {
			// Types 23 and 22 go back to the previous screen and queue a warning. Their ids
			// ("languagenospace", "languagefailed") match no branch of handleAlertResult, so any
			// button just clears the alert.
			if (e.getType() == 23) {
				screens.showScreen(screens.getPreviousScreen(), true);
				alerts.show(new Message("languagenospace", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_LANG_NOSPACE%"), "warning", 0, this, null));
			} else if (e.getType() == 22) {
				screens.showScreen(screens.getPreviousScreen(), true);
				alerts.show(new Message("languagefailed", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_LANGUAGE_FAILED%"), "warning", 0, this, null));
			} else if (e.getType() == 21) {
				// Type 21 rebuilds screens, menus and resources and reloads preferences through
				// refreshMainScreen(true, true).
				refreshMainScreen(true, true);
			} else if (e.getType() == 34) {
				// The value is an int array of two byte counts, the space required and the free
				// space, each shown in kB by integer division. For example, {150000, 2000000}
				// gives "146 kB" and "1953 kB" (150000/1024 = 146.48, rounded down).
				int[] size = (int[]) e.getValue();
				ScrollItem si = (ScrollItem) screens.getScreenState(ScreenId.CONFIRM).getNode().findItem("scroll");
				si.setText("`c000000`" + strings.translate("%TXT_SURE_TO_DL%") + "\n\n" + strings.translate("%TXT_SPACE_REQ%") + " " + (size[0]/1024) + " kB\n" + strings.translate("%TXT_FREE_SPACE%") + " " + (size[1]/1024) + " kB");
				// The confirmation screen is shown only after its text has been set, so it never
				// shows the figures of a previous request.
				screens.showScreen(ScreenId.CONFIRM, true);
			} else if (e.getType() == 35) {
				// Types 35 and 33 both return to the emoticon panel before the warning, so the
				// alert appears over that list and not over the previous screen.
				screens.openContactsPanel("contactstree", "emoselect", true);
				alerts.show(new Message("emopackna", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_EMO_NA%"), "warning", 0, this, null));
			} else if (e.getType() == 33) {
				screens.openContactsPanel("contactstree", "emoselect", true);
				alerts.show(new Message("rmsfull", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_RMS_FULL%"), "warning", 0, this, null));
			} else if (e.getType() == 31) {
				// Type 31: the "emo_dl_started" notice queued by the Event.YES branch is closed
				// before the success notice is shown. The emoticon list's downloading flag is
				// cleared, the list is handed an Event of type 2 with a null source, and it is
				// laid out again.
				alerts.close("emo_dl_started");
				alerts.show(new Notice("emosuccess", strings.translate("%TXT_EMO_DL_SUCCESS%"), "info", this, null, alerts));
				((EmoSelectList) screens.findContactsPanel("emoselect")).setDownloading(false);
				((EmoSelectList) screens.findContactsPanel("emoselect")).handleEvent(new Event(null, 2, null));
				((EmoSelectList) screens.findContactsPanel("emoselect")).relayout();
			} else if (e.getType() == 32) {
				((EmoSelectList) screens.findContactsPanel("emoselect")).setDownloading(false);
				// Type 32 clears the downloading flag that Event.YES set before warning, so the
				// list does not stay in its downloading state after a failure.
				alerts.show(new Message("emofailed", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_EMO_DL_FAILED%"), "warning", 0, this, null));
			} else if (e.getType() == 4) {
				// Switch to the chat screen first, so openChatForAccount can read the reply form's
				// chat room, account and buddy from screens.getComposeBox().
				screens.showScreen(ScreenId.CONTACTS, false);
				// The value is the text to send; EMOTICON_SELECT and INSERT_QUICKTEXT post this
				// type to send an emoticon or quick text at once. The compose box's
				// getPendingText() is passed as the chat room, getPendingTarget() as the account
				// and getPendingListener() as the buddy; the box is cleared after the send.
				openChatForAccount((String) e.getValue(), screens.getComposeBox().getPendingText(), screens.getComposeBox().getPendingTarget(), screens.getComposeBox().getPendingListener());
				screens.getComposeBox().setString("");
			} else if (e.getType() == 2) {
				// Types 2 and 3 open the emoticon list and the quick text list inside the contacts
				// tree.
				screens.openContactsPanel("contactstree", "emoselect", true);
			} else if (e.getType() == 3) {
				screens.openContactsPanel("contactstree", "quicktexts", true);
			} else if (e.getType() == 5) {
				// Type 5 cancels composing. If the open page is not the contacts tree and holds no
				// items, that page is removed and the first panel is opened, so an empty chat
				// opened only for composing is dropped.
				screens.getComposeBox().setString("");
				if (!"contactstree".equals(screens.getRootContainer().getCurrentItem().toString()) && screens.getRootContainer().getCurrentItem().getItems().size() == 0) {
					screens.getRootContainer().remove(screens.getRootContainer().getCurrentItem());
					screens.getRootContainer().openPage((Conversation) screens.getRootContainer().getPanels().firstElement());
				}
				// Here getPendingText() is the chat room, as in the type 4 branch, and
				// getPendingListener() is the buddy; together they pick which party gets the
				// typing-off notice.
				String text = screens.getComposeBox().getPendingText();
				Buddy buddy = screens.getComposeBox().getPendingListener();
				// With no chat room, the single buddy gets the sendTyping(false) notice. Otherwise a group
				// with fewer than two members is treated as one-to-one with its getContact() buddy, and
				// only a named group (getRoomId() not null) is notified as a group.
				if (text == null && buddy != null) {
					core.getMessenger().sendTyping(buddy, false);
				} else {
					ChatSession chatGroup = (ChatSession) screens.findConversation(screens.getComposeBox().getPendingTarget(), text).getData();
					if (chatGroup.getParticipants().size() < 2) {
						buddy = chatGroup.getContact();
						if (buddy != null) {
							core.getMessenger().sendTyping(buddy, false);
						}
					} else if (chatGroup.getRoomId() != null) {
						core.getMessenger().sendTyping(chatGroup, false);
					}
				}
				screens.showScreen(ScreenId.CONTACTS, false);
			} else if (e.getType() == 6) {
				// Type 6 posts a lifestream comment; the value is trimmed, and only a text that
				// trims to empty is skipped.
				String msg = (String) e.getValue();
				if (msg != null) {
					msg = msg.trim();
				}

				if (!"".equals(msg)) {
					// The quoted entry supplies the account and post id that the comment belongs
					// to; quote mode is reset below whether or not a comment was sent.
					LifestreamEntry entry = screens.getComposeBox().getQuote();
					screens.getComposeBox().setString("");
					core.getMessenger().commentLifestream(entry.getAccount(), entry.getId(), msg);
				}
				screens.getComposeBox().setQuoteMode((LifestreamEntry) null);
				
				screens.showScreen(ScreenId.CONTACTS, false);
			} else if (e.getType() == 7) {
				// Type 7 cancels a comment: the text and the quoted entry are dropped and the
				// contacts screen returns.
				screens.getComposeBox().setString("");
				screens.getComposeBox().setQuoteMode((LifestreamEntry) null);
				screens.showScreen(ScreenId.CONTACTS, false);
			} else if (e.getType() == 8) {
				// Type 8 posts one lifestream status to every qualifying account, so a single text
				// can go out several times. With three accounts of which two are signed in on
				// networks with lifestream, postLifestream runs twice.
				String msg = (String) e.getValue();
				if (msg != null) {
					msg = msg.trim();
				}
				
				screens.getComposeBox().setString("");
				screens.getComposeBox().setQuoteMode((LifestreamEntry) null);

				if (!"".equals(msg)) {
					for (int i = 0; i < accounts.size(); i++) {
						Account account = (Account) accounts.elementAt(i);
						// Post only to accounts with getState() == 2 whose network reports supportsLifestream().
						if (account.getState() == 2 && account.getNetwork().supportsLifestream()) {
							core.getMessenger().postLifestream(account, msg);
						}
					}
				}
				screens.showScreen(ScreenId.CONTACTS, false);
			} else if (e.getType() == 9) {
				// Type 9 drops the composed text and returns to the contacts screen without
				// sending anything.
				screens.getComposeBox().setString("");
				screens.showScreen(ScreenId.CONTACTS, false);
			}
			// Every event with no source ends here, including types no branch knows, which are
			// ignored.
			return;
		}

		// Menu commands, including every alert button answer, are handled in handleMenuCommand.
		if (e.getSource() == screens) {
			handleMenuCommand(e);
			return;
		} else if (e.getSource() instanceof FileSender) {
			// A FileSender reports a finished capture. The value is the id passed to snap():
			// "tp_ok" from SNAP_CONFIRM on the FILE_SEND screen (picture for a buddy) or "imageok"
			// from SNAP on SNAP_SCREEN (own picture). The data is the preview Image, and the
			// previous screen is restored first.
			screens.showScreen(screens.getPreviousScreen(), true);
			if (e.getValue().equals("tp_ok")) {
				FileSender sender = (FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode();
				// The size is shown in kB by integer division, e.g. 51200 bytes gives "(50kB)".
				// The alert id "tp_ok" selects the send/retake/cancel handling in
				// handleAlertResult.
				Message msg = new Message("tp_ok", strings.translate("%TXT_T_HAPPYIMG%"), strings.translate("%TXT_SENDTHISIMG%") + " (" + (sender.getSize()/1024) + "kB)", "camera", 6, core.getDisplayManager(), null);
				FriendSuggestions widget = new FriendSuggestions("snapshot", (Image) e.getData(), this);
				widget.setFocusable(false);
				widget.setLayoutMode(11);
				msg.addItem(widget);
				// The message is registered with its own getCommandListener() value; the same two steps follow
				// every alert that carries a widget.
				msg.setCommandListener(msg.getCommandListener());
				screens.getAlertQueue().show(msg);
			} else if (e.getValue().equals("imageok")) {
				// The "imageok" alert carries no size; in handleAlertResult ALERT_YES uploads it
				// as the display picture.
				Message msg = new Message("imageok", strings.translate("%TXT_T_HAPPYIMG%"), strings.translate("%TXT_M_HAPPYIMG%"), "camera", 1, core.getDisplayManager(), null);
				FriendSuggestions widget = new FriendSuggestions("snapshot", (Image) e.getData(), this);
				widget.setFocusable(false);
				widget.setLayoutMode(11);
				msg.addItem(widget);
				msg.setCommandListener(msg.getCommandListener());
				screens.getAlertQueue().show(msg);
			}
			return;
		} else if (e.getSource() instanceof TextItem && e.getType() == 2) {
			// Text fields and sound settings only take focus on getType() 2 or 1 when isEnabled() allows it; if
			// not, the event falls through to the end of the method.
			if (e.getSource().isEnabled()) {
				screens.setFocus(e.getSource());
				return;
			}
		} else if (e.getSource() instanceof CheckBoxItem && e.getType() == 1) {
			// Ticking a box in the invite panel refreshes the soft-key commands, so the commands
			// follow the current ticks; outside that panel the event is ignored.
			if (screens.isContactsPanelShown("invite_buddy")) {
				screens.refreshCommands();
				return;
			}
		} else if (e.getSource() instanceof VolumeSetting && e.getType() == 1) {
			if (e.getSource().isEnabled()) {
				screens.setFocus(e.getSource());
				return;
			}
		} else if (e.getSource() instanceof TextItem) {
			// A text field change in the add-buddy panel refreshes the commands; a ListSetting,
			// which is handled as a TextItem here, reports a selection change with type 11.
			if (e.getType() == 1 && screens.isContactsPanelShown("add_buddy")) {
				screens.refreshCommands();
				return;
			}
			if (e.getSource() instanceof ListSetting && e.getType() == 11) {
				handleProviderSelection(e);
				return;
			}
		} else if (e.getSource() instanceof ProgressItem && e.getSource().toString().equals("img_upload_pb")) {
			// Upload progress: type 1 means finished, and the alert's data is the Object[]{icon,
			// account} built in uploadImage, whose two entries are added to the current
			// conversation before the alert closes. Type 2 only closes the alert.
			if (e.getType() == 1) {
				screens.addMessage(screens.getRootContainer().getCurrentItem(),
						  ((Object[])((Message) e.getSource().getParent()).getData())[0],
						  ((Object[])((Message) e.getSource().getParent()).getData())[1]);
				alerts.close("img_upload");
			} else if (e.getType() == 2) {
				alerts.close("img_upload");
			}
			return;
		} else if (e.getSource() instanceof LifestreamItem) {
			// Activating a lifestream item re-posts it as VIEW_LIFESTREAM_DETAILS with the entry
			// as event data, unless the details panel is already open.
			if (e.getType() == 1 && !screens.isLifestreamPanelShown("lifestream_details") && e.getValue() != null && e.getValue() instanceof LifestreamEntry) {
				handleCommand(new Event(screens, Event.VIEW_LIFESTREAM_DETAILS, null, e.getValue()));
			}
			return;
		} else if (e.getSource() instanceof ReplyForm) {
			// Any event from a ReplyForm is passed to accountManager.onConnectionLost().
			accountManager.onConnectionLost();
			return;
		} else if (e.getSource() == screens.getContactsPanel()) {
			// Type 32 activates the selected contacts entry: a buddy opens a chat, a group folds
			// or unfolds, a banner ad closes. Type 33 only refreshes the commands.
			if (e.getType() == 32) {
				if (e.getValue() instanceof Buddy) {
					Buddy buddy = (Buddy) e.getValue();
					boolean ready = true;
					// An offline buddy can be opened only when its network's supportsOfflineMessages() and
					// core.getMessenger().isConnected() both allow it.
					if (buddy.getPresence() == PresenceState.OFFLINE) {
						ready = buddy.getAccount().getNetwork().supportsOfflineMessages() && core.getMessenger().isConnected();
					}
					if (ready) {
						openBuddyChat(buddy);
					}
				} else if (e.getValue() instanceof ChatGroup) {
					screens.getContactsPanel().toggleGroup();
				} else if (e.getValue() instanceof BannerAdScreen) {
					((BannerAdScreen) e.getValue()).closeAd();
				}
			} else if (e.getType() == 33) {
				screens.refreshCommands();
			}
			return;
		} else if (e.getSource() instanceof ContactPicture) {
			if (e.getType() == 1) {
				// Type 1 reports a page change; the value is the conversation now shown.
				Conversation c = (Conversation) e.getValue();
				// Reset the conversation's unread flag when it is opened.
				c.setUnread(false);
				// The page named "lifestream" refreshes the media handler's promo when a handler
				// exists; a chat page clears the unread flag of each buddy listed as unread in it.
				LifestreamManager lm = core.getMediaHandler();
				if (lm != null && "lifestream".equals(c.getName())) {
					lm.updatePromo();
				} else if (screens.getRootContainer() != null && c.getData() instanceof ChatSession) {
					Enumeration members = c.getUnreadBuddies().elements();

					while (members.hasMoreElements()) {
						((Buddy) members.nextElement()).setUnread(false);
					}
				}
				// Focus goes to the conversation's getFocusTarget() node, or to the conversation itself when it
				// has none.
				Node target = c.getFocusTarget();
				if (target == null) {
					target = c;
				}
				screens.setFocus(target);
				return;
			} else if (e.getType() == 2) {
				// Type 2 on the lifestream page opens the lifestream panel; on other pages it does
				// nothing.
				if ("lifestream".equals(((Conversation) e.getValue()).getName())) {
					screens.openContactsPanel("lifestream", "lifestream_main", false);
				}
				return;
			}
		} else if (e.getSource() instanceof EmoSelectList) {
			// Any event from the emoticon list is re-dispatched as a menu Event.EMOTICON_SELECT, so emoticon
			// selection has one code path.
			handleCommand(new Event(screens, Event.EMOTICON_SELECT, null));
			return;
		} else if (e.getSource() instanceof AccountEditScreen && e.getType() == 41) {
			// Type 41 from a quick text editor stores the edited text under the editor's kind;
			// edits made outside the quick text panel are not saved.
			if (screens.isContactsPanelShown("quicktexts")) {
				AccountEditScreen aes = (AccountEditScreen) e.getSource();
				preferences.setQuickText(aes.getKind(), aes.getText());
			}
			return;
		} else if (e.getSource() instanceof ActionItem) {
			// A LinkItem with getType() 11 only takes focus; it is not an activation, so the getType() == 1
			// test below does not match it.
			if (e.getSource() instanceof LinkItem && e.getType() == 11) {
				screens.setFocus(e.getSource());
			}
			if (e.getType() == 1) {
				if (screens.isContactsPanelShown("quicktexts")) {
					// Quick text activation: from the MAIN screen it opens the editor, anywhere else it
					// inserts the text.
					if (screens.getPreviousScreen() == ScreenId.MAIN) {
						handleCommand(new Event(screens, Event.EDIT_QUICKTEXTS, null));
					} else {
						handleCommand(new Event(screens, Event.INSERT_QUICKTEXT, null));
					}
				} else if (screens.isContactsPanelShown("fileexplorer")) {
					handleCommand(new Event(screens, Event.FILE_OPEN, null));
				} else if (e.getSource().toString().equals("about")) {
					handleCommand(new Event(screens, Event.ABOUT, null));
				} else if (e.getSource().toString().equals("add_comment_button")) {
					((EmoSelectList) screens.findContactsPanel("emoselect")).setTarget(Network.FACEBOOK, null);
					// The emoticon list target is set with a null conversation before the comment
					// is composed; the entry is passed on as the event value for
					// LIFESTREAM_COMMENT.
					handleCommand(new Event(screens, Event.LIFESTREAM_COMMENT, ((ActionItem) e.getSource()).getData()));
				} else if (e.getSource().toString().equals("like_button")) {
					// The like flag is flipped locally first, so the label and the Event.LIFESTREAM_LIKE/LIFESTREAM_UNLIKE
					// sent reflect the new state.
					ActionItem like = (ActionItem) e.getSource();
					LifestreamEntry entry = (LifestreamEntry) like.getData();
					entry.setLiked(!entry.isLikedByMe());
					like.setText(strings.translate(entry.isLikedByMe() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
					handleCommand(new Event(screens, entry.isLikedByMe() ? Event.LIFESTREAM_LIKE : Event.LIFESTREAM_UNLIKE, entry));
				} else if (e.getSource().toString().equals("load_more_comments_button")) {
					handleCommand(new Event(screens, Event.LOAD_MORE_COMMENTS, ((ActionItem) e.getSource()).getData()));
				} else if (e.getSource().toString().equals("edit_quicktexts")) {
					handleCommand(new Event(screens, Event.SHOW_QUICKTEXTS, null));
				} else if (e.getSource().toString().equals("login_btn")) {
					((CheckBoxItem) screens.getScreenState(ScreenId.MENU).getNode().findItem("remember")).setChecked(true);
					screens.showScreen(ScreenId.MENU, true);
				} else if (e.getSource().toString().startsWith("signbutton")) {
					// Both sign buttons save their form first; when the save fails, the alert it
					// queued stays up and nothing else happens.
					boolean ok;
					if (e.getSource().toString().equals("signbutton_net")) {
						ok = saveNetworkAccount();
					} else {
						ok = savePresenceAccount();
					}

					if (!ok) {
						return;
					}

					ActionItem ai = (ActionItem) e.getSource();
					Account account = (Account) ai.getData();
					if (account != null) {
						// The button label decides the action: editAccount sets it to the
						// translated "%TXT_SIGNIN%" for accounts that are not signed in and
						// "%TXT_SIGNOUT%" otherwise, so a label equal to the sign-in text signs
						// in.
						if (ai.getText().equals(strings.translate("%TXT_SIGNIN%"))) {
							signIn(account);
						} else {
							// Accounts whose network has supportsStatusSync() are passed to core.sendPresenceTo before sign-out.
							if (account.getNetwork().supportsStatusSync()) {
								core.sendPresenceTo(account);
							}
							// Sign-out here follows the same steps as SIGN_OUT_ACCOUNT: presence
							// sent first where supported, then signOut, then session removal.
							core.getMessenger().signOut(account);
							accountManager.removeSession(account, true);
						}
					}
					screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
				} else if (e.getSource().toString().equals("deletebutton_pres")) {
					// The delete button forwards DELETE_ACCOUNT through the display manager; that
					// branch confirms the account list's current session, not the button's data.
					core.getDisplayManager().handleCommand(new Event(core.getNavigator(), Event.DELETE_ACCOUNT, null));
				} else if (e.getSource() instanceof ClickableItem && !((ClickableItem) e.getSource()).isLoaded() && screens.getCurrentScreen() == ScreenId.CONTACTS
						&& screens.getRootContainer().getCurrentItem().getData() instanceof ChatSession && !screens.isOffline()) {
					handleCommand(new Event(screens, Event.DOWNLOAD_IMAGE, null));
				} else if (e.getSource() instanceof LinkItem && screens.getCurrentScreen() == ScreenId.CONTACTS
						&& screens.getRootContainer().getCurrentItem().getData() instanceof ChatSession && !screens.isOffline()) {
					// A link in a chat opens a reply to the chat's getContact() buddy through the
					// CHAT branch.
					ChatSession group = (ChatSession) screens.getRootContainer().getCurrentItem().getData();
					Buddy buddy = group.getContact();

					handleCommand(new Event(screens, Event.CHAT, buddy));
				} else if (e.getSource().toString().equals("post_lifestream_button")) {
					((EmoSelectList) screens.findContactsPanel("emoselect")).setTarget(Network.FACEBOOK, null);
					// The compose box is set to mode 2 before the compose screen opens for a
					// lifestream post.
					screens.getComposeBox().setSmsMode(2);
					screens.showScreen(ScreenId.COMPOSE, true);
				} else if (e.getSource().toString().startsWith("provider_") && e.getSource().getData() instanceof Network) {
					// Provider buttons carry their Network as data, passed on as event data to
					// SELECT_NETWORK.
					handleCommand(new Event(screens, Event.SELECT_NETWORK, null, e.getSource().getData()));
				} else if (e.getSource().toString().equals("lgn_ntwk_btn")) {
					// The login button is disabled before the sign-in request, so further presses
					// do nothing while it stays disabled.
					e.getSource().setEnabled(false);
					handleCommand(new Event(screens, Event.NETWORK_SIGN_IN, null, e.getSource().getData()));
				} else if (e.getSource().toString().equals("promo_btn") && e.getSource() instanceof ActionItem) {
					Object obj = ((ActionItem) e.getSource()).getData();
					
					// The promo button carries an Integer action: 1 opens add-account with the
					// first network reporting supportsLifestream() (index 0 if none), 2 opens lifestream settings
					// and 3 opens account settings.
					if (obj instanceof Integer) {
						switch (((Integer) obj).intValue()) {
							case 1:
								// Case 1 example: if the provider list holds networks at indexes 0
								// to 3 and the first reporting supportsLifestream() is at index 2,
								// index 2 is selected before the add-account form opens.
								ListSetting providerSelector = (ListSetting) screens.findPanel("addaccount_ea").findItem("provider");

								int count = providerSelector.getList().getItems().size();
								int selectedIndex = 0;

								for (int i = 0; i < count; i++) {
									Network current = (Network) providerSelector.getList().getData(i);

									if (current.supportsLifestream()) {
										selectedIndex = i;
										break;
									}
								}
								providerSelector.setSelectedIndex(selectedIndex);
								providerSelector.refresh();
								screens.openSettingsPanel("settings_accounts", "addaccount_ea");
								break;
							case 2:
								screens.openSettingsPanel("settings_lifestreams", "settings_lifestreams_main");
								break;
							case 3:
								screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
								break;
						}
					}
				}
			}
		} else if (e.getSource() instanceof AvatarItem) {
			// Activating an avatar starts the picture source choice for the current page.
			choosePictureSource(e);
			return;
		} else if (e.getSource() instanceof GroupConversation && e.getType() == Event.SEND_MESSAGE) {
			// Send from a group conversation is re-dispatched as a menu Event.SEND_MESSAGE.
			handleCommand(new Event(screens, Event.SEND_MESSAGE, e.getValue()));
		}
	}
	
	/**
	 * Handle the returned data from the image selector screen.
	 *
	 * @param imageData Image data represented as a byte array.
	 * @param image The scaled image.
	 */
	public final void onImageLoaded(byte[] imageData, Image image) {
		// A null or empty byte array counts as a failed load: a warning is shown and pictureTarget
		// is cleared, so a later picture does not go to the old target.
		if (imageData != null && imageData.length != 0) {
			ImageData data = new ImageData(imageData);

			// The preview image is passed through Resources.fitToScreen before use.
			image = image == null ? null : Resources.fitToScreen(image);
			// The alert text depends on the target. A group chat shows the size in kB (e.g. 30720
			// bytes gives "(30kB)"); other targets show one of two texts depending on whether a
			// preview exists. The payload Object[]{data, image} is read back by the "fileimageok"
			// branch of handleAlertResult.
			Message msg;
			if (pictureTarget instanceof GroupConversation) {
				msg = new Message("fileimageok", strings.translate("%TXT_T_HAPPYIMG_FILE%"), strings.translate("%TXT_SENDTHISIMG%") + " (" + (imageData.length/1024) + "kB)", "camera", 1, core.getDisplayManager(), new Object[]{data, image});
			} else {
				if (image == null) {
					msg = new Message("fileimageok", strings.translate("%TXT_T_HAPPYIMG_FILE%"), strings.translate("%TXT_M_NOHAPPYIMG%"), "info", 1, core.getDisplayManager(), new Object[]{data, image});
				} else {
					msg = new Message("fileimageok", strings.translate("%TXT_T_HAPPYIMG_FILE%"), strings.translate("%TXT_M_HAPPYIMG%"), "info", 1, core.getDisplayManager(), new Object[]{data, image});
				}
			}

			// The preview widget is added even when the image is null; pictureTarget stays set
			// until the alert is answered.
			FriendSuggestions widget = new FriendSuggestions("snapshot", image, this);
			widget.setFocusable(false);
			widget.setLayoutMode(11);
			msg.addItem(widget);
			msg.setCommandListener(msg.getCommandListener());
			screens.getAlertQueue().show(msg);
		} else {
			screens.getAlertQueue().show(new Message("fileimagefail", strings.translate("%TXT_T_FILE_NOT_LOADED%"), strings.translate("%TXT_FILE_NOT_LOADED%"), "warning", 0, this, null));
			pictureTarget = null;
		}
	}

	/**
	 * Updates the file explorer screen to display the current directory.
	 * 
	 * @param currentNode The current file node.
	 *
	 */
	public final void loadFileTree(FileNode currentNode) {
		// The explorer is cleared and rebuilt for each directory, so it always lists only the
		// given node.
		FileExplorer browser = (FileExplorer) screens.findContactsPanel("fileexplorer");
		browser.removeAll();
		// A node with getParent() gets an "up" entry first; the empty display string makes the "up" row
		// show no name.
		if (currentNode.getParent() != null) {
			// The title is set only when the node has a parent, so at the root the title keeps its
			// previous value.
			browser.setTitle(currentNode.getPath());
			this.addFileEntry("", currentNode.getParent(), browser, true);
		}

		Enumeration childNodes = currentNode.getChildren();
		if (childNodes != null) {
			while (childNodes.hasMoreElements()) {
				// A null display string makes each child row use its node name.
				this.addFileEntry(null, (FileNode) childNodes.nextElement(), browser, false);
			}
		}
		// The explorer opens only after its rows are built.
		screens.openContactsPanel("contactstree", "fileexplorer", true);
	}
	
	/**
	 * Adds a new file entry; pictures and directories get their own icons.
	 * 
	 * @param displayString The string to display the item, or null to use the node name.
	 * @param nodeValue The node value. Contains a FileNode reference.
	 * @param form The form reference.
	 * @param up Style as directory up icon.
	 */
	private void addFileEntry(String displayString, FileNode nodeValue, Form form, boolean up) {
		// The label is used both as the row's name and in its displayed text.
		String label = displayString == null ? nodeValue.getName() : displayString;
		// Icon markup: "up" rows use the up-directory icon, nodes with isFile() use the picture icon,
		// others the directory icon; the label follows two spaces.
		ActionItem ai = new ActionItem(label, up ? "`idir_up`" : (nodeValue.isFile() ? "`ipic`" : "`idir`") + "  " + label, this);
		// The FileNode is attached so Event.FILE_OPEN can read it back from the selected item.
		ai.setData(nodeValue);
		// Rows are focusable so FILE_OPEN can read the focused row through
		// screens.getFocusedPanel().
		ai.setFocusable(true);
		form.add(ai);
	}

	/**
	 * Helper method to pre-fill the username field based on the predefined
	 * identity labels and default ids of the network.
	 *
	 * @param n The network to use as a basis.
	 * @param node The node container.
	 */
	private void fillAccountFields(Network n, Node node) {
		// A null network leaves the fields untouched.
		if (n != null) {
			// prepopulate identity field
			String IDNAME = "%TXT_IDNAME_" + n.toString().toUpperCase() + "%";
			// The key is built from the network name in upper case; a network whose toString() is
			// "xyz" looks up "%TXT_IDNAME_XYZ%".
			String identity = strings.translate(IDNAME);

			// strings.translate returns the key unchanged when it is missing, so equality means "no
			// translation"; fall back to the e-mail or default label.
			if (identity.equals(IDNAME)) {
				identity = strings.translate(n.isEmailLogin() ? "%TXT_EMAIL%" : "%TXT_IDNAME_DEFAULT%");
			}
			// prepopulate default id
			String DEFID_NAME = "%TXT_DEFID_" + n.toString().toUpperCase() + "%";
			// The default id follows the same pattern ("%TXT_DEFID_XYZ%"); when the key has no
			// translation the field gets an empty string.
			String defaultID = strings.translate(DEFID_NAME);

			if (defaultID.equals(DEFID_NAME)) {
				defaultID = "";
			}
			((TextItem) node.findItem("username")).setLabel(identity);
			// The username is overwritten with the default id except on the edit_network panel
			// when the field already holds text, so an edited name survives a provider change
			// there.
			if (!screens.isSettingsPanelShown("edit_network") || ((TextItem) node.findItem("username")).getText().equals("")) {
				((TextItem) node.findItem("username")).setText(defaultID);
			}
		}
	}

	/**
	 * Starts the background task when file browsing is available.
	 */
	private void launchCameraTask() {
		// The background task starts only when FileBrowser.isSupported() allows it; otherwise nothing
		// happens.
		if (FileBrowser.isSupported()) {
			// The task runs on its own thread, so the caller returns at once.
			Thread launch = new RefreshTask(this);
			launch.start();
		}
	}

	/**
	 * Handles a changed selection in the provider or buddy session selector.
	 *
	 * @param e The invoked event.
	 */
	private void handleProviderSelection(Event e) {
		// Only the "provider" and "buddysession" selectors are handled; other selectors are
		// ignored.
		ListSetting providerSelector = (ListSetting) e.getSource();
		if (providerSelector.toString().equals("provider") || providerSelector.toString().equals("buddysession")) {
			// The username and password fields are found in the selector's parent node.
			Node node = ((ListSetting) e.getSource()).getParent();
			Network n = null;
			// pre-populate username field if provider is changed
			if(providerSelector.toString().equals("provider")) {
				// The selected label is a display string, not a Network, so the network is found
				// by searching all networks in Network.elements() order.
				Enumeration iter = Network.elements();
				while (iter.hasMoreElements()) {
					Network nw = (Network) iter.nextElement();
					// The network is found by a case-insensitive substring match of its getLabel() name
					// in the selected label; the first match wins, so names that are substrings of
					// others depend on Network.elements() order.
					if (((String) e.getValue()).toLowerCase().indexOf(nw.getLabel().toLowerCase()) != -1) {
						n = nw;
						break;
					}
				}
			} else if(providerSelector.toString().equals("buddysession")) {
				// For the buddy session selector, the network comes from the selected Account.
				n = ((Account) providerSelector.getList().getSelectedData()).getNetwork();
			}
			fillAccountFields(n, node);
			// On the edit_network panel a provider change also clears the password, so no password
			// typed for the old network is kept.
			if (screens.isSettingsPanelShown("edit_network")) {
				((TextItem) node.findItem("password")).setText("");
			}
			if(providerSelector.toString().equals("provider")) {
				// Username, password and, when present, the sign-in button become visible once any
				// provider is selected.
				if (providerSelector.getList().getSelectedData() != null) {
					Form parentForm = (Form) providerSelector.getParent();
					parentForm.findItem("password").setVisible(true);
					parentForm.findItem("username").setVisible(true);
					Node signinButton = parentForm.findItem("signinbtn");
					if (signinButton != null) {
						signinButton.setVisible(true);
					}
				}
				screens.refreshCommands();
			}
			if(providerSelector.toString().equals("buddysession")) {
				// The buddy group list is rebuilt from the selected account's groups; it is hidden
				// when the account has none, and ADD_BUDDY_SUBMIT then sends an empty group name
				// because it checks isVisible().
				ListSetting buddylistSelector = (ListSetting) screens.findContactsPanel("add_buddy").findItem("buddygroup");
				buddylistSelector.getList().clearAll();
				
				Account account = (Account) providerSelector.getList().getSelectedData();
				
				Enumeration buddylists = account.getGroups();
				while(buddylists.hasMoreElements()) {
					ContactEntry buddylist = (ContactEntry) buddylists.nextElement();
					buddylistSelector.getList().appendItemWithData(buddylist.getName(), buddylist);
				}
				if(buddylistSelector.getList().getItems().size() > 0) {
					buddylistSelector.setSelectedIndex(0);
					buddylistSelector.setVisible(true);
				} else
					buddylistSelector.setVisible(false);
			}
		}
	}

	/**
	 * Helper method to send a message in a Conversation of the specified account.
	 * 
	 * @param text Message text.
	 * @param chatroom Chat room name.
	 * @param account Account.
	 * @param buddy Buddy.
	 */
	private void openChatForAccount(String text, String chatroom, Account account, Buddy buddy) {
		// Conversations are looked up by chat room first, then by the buddy's name, and a new one
		// is opened when neither exists.
		String msg = text;
		Network n = account.getNetwork();
		// Networks with needsTextCodec() get the text encoded through their TextCodec before sending.
		if (n != null && n.needsTextCodec()) {
			msg = TextCodec.forNetwork(n).encode(msg);
		}
		
		// A text that trims to empty sends nothing, but the typing-off notice and the refocus
		// below still happen.
		if (msg.trim().length() > 0) {
			Conversation c = null;
			if (chatroom != null) {
				c = screens.findConversation(account, chatroom);
			}

			if (c == null) {
				c = screens.findConversation(account, buddy.getName());
			}

			if (c == null) {
				c = screens.openConversation(buddy.getName(), buddy.getAccount(), buddy.getDisplayName());
			}

			// The text is sent, registered with setPendingNotice for this conversation, and its
			// page is brought to front.
			core.getMessenger().sendMessage((ChatSession) c.getData(), msg);
			screens.setPendingNotice(msg, c);
			screens.getRootContainer().openPage(c);
		}
		
		// Same notice rule as the getType() == 5 branch: a single buddy, a group under two members via
		// getContact(), or a named group.
		if(chatroom == null && buddy != null) {
			core.getMessenger().sendTyping(buddy, false);
		} else {
			// Here the conversation is found again by account and chat room to get its
			// ChatSession.
			ChatSession chatGroup = (ChatSession) screens.findConversation(account, chatroom).getData();
			if(chatGroup.getParticipants().size() < 2) {
				buddy = chatGroup.getContact();
				if(buddy != null) {
					core.getMessenger().sendTyping(buddy, false);
				}
			} else if(chatGroup.getRoomId() != null) {
				core.getMessenger().sendTyping(chatGroup, false);
			}
		}
		// Focus moves to the focus target of whichever page is current after the send.
		screens.setFocus(screens.getRootContainer().getCurrentItem().getFocusTarget());
	}

	private void openBuddyChat(Buddy buddy) {
		Conversation conversation = null;
		// Open chats are searched before anything is created, so a buddy's existing conversation
		// is reused.
		Enumeration enumConv = screens.getPendingEntries().elements();
		while (enumConv.hasMoreElements()) {
			ChatSession g = (ChatSession) enumConv.nextElement();
			// The last matching group wins; a match is a group of the same account: a one-to-one group
			// of this buddy, or a group whose only member is this buddy.
			if (g.getAccount() == buddy.getAccount() && (g.getRoomId() == null &&
					g.getName().equals(buddy.getName()) || (g.getParticipants().size() == 1 && ((String) g.getParticipants().firstElement()).equals(buddy.getName())))) {
				conversation = g.getConversation();
			}
		}

		if (conversation != null) {
			// Reusing a conversation also clears all alerts.
			screens.getRootContainer().openPage(conversation);
			alerts.clear(true);
			return;
		}
		// The lifestream entry is looked up only when preferences.hasLifestreamFlag() is set.
		LifestreamEntry entry = preferences.hasLifestreamFlag() ? MessengerApp.getInstance().getMediaHandler().findEntry(buddy) : null;
		// Without isDirectTextInput() and with no lifestream entry, the buddy is written to through the reply
		// form; otherwise a conversation is opened in place.
		if (!core.getSettings().isDirectTextInput() && entry == null) {
			screens.getComposeBox().setReplyMode(buddy.getAccount(), buddy, null);
			screens.getComposeBox().setTickerText("");
			screens.showScreen(ScreenId.COMPOSE, true);
			// The typing notice is switched on as soon as the reply form opens; cancelling it
			// (internal type 5) or sending (type 4) switches it off.
			core.getMessenger().sendTyping(buddy, true);
		} else {
			// In direct input mode the conversation is opened and focused, and setPendingNotice
			// gets a null text.
			conversation = screens.openConversation(buddy.getName(), buddy.getAccount(), buddy.getDisplayName());
			screens.setPendingNotice(null, conversation);
			screens.getRootContainer().openPage(conversation); 
			screens.setFocus(conversation);
		}
		((EmoSelectList) screens.findContactsPanel("emoselect")).setTarget(buddy.getAccount().getNetwork(), null);
	}

	/**
	 * Execution body of the controller code related to the menu command events.
	 *
	 * @param e The command event.
	 */
	private void handleMenuCommand(Event e) {
		if (e.getType() == 999) {
			AppSettings.a.b();
			return;
		} else if (e.getType() == Event.OK) {
			// OK, LEFT_KEY and RIGHT_KEY form a chain of setup screens; each step shows the next
			// screen.
			screens.showScreen(ScreenId.LEFT_KEY_SCREEN, true);
			return;
		} else if (e.getType() == Event.LEFT_KEY) {
			screens.showScreen(ScreenId.RIGHT_KEY_SCREEN, true);
			return;
		} else if (e.getType() == Event.RIGHT_KEY) {
			// RIGHT_KEY registers the device: version is "<MIDlet-Version>-<build>" (e.g. "2.1.0"
			// and "45" give "2.1.0-45"), and the left and right soft-key values are passed as the
			// third and fourth arguments.
			String build = strings.getProperty("build");
			String PLATFORM_VERSION = AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + "-" + build;
			String DEVICE_ID = strings.getProperty("device");
			String width = Integer.toString(core.getSettings().getLeftKey());
			String height = Integer.toString(core.getSettings().getRightKey());
			core.getProfile().register(DEVICE_ID, PLATFORM_VERSION, width, height);
			// The LOGIN screen is shown before the worker starts.
			screens.showScreen(ScreenId.LOGIN, true);
			core.startWorker();
			return;
		} else if (e.getType() == Event.DELETE_MESSAGES) {
			// DELETE_MESSAGES deletes one character from the input of a group conversation; other
			// pages ignore it.
			Conversation c = screens.getRootContainer().getCurrentItem();
			if (c instanceof GroupConversation) {
				ConfigSource cs = ((GroupConversation) c).getInput();
				cs.deleteChar();
			}
			return;
		} else if (e.getType() == Event.FILE_OPEN) {
			Node selected = screens.getFocusedPanel();

			// A selected file (isFile() true) closes the explorer before loading; a directory is opened
			// in the browser instead.
			if (selected != null && selected instanceof ActionItem) {
				FileNode in = (FileNode) ((ActionItem) selected).getData();

				if (in != null) {
					if (in.isFile()) {
						returnFromFileExplorer();
						FileBrowser.getInstance().load(in);
						return;
					}
					FileBrowser.getInstance().open(in);
				}
			}
			return;
		} else if (e.getType() == Event.ALERT_SNAP) {
			// ALERT_SNAP and ALERT_OPEN_FILE answer the picture source alert: the first opens the
			// camera for the event's data, the second starts the file browser task.
			alerts.clear(true);
			showCamera(e);
			return;
		} else if (e.getType() == Event.ALERT_OPEN_FILE) {
			alerts.clear(true);
			launchCameraTask();
			return;
		} else if (e.getType() == Event.FILE_CANCEL) {
			// Cancelling the explorer returns to where the picture was requested and forgets the
			// target.
			returnFromFileExplorer();
			pictureTarget = null;
			return;
		} else if (e.getType() == Event.FILE_REFRESH) {
			FileNode in = FileBrowser.getInstance().getCurrent();

			// Going up only happens when the current node's isDirectory() allows it.
			if (in != null && in.isDirectory()) {
				// The current directory is reset and opened again.
				in.reset();
				FileBrowser.getInstance().open(in);
			}
			return;
		} else if (e.getType() == Event.CANCEL_SNAP) {
			((FileSender) screens.getScreenState(ScreenId.SNAP_SCREEN).getNode()).stop();
			screens.showScreen(screens.getPreviousScreen(), true);
			return;
		} else if (e.getType() == Event.SNAP) {
			((FileSender) screens.getScreenState(ScreenId.SNAP_SCREEN).getNode()).snap("imageok");			
			return;
		} else if (e.getType() == Event.CANCEL_SNAP_CONFIRM) {
			((FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode()).stop();
			screens.showScreen(screens.getPreviousScreen(), true);
			return;
		} else if (e.getType() == Event.SNAP_CONFIRM) {
			((FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode()).snap("tp_ok");
			return;
		} else if (e.getType() == Event.CHECK_UPDATE) {
			alerts.clear(true);
			// core.isRefreshing() decides whether the update alert (type 2) or the "no update" alert is
			// shown.
			if (core.isRefreshing()) {
				// "updatemessage" is handled in handleAlertResult, where ALERT_OK opens the
				// messenger's update URL.
				alerts.show(new Message("updatemessage", strings.translate("%TXT_UPDT_T%"), strings.translate("%TXT_UPDTAV%"), "info", 2, this, null));
			} else {
				alerts.show(new Message("noupdate", strings.translate("%TXT_UPDT_T%"), strings.translate("%TXT_NUPDTAV%"), "info", 0, this, null));
			}
			return;
		} else if (e.getType() == Event.CONNECT) {
			// CONNECT sends every pending request again and then shows the credential or sign-in
			// screen.
			resendPendingRequests();
			return;
		} else if (e.getType() == Event.SIGN_IN_ACCOUNT) {
			alerts.clear(true);
			// The account is the account list's current session; with none selected only the
			// commands refresh.
			Account account = screens.getAccountList().getCurrentSession();

			if (account != null) {
				signIn(account);
			}
			screens.refreshCommands();
			return;
		} else if (e.getType() == Event.SIGN_OUT_ACCOUNT) {
			alerts.clear(true);
			Account account = screens.getAccountList().getCurrentSession();

			if (account != null) {
				if (account.getNetwork().supportsStatusSync()) {
					core.sendPresenceTo(account);
				}
				core.getMessenger().signOut(account);
				accountManager.removeSession(account, true);
			}
			screens.refreshCommands();
			return;
		} else if (e.getType() == Event.ADD_ACCOUNT_DONE) {
			// ADD_ACCOUNT_DONE clears the selected session and resets the add-account form to an
			// empty username and password and the first provider; onAccountAddFailed and
			// onAccountError also reach it.
			screens.getAccountList().setSelectedSession((Account) null);
			alerts.clear(true);
			
			screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			screens.focusFirst();
			
			TextItem username = (TextItem) screens.findPanel("addaccount_ea").findItem("username");
			username.setText("");
			// setLevel(2) on a field is the validation state: the code uses 0 for neutral, 1 for invalid
			// and 2 for valid.
			username.setLevel(2);

			TextItem password = (TextItem) screens.findPanel("addaccount_ea").findItem("password");
			password.setText("");
			ListSetting providerSelector = (ListSetting) screens.findPanel("addaccount_ea").findItem("provider");
			providerSelector.setSelectedIndex(0);
			providerSelector.refresh();
			return;
		} else if (e.getType() == Event.NEW_ACCOUNT) {
			// NEW_ACCOUNT preselects the provider when the value is a Network, and prefills the
			// username from the selected session.
			alerts.clear(true);
			screens.openSettingsPanel("settings_accounts", "addaccount_ea");
			ListSetting providerSelector = (ListSetting) screens.findPanel("addaccount_ea").findItem("provider");
			if(e.getValue() instanceof Network) {
				providerSelector.selectValue(e.getValue());
				providerSelector.refresh();
			}
			
			Account currentEaAccount = screens.getAccountList().getSelectedSession();
			if (currentEaAccount != null && currentEaAccount.getUsername() != null) {
				TextItem ea = (TextItem) screens.findPanel("addaccount_ea").findItem("username");
				ea.setText(currentEaAccount.getUsername());
			}
			
			screens.setFocus(providerSelector);
			// The add-account panel is opened again after focus is set on the provider selector.
			screens.openSettingsPanel("settings_accounts", "addaccount_ea");

			return;
		} else if (e.getType() == Event.DELETE_ACCOUNT) {
			alerts.clear(true);
			Account account = screens.getAccountList().getCurrentSession();
			if (account != null) {
				String name = account.getUsername();
				String text = strings.translate("%TXT_SURETOREMOVE%") + "\n" + name;

				// The account is the alert's payload; the "remove_account" branch of
				// handleAlertResult removes it on ALERT_YES.
				alerts.show(new Message("remove_account", strings.translate("%TXT_T_SURETOREMOVE%"), text, "warning", 1, this, account));
			}
			return;
		} else if (e.getType() == Event.ADD_ACCOUNT_SIGN_IN) {
			alerts.clear(true);
			Account acc = screens.getAccountList().getSelectedSession();

			// Replace the pending account: the old one is removed from core.getStore(), core and the
			// connection before the new one is built.
			if (acc != null) {
				core.getStore().removeSession(acc, false);
				core.removeSession(acc);
				core.getMessenger().removeAccount(acc);
				screens.getAccountList().setSelectedSession((Account) null);
			}
			
			Form addEAAccountScreen = screens.findPanel("addaccount_ea");
			TextItem username = ((TextItem) addEAAccountScreen.findItem("username"));
			String id = username.getText().trim();
			TextItem password = ((TextItem) addEAAccountScreen.findItem("password"));
			String pass = password.getText().trim();
			ListSetting providerSelector = ((ListSetting) addEAAccountScreen.findItem("provider"));
			// The provider index maps to a Network via Network.byIndex(int).
			Network network = Network.byIndex(providerSelector.getList().getSelectedIndex());
			
			Account newAccount = new Account(network, id);
			newAccount.setPassword(pass);

			// MessengerApp.validateSession(Account) returns 0 for valid, 1 for invalid e-mail, 3 for an existing
			// account; any other value is shown as missing details.
			int ret = MessengerApp.validateSession(newAccount);
			if (ret != 0) {
				String err;

				if (ret == 3) {
					err = "M_ACC_EXISTS";
					username.setLevel(1);
				} else if (ret == 1) {
					err = "INVALID_EMAIL";
					username.setLevel(1);
				} else  {
					err = "M_NOTALLDETAILS";
				}
				alerts.show(new Message("details", strings.translate("%TXT_T_NOTADDNW%"), strings.translate("%TXT_" + err + "%"), "warning", 0, this, null));
			} else {
				username.setLevel(0);
				username.setText("");
				password.setText("");
				providerSelector.setSelectedIndex(0);
				providerSelector.refresh();
				// The new account is added under the master account, the form is reset, and the
				// result screen shows progress; onAccountAdded or onAccountAddFailed finish it
				// through isAddingAccount.
				core.getMessenger().addAccount(newAccount, core.getAccount());
				screens.resetRalnerexForm(0);
				showAddAccountResult(newAccount, true);
			}
			return;
		} else if (e.getType() == Event.MINIMIZE) {
			Tracker.getInstance().track("minimize");
			alerts.clear(true);
			// Under MIDP, Display.setCurrent(null) asks for the application to be moved to the
			// background.
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
			return;
		} else if (e.getType() == Event.QUIT) {		
			alerts.clear(true);
			if (core.getUserId() != null) {
				// With a user id the exit prompt is the survey variant, whose text includes
				// getUserKey(); its "surveyexit" answer signs out whichever button is pressed.
				String text = strings.translate("%TXT_SURVEYSIGNOUT%") + " '" + core.getUserKey() + "'. " + strings.translate("%TXT_PARTICIPATE%");
				alerts.show(new Message("surveyexit", strings.translate("%TXT_T_SURETOSIGNOUT%"), text, "warning", 1, this, null));
			} else {
				AdSource adSource = AdManager.getInstance().getAd(1);
				// Alert type 8 is used when an ad source exists and type 1 when it does not; the
				// ad source is stored as the alert's payload for the Event.ALERT_VISIT_AD button.
				Message exit = new Message("exit", strings.translate("%TXT_T_SURETOSIGNOUT%"), strings.translate("%TXT_SURETOSIGNOUT%"), "warning", adSource == null ? 1 : 8, this, adSource);
				
				if (adSource != null) {
					if (adSource.getKind() == AdSource.INTERSTITIAL) {
						AdPopup interstitial = new AdPopup(adSource);
						interstitial.setCommandListener(exit.getCommandListener());
						exit.addItem(interstitial);
					} else if (adSource.getKind() == AdSource.BANNER) {
						BannerAdScreen banner = new BannerAdScreen(adSource);
						banner.setCommandListener(exit.getCommandListener());
						exit.addItem(banner);
					}
				}
				alerts.show(exit);
			}
			return;
		} else if (e.getType() == Event.CANCEL_DIALOG) {
			alerts.clear(true);
			// CANCEL_DIALOG asks for confirmation with the "terminate" alert; ALERT_YES there
			// calls core.markReady().
			alerts.show(new Message("terminate", strings.translate("%TXT_T_SURETOSIGNOUT%"), strings.translate("%TXT_SURETOSIGNOUT%"), "warning", 1, this, null));
			return;
		} else if (e.getType() == Event.PRESS_SELECT) {
			screens.pressSelect();
			return;
		} else if (e.getType() == Event.MENU_BACK) {
			// Passing null closes the alert menu.
			alerts.showMenu((SelectList) null);
			return;
		} else if (e.getType() == Event.ALERT_YES || e.getType() == Event.ALERT_CLOSE || e.getType() == Event.ALERT_OK || e.getType() == Event.ALERT_CANCEL || e.getType() == Event.ALERT_RETAKE || e.getType() == Event.ALERT_OTHER || e.getType() == Event.ALERT_VISIT_AD) {
			// Every alert button type is handled by handleAlertResult, which applies it to the
			// alert whose id is current.
			handleAlertResult(e);
			return;
		} else if (e.getType() == Event.OPEN_ACCOUNT) {
			editAccount(e);
			return;
		} else if (e.getType() == Event.SEND_OFFLINE_MESSAGE) {
			alerts.clear(true);
			// The buddy comes as event data and is opened the same way as a tap on it in the
			// contacts list.
			openBuddyChat((Buddy) e.getData());
			return;
		} else if (e.getType() == Event.CHAT) {
			// CHAT opens the reply form for the current chat; the buddy is optional, and the value
			// is used only when it is a Buddy.
			Conversation conv = screens.getRootContainer().getCurrentItem();
			ChatSession group = (ChatSession) conv.getData();
			Buddy buddy = null;
			if (e.getValue() instanceof Buddy) {
				buddy = (Buddy) e.getValue();
			}
			// A group with no getRoomId() name is one-to-one, so its getName() id is used as the chat room.
			String chatroom = group.getRoomId() == null ? group.getName() : group.getRoomId();
			screens.getComposeBox().setReplyMode(group.getAccount(), buddy, chatroom);
			String text = "";
			// When the last item in the conversation is a link, its text becomes the ticker in the
			// reply form; otherwise the ticker is empty.
			Node lastNode = conv.getItems().isEmpty() ? null : (Node) conv.getItems().lastElement();
			if (lastNode instanceof LinkItem) {
				text = ((LinkItem) lastNode).getText();
			}
			screens.getComposeBox().setTickerText(text);
			((EmoSelectList) screens.findContactsPanel("emoselect")).setTarget(group.getAccount().getNetwork(), null);
			screens.showScreen(ScreenId.COMPOSE, true);
			// The typing-on notice goes to a named group of two or more members, or to the single
			// contact of a smaller group.
			if (group.getParticipants().size() >= 2) {
				if (group.getRoomId() != null) {
					core.getMessenger().sendTyping(group, true);
				}
			} else {
				Buddy member = group.getContact();
				if (member != null) {
					core.getMessenger().sendTyping(member, true);
				}
			}
		} else if (e.getType() == Event.SETTINGS) {
			// Settings are loaded into the forms before the general settings panel opens.
			screens.loadSettings();
			screens.openSettingsPanel("settings_general", "settings_general_main");
			return;
		} else if (e.getType() == Event.TOGGLE_GROUP) {
			screens.getContactsPanel().toggleGroup();
			return;
		} else if (e.getType() == Event.EMOTICON_BACK) {
			// Returning from emoticons goes back to the target conversation, or to the compose
			// screen when there is none.
			EmoSelectList emoSelect = (EmoSelectList) screens.getFocusedPanel();
			Conversation conv = emoSelect.getTarget();

			if (conv != null) {
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				((ContactPicture) screens.getScreenState(ScreenId.CONTACTS).getNode()).openPage(conv);
			} else {
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				screens.showScreen(ScreenId.COMPOSE, true);
			}
			return;
		} else if (e.getType() == Event.EMOTICON_SELECT) {
			// The emoticon and target are read before any panel changes, since getFocusedPanel()
			// would then return a different node.
			String emoticon = ((EmoSelectList) screens.getFocusedPanel()).getSelectedText();
			Conversation conv = ((EmoSelectList) screens.getFocusedPanel()).getTarget();

			if (conv == null) {
				screens.getComposeBox().appendText(emoticon);
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				screens.showScreen(ScreenId.COMPOSE, true);
			} else {
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				((ContactPicture) screens.getScreenState(ScreenId.CONTACTS).getNode()).openPage(conv);
				// With direct input in a group chat the emoticon goes into the chat's input;
				// otherwise it is sent at once through internal type 4.
				if (conv instanceof GroupConversation && core.getSettings().isDirectTextInput()) {
					((GroupConversation) conv).getInput().insert(emoticon);
					screens.showScreen(ScreenId.CONTACTS, false);
					screens.setFocus(conv.getFocusTarget());
				} else {
					handleCommand(new Event(null, 4, emoticon));
				}
			}
			return;
		} else if (e.getType() == Event.ABOUT_BACK) {
			// From MAIN, "back" from About returns to general settings; elsewhere the previous
			// screen is restored.
			if (screens.getCurrentScreen() == ScreenId.MAIN) {
				screens.openSettingsPanel("settings_general", "settings_general_main");
			} else {
				screens.showScreen(screens.getPreviousScreen(), true); 
			}
			return;
		} else if (e.getType() == Event.SETTINGS_OK) {
			Form form = screens.findPanel("settings_general_main");
			ContactsPanel cv = screens.getContactsPanel();

			// Settings are read from the form and saved in this order; preferences.save() at the end
			// stores them.
			boolean hideOffline = ((CheckBoxItem) form.findItem("hideoffline")).isChecked();
			int sortBy = ((ListSetting) form.findItem("sortby")).getList().getSelectedIndex();
			int showBy = ((ListSetting) form.findItem("showby")).getList().getSelectedIndex();

			preferences.setContactOptions(sortBy, showBy, hideOffline);
			// The custom colour is written to both preferences and strings only when it differs
			// from the stored one.
			int currentCustomColor = ((ListSetting) form.findItem("customColor")).getList().getSelectedIndex();
			if (currentCustomColor != preferences.getCustomColor()) {
				preferences.setCustomColor(currentCustomColor);
				strings.setCustomColor(currentCustomColor);
			}
			// The contacts panel is re-sorted at once, and the CONTACTS screen remembers it as the
			// focus.
			if (cv != null) {
				cv.applySettings(sortBy, showBy, hideOffline, true);
				screens.getScreenState(ScreenId.CONTACTS).rememberFocus(cv);
			}

			boolean siDirectTextInput = ((CheckBoxItem) form.findItem("directTextInput")).isChecked();
			// Switching direct input off removes group chats with no items. They are collected
			// first and removed afterwards, so the pending list is not changed while it is being
			// enumerated.
			if (preferences.isDirectTextInput() && !siDirectTextInput) {
				Vector discardedInstantMsg = new Vector(screens.getPendingEntries().size());
				// Remove instant messaging chats with empty history
				Enumeration enumGroups = screens.getPendingEntries().elements();
				while (enumGroups.hasMoreElements()) {
					ChatSession group = (ChatSession) enumGroups.nextElement();
					Conversation conv = group.getConversation();
					if (conv instanceof GroupConversation) {
						GroupConversation groupConv = (GroupConversation) conv;
						if (groupConv.getItems().isEmpty()) {
							discardedInstantMsg.addElement(group);
						}
					}
				}
				for (int i = 0; i < discardedInstantMsg.size(); i++) {
					ChatSession group = (ChatSession) discardedInstantMsg.elementAt(i);
					screens.getPendingEntries().removeElement(group);
					screens.getRootContainer().remove(group.getConversation());
				}
			}
			preferences.setDirectTextInput(siDirectTextInput);
			// The volume is stored as the index selected in the sound setting.
			preferences.setSoundVolume(((VolumeSetting) form.findItem("sound")).getSelectedIndex());
			// The sound level getSoundVolume() is scaled to a percentage, e.g. level 7 gives 100 * 7 / 10 = 70.
			SoundPlayer.getInstance().setVolume(100 * preferences.getSoundVolume() / 10);
			// Vibration counts as off on devices where SoundPlayer.isVibrateEnabled() is false.
			boolean siVibra = SoundPlayer.getInstance().isVibrateEnabled() ? ((CheckBoxItem) form.findItem("vibra")).isChecked() : false;
			if (siVibra != preferences.isVibra()) {
				preferences.setVibra(siVibra);
				SoundPlayer.getInstance().setVibrate(siVibra);
				Tracker.getInstance().track(siVibra ? "vibon" : "viboff");
			}
			// The picture option counts as off when UserSettings.isDpSupported() is false; switching it off
			// calls core.getRoster().clear().
			boolean siDP = UserSettings.isDpSupported() ? ((CheckBoxItem) form.findItem("showdp")).isChecked() : false;
			if (siDP != preferences.isShowDp()) {
				preferences.setShowDp(siDP);
				if (!siDP) {
					core.getRoster().clear();
				}
			}
			preferences.setBlockSpimMsgs(((CheckBoxItem) form.findItem("blockSpimMsgs")).isChecked());

			// The roster is refreshed only when the recent chats option actually changed.
			boolean showRecent = ((CheckBoxItem) form.findItem("showrecentchats")).isChecked();
			boolean old = preferences.isShowRecentChats();
			preferences.setShowRecentChats(showRecent);
			if (old != showRecent) {
				screens.refreshRoster();
			}
			boolean siDYK = ((CheckBoxItem) form.findItem("showdyk")).isChecked();
			if (siDYK != preferences.isShowDyk()) {
				preferences.setShowDyk(siDYK);
				Tracker.getInstance().track(siDYK ? "showdyk" : "hidedyk");
			}
			// Status and nickname are saved from the account settings form as part of the same OK.
			Form eaForm = screens.findPanel("settings_ea_main");
			saveStatus(eaForm);
			saveNickname(eaForm);

			// The display name is ensured before preferences.save(), and the lifestream settings
			// are applied after it when the flag is set.
			core.ensureDisplayName();
			preferences.save();
			if (preferences.hasLifestreamFlag()) {
				LifestreamAccess.getInstance().apply();
			}
			screens.showContacts();
			return;
		} else if (e.getType() == Event.ADD_BUDDY_SUBMIT) {
			TextItem usernameField = (TextItem) screens.findContactsPanel("add_buddy").findItem("username");
			ListSetting sessionSelector = (ListSetting) screens.findContactsPanel("add_buddy").findItem("buddysession");
			Account account = (Account) sessionSelector.getList().getSelectedData();
			String username = usernameField.getText();
			// The username is checked against the selected account's network; an invalid one stops
			// here with an alert and the panel stays open.
			if (!account.getNetwork().isValidLogin(username)) {
				alerts.show(new Message("invalidbuddy", strings.translate("%TXT_T_NOTADDBUDDY%"), strings.translate("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
				return;
			}
			int idx;
			if (account.getNetwork() == Network.YAHOO && (idx = username.indexOf("@yahoo.")) > 0) {
				username = username.substring(0, idx);
			}
			ListSetting buddygroupSelector = (ListSetting) screens.findContactsPanel("add_buddy").findItem("buddygroup");
			String name = "";
			// A group id is sent only when the group selector is visible and the selected group's
			// id is not empty; otherwise the name stays "".
			if (buddygroupSelector.isVisible()) {
				ContactEntry group = (ContactEntry) buddygroupSelector.getList().getSelectedData();
				if (!group.getId().equals("")) {
					name = group.getId();
				}
			}
			core.getMessenger().addBuddy(account, username, name);
			screens.openContactsPanel("contactstree", "contactstree_main", true);
		} else if (e.getType() == Event.ADD_BUDDY_BACK) {
			screens.openContactsPanel("contactstree", "contactstree_main", true);
			return;
		} else if (e.getType() == Event.INSERT_QUICKTEXT || e.getType() == Event.QUICKTEXTS_BACK) {
			boolean canceled = e.getType() == Event.QUICKTEXTS_BACK;
			if (canceled) {
				// Cancelling hides the icons that SHOW_QUICKTEXTS from MAIN turned on; inserting
				// only counts the use.
				markQuickTexts(false);
			} else {
				Tracker.getInstance().track("qtext");
			}

			// The selected quick text is read before any screen change changes screens.getFocusedPanel().
			String val = ((ActionItem) screens.getFocusedPanel()).getText();
			// There are three ways back: to MAIN, to COMPOSE with the text appended, or into the
			// last chat, where the text is inserted or sent.
			if (screens.getPreviousScreen() == ScreenId.MAIN) {
				screens.showScreen(screens.getPreviousScreen(), true);
			} else if (screens.getPreviousScreen() == ScreenId.COMPOSE) {
				screens.openContactsPanel("contactstree", "contactstree_main", false);

				if (lastBuddy != null) {
					screens.getRootContainer().openPage(lastBuddy);
				}

				if (!canceled) {
					screens.getComposeBox().appendText(val);
				}
				screens.showScreen(screens.getPreviousScreen(), true);
			} else {
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				if (lastBuddy != null) {
					screens.getRootContainer().openPage(lastBuddy);
					// With isDirectTextInput() set and a group conversation, the text goes into the conversation's
					// input and the method returns without sending.
					if (lastBuddy instanceof GroupConversation) {
						if (core.getSettings().isDirectTextInput()) {
							if (!canceled) {
								((GroupConversation) lastBuddy).getInput().insert(val);
							}

							screens.getRootContainer().openPage(lastBuddy);
							screens.showScreen(ScreenId.CONTACTS, false);
							screens.setFocus(lastBuddy.getFocusTarget());
							return;
						}
					}
				}
				if (!canceled) {
					handleCommand(new Event(null, 4, val));
				}
			}
		} else if (e.getType() == Event.EDIT_QUICKTEXTS) {
			((AccountEditScreen) screens.getFocusedPanel()).show();
			return;
		} else if(e.getType() == Event.VIEW_PROFILE) {
			// The profile is filled with the buddy in the event data, and the current page is
			// remembered for PROFILE_BACK.
			showProfile((Buddy)e.getData(), e);
			lastBuddy = screens.getRootContainer().getCurrentItem();
			screens.openContactsPanel("contactstree", "profile", true);
			Tracker.getInstance().track("viewprofile");
		} else if(e.getType() == Event.SEND_IMAGE) {
			choosePictureSource(e);
		} else if (e.getType() == Event.PROFILE_BACK) {
			// The profile picture is cleared on leaving, so the next profile does not show the old
			// one.
			Form form = screens.findContactsPanel("profile");
			AvatarItem np = (AvatarItem) form.findItem("picture");
			np.clearImage((String)null);

			screens.openContactsPanel("contactstree", "contactstree_main", true);
			screens.getRootContainer().openPage(lastBuddy);
			return;
		} else if (e.getType() == Event.OPEN_EMOTICONS) {
			// OPEN_EMOTICONS puts the reply form in this chat's reply mode, so an emoticon sent
			// through type 4 reaches this chat, and makes the conversation the emoticon target so
			// EMOTICON_SELECT returns here.
			ChatSession group = (ChatSession) screens.getRootContainer().getCurrentItem().getData();
			String chatroom = group.getRoomId() == null ? group.getName() : group.getRoomId();
			screens.getComposeBox().setReplyMode(group.getAccount(), null, chatroom);
			alerts.clear(false);
			((EmoSelectList) screens.findContactsPanel("emoselect")).setTarget(group.getAccount().getNetwork(), group.getConversation());
			screens.openContactsPanel("contactstree", "emoselect", true);
			return;
		} else if (e.getType() == Event.OPEN_QUICKTEXTS) {
			// OPEN_QUICKTEXTS sets the same reply mode and remembers the chat in lastBuddy for
			// INSERT_QUICKTEXT.
			ChatSession group = (ChatSession) screens.getRootContainer().getCurrentItem().getData();
			String chatroom = group.getRoomId() == null ? group.getName() : group.getRoomId();
			screens.getComposeBox().setReplyMode(group.getAccount(), null, chatroom);
			alerts.clear(false);
			lastBuddy = screens.getRootContainer().getCurrentItem();
			screens.openContactsPanel("contactstree", "quicktexts", true);
			return;
		} else if (e.getType() == Event.SEND_NUDGE) {
			alerts.clear(false);
			ChatSession group = (ChatSession) screens.getRootContainer().getCurrentItem().getData();
			core.getMessenger().nudge(group);
			// After the nudge is sent, a local line saying so is added to the chat.
			screens.addMessage(screens.getRootContainer().getCurrentItem(), "`c808080`" + strings.translate("%TXT_YOUSENTNUDGE%"), null);
			screens.refreshCommands();
			return;
		} else if (e.getType() == Event.CLOSE_CHAT) {
			alerts.clear(false);
			// CLOSE_CHAT works on the current page; its ChatSession decides whether the server is
			// told.
			Conversation conv = screens.getRootContainer().getCurrentItem();
			ChatSession group = (ChatSession) conv.getData();
			if (conv instanceof GroupConversation) {
				GroupConversation gc = (GroupConversation) conv;
				// Closing a chat resets its pending flag and adds the one-to-one partner to recent
				// chats when isActive() is set.
				if (gc.isPending()) {
					gc.setPending(false);
				}
				if (gc.isActive()) {
					RecentChats.getInstance().addChat(group.getContact());
				}
				
			}
			// The server is told only for networks with tellsClose() or named groups.
			if (group.getAccount().getNetwork().tellsClose() || group.getRoomId() != null) {
				core.getMessenger().closeChat(group);
			}
			// The chat is dropped from the pending list and the page removed, whether or not the
			// server was told.
			screens.getPendingEntries().removeElement(group);
			screens.getRootContainer().remove(screens.getRootContainer().getCurrentItem());
			return;
		}  else if (e.getType() == Event.ADD_BUDDY) {
			showAddBuddy(e);
			return;
		} else if (e.getType() == Event.DELETE_CONTACT) {
			alerts.clear(false);
			Buddy buddy = (Buddy) e.getData();
			// The buddy is the alert's payload; the "delete" branch of handleAlertResult deletes
			// it on ALERT_YES.
			Message del = new Message("delete", strings.translate("%TXT_T_SURETODELETE%"), strings.translate("%TXT_SURETODELETE%") + "\n" + buddy.getName(), "warning", 1, this, buddy);
			alerts.show(del);
			return;
		}  else if (e.getType() == Event.TOGGLE_BLOCK) {
			alerts.clear(false);
			Buddy buddy = (Buddy) e.getData();
			// The block flag is flipped locally before block() is sent, so the request carries the
			// new state.
			buddy.setBlocked(!buddy.isBlocked());
			core.getMessenger().block(buddy);
			screens.refreshCommands();
			return;
		} else if (e.getType() == Event.START_CONFERENCE) {
			showInviteBuddy();
			return;
		} else if (e.getType() == Event.INVITE_BACK) {
			// INVITE_BACK returns to the contacts tree when the invite was started there,
			// otherwise to the remembered chat.
			if (lastBuddy.toString().equals("contactstree")) {
				screens.openContactsPanel("contactstree", "contactstree_main", true);
			} else {
				screens.openContactsPanel("contactstree", "contactstree_main", false);
				screens.getRootContainer().openPage(lastBuddy);
			}
		} else if (e.getType() == Event.INVITE) {
			// After invitations go out, the contacts tree is shown with the remembered chat in
			// front.
			inviteBuddies();
			screens.openContactsPanel("contactstree", "contactstree_main", false);
			screens.getRootContainer().openPage(lastBuddy);
		} else if (e.getType() == Event.VIEW_PARTICIPANTS) {
			alerts.clear(false);
			// VIEW_PARTICIPANTS replaces the chat's items with the participant list and hides the
			// input; PARTICIPANTS_BACK restores the messages and the input.
			Conversation conv = screens.getRootContainer().getCurrentItem();
			ChatSession group = (ChatSession) conv.getData();
			ScrollItem participants = (ScrollItem) group.getParticipantsList().firstElement();
			StringBuffer text = new StringBuffer("`c" + Integer.toString(0, 16) + "`"
					+ strings.translate("%TXT_PARTICIPANTS%") + "\n\n");

			Enumeration members = group.getParticipants().elements();
			while (members.hasMoreElements()) {
				String buddyName = (String) members.nextElement();
				// Each member id is shown by its buddy's display name when a buddy is found for
				// the group's account, and as the raw id otherwise.
				Buddy buddy = core.getCommandQueue().findEntry(buddyName, group.getAccount());
				text.append(buddy == null ? buddyName : buddy.getDisplayName());
				text.append('\n');
			}
			participants.setText(text.toString());
			conv.setItems(group.getParticipantsList());
			ConfigSource cs = ((GroupConversation)conv).getInput();
			if (cs != null) {
				cs.setHidden(true);
			}
			screens.getRootContainer().relayout();
			screens.setFocus(participants);
			// The list is scrolled and focused to its first row.
			conv.scrollTo(0);
			conv.setFocusedIndex(0);
		} else if (e.getType() == Event.PARTICIPANTS_BACK) {
			Conversation conv = screens.getRootContainer().getCurrentItem();
			ChatSession group = (ChatSession) conv.getData();
			Vector nodes = group.getMessages();
			conv.setItems(nodes);
			ConfigSource cs = ((GroupConversation)conv).getInput();
			if (cs != null) {
				cs.setHidden(false);
			}

			screens.getRootContainer().relayout();
			screens.setFocus(conv.getFocusTarget());
			return;
		} else if (e.getType() == Event.ABOUT) {
			// About opens in settings from MAIN; elsewhere the INFO screen is laid out with its
			// text focused first.
			if (screens.getCurrentScreen() == ScreenId.MAIN) {
				screens.openSettingsPanel("settings_general", "aboutpanel");
				return;
			}

			ScrollItem scrollTextBox = (ScrollItem) screens.getScreenState(ScreenId.INFO).getNode().findItem("text");
			screens.getScreenState(ScreenId.INFO).rememberFocus(scrollTextBox);
			screens.getScreenState(ScreenId.INFO).getNode().relayout();
			screens.showScreen(ScreenId.INFO, true);
			return;
		} else if (e.getType() == Event.SMS_A_FRIEND) {
			showSendSms(e);
			Tracker.getInstance().track("smsinvite");
			return;
		} else if (e.getType() == Event.RETRY_DIALOG) {
			// RETRY_DIALOG restarts the worker and shows LOGIN.
			core.startWorker();
			screens.showScreen(ScreenId.LOGIN, true);
			return;
		} else if (e.getType() == Event.CONNECTION_TEST_FAILED) {
			// A failed connection test stops the worker, resets the profile and drops the
			// messenger; the alert of type 5 answers through "connTestFailed", which shows the
			// error screen.
			core.stopWorker();
			core.getProfile().reset();

			ConnectionManager cm = core.getMessenger();
			if (cm != null) {
				cm.disconnect(true);
			}
			core.setMessenger((ConnectionManager) null);
			Message msg = new Message("connTestFailed", strings.translate("%TXT_CT_FAILED1%"), strings.translate("%TXT_CT_FAILED2%"), "warning", 5, this, null);
			alerts.show(msg);
			return;
		} else if (e.getType() == Event.SHOW_LANGUAGES) {
			screens.showScreen(ScreenId.LANGUAGE, true);
			return;
		} else if (e.getType() == Event.SELECT_LANGUAGE) {
			// The confirmation shows the selected language's text; "confirmlanguage" then loads
			// the URL at the same index from getLanguageUrls().
			ListSetting ls = (ListSetting) screens.getScreenState(ScreenId.LANGUAGE).getNode().findItem("language");
			ActionItem language = (ActionItem) ls.getList().getItems().elementAt(ls.getList().getSelectedIndex());
			Message msg = new Message("confirmlanguage", strings.translate("%TXT_SURE%"), language.getText(), "question", 2, this, null);
			alerts.show(msg);
			return;
		} else if (e.getType() == Event.RESET_PROFILE) {
			// Resetting the profile sends the user back to language choice.
			core.getProfile().reset();
			screens.showScreen(ScreenId.LANGUAGE, true);
			return;
		} else if (e.getType() == Event.HELP) {
			alerts.clear(false);
			try {
				// Errors from platformRequest are ignored, and core.markReady() then does not run.
				AppMIDlet.getInstance().platformRequest(AppSettings.a("http://m.messenger.example"));
				core.markReady();
			} catch (Exception es) {return;}
			return;
		} else if (e.getType() == Event.CANCEL_CONNECT) {
			// CANCEL_CONNECT leaves offline mode, deactivates the messenger and reports a logout.
			screens.setOffline(false);
			core.getMessenger().setActive(false);
			accountManager.onLogout();
			return;
		} else if (e.getType() == Event.SIGN_OUT) {
			screens.setOffline(false);

			// Each pass removes the first account through core.removeSession, so the loop ends only when the
			// shared list is empty.
			while (accounts.isEmpty() == false) {
				Account account = (Account) accounts.firstElement();
				accountManager.removeSession(account, false);
				core.removeSession(account);
			}
			// After all sessions are gone the messenger logs out, disconnects and is dropped, so
			// the next sign-in builds a new one.
			final ConnectionManager cm = core.getMessenger();
			if (cm != null) {
				cm.logout();
				cm.disconnect(false);
				core.setMessenger((ConnectionManager) null);
			}
			screens.clearFocus((Node) null);
			screens.showScreen(ScreenId.MENU, true);
			return;
		} else if (e.getType() == Event.SIGN_IN) {
			// SIGN_IN decides whether to ask the age and rating questions first. A counter of -1,
			// a rating already given, or no stored time skip them.
			com.ralnerex.messenger.Account presence = core.getAccount();
			int mode = 0;
			UserSettings settings = core.getSettings();
			long prevState = settings.getAgeGenderTime();
			int yesCount = settings.getAgeCounter();
			int isReminded = settings.getRating();

			if (yesCount > -1 && isReminded == 0 && prevState > 0) {
				long currState = System.currentTimeMillis();

				// ask again two days after the first reminder, then every day
				if ((yesCount == 0 && currState - prevState > 172800000L) ||
					(yesCount > 0 && currState - prevState > 86400000L)) {
						mode = yesCount < 10 ? 1 : 2;
						
						if (yesCount < 10) {
							settings.setAgeGenderTime(currState);
							settings.setAgeCounter((byte) (++yesCount));
						}

				}
			}

			if (mode == 0) {
				startSignIn(presence);
			} else {
				// The questionnaire stores the mode as attribute "age_gender" and resets its three
				// fields to level 0; OK_DIALOG or SKIP_QUESTIONNAIRE then starts the sign-in.
				Form questionaire = (Form) screens.getScreenState(ScreenId.CHANGE).getNode();
				questionaire.setAttribute("age_gender", new Integer(mode));

				GenderSetting gender = (GenderSetting) questionaire.findItem("gender");
				gender.setLevel(0);

				TextItem age = (TextItem) questionaire.findItem("age");
				age.setLevel(0);

				StarRatingItem rating = (StarRatingItem) questionaire.findItem("ratings");
				rating.setLevel(0);

				screens.showScreen(ScreenId.CHANGE, true);
			}
		} else if (e.getType() == Event.CANCEL_AUTH) {
			// Cancelling authentication disconnects and returns to the previous screen without an
			// alert.
			signInFailed();
			return;
		} else if (e.getType() == Event.VISIT_AD) {
			// Visiting an ad works only while the contacts panel has focus; it uses getAd(0),
			// while the exit prompt uses getAd(1).
			if (screens.getFocusedPanel() instanceof ContactsPanel) {
				AdSource bannerAd = AdManager.getInstance().getAd(0);
				AdManager.visit(bannerAd);
			}
		} else if (e.getType() == Event.EDIT_BACK) {
			screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.getType() == Event.NOT_SUPPORTED_OK) {
			screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.getType() == Event.PROFILE_OK) {
			// PROFILE_OK stays on the edit panel when the fields are invalid, so the marked fields
			// can be corrected.
			if (saveRalnerexAccount()) {
				screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			} else {
				screens.openSettingsPanel("settings_accounts", "edit_ralnerex");					
			}
			return;
		} else if (e.getType() == Event.PRESENCE_OK) {
			// The presence save always reports success, so its result is not checked.
			savePresenceAccount();
			screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.getType() == Event.NETWORK_OK) {
			// NETWORK_OK leaves the panel only after a successful save.
			if (saveNetworkAccount()) {
				screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			}
			return;
		} else if (e.getType() == Event.RALNEREX_BACK) {
			screens.openSettingsPanel("settings_accounts", "settings_accounts_main");
			return;				
		} else if (e.getType() == Event.YES) {
			((EmoSelectList) screens.findContactsPanel("emoselect")).setDownloading(true);
			screens.openContactsPanel("contactstree", "emoselect", true);
			alerts.show(new Notice("emo_dl_started", strings.translate("%TXT_DOWNLOADING_EMO%"), "info", this, null, alerts));
			// The selected pack name is encoded with TextCodec before it goes into the request.
			String name = TextCodec.encode(((EmoSelectList) screens.findContactsPanel("emoselect")).getSelectedPack());
			core.getPresence().loadEmoticons(this, name);
		} else if (e.getType() == Event.CANCEL_CONFIRM) {
			screens.openContactsPanel("contactstree", "emoselect", true);
			return;
		} else if (e.getType() == Event.SHOW_QUICKTEXTS) {
			// From MAIN, quick texts open for editing with their icons shown and no chat to return
			// to; elsewhere the current chat is remembered.
			if (screens.getCurrentScreen() == ScreenId.MAIN) {
				lastBuddy = null;
				markQuickTexts(true);
			} else {
				lastBuddy = screens.getRootContainer().getCurrentItem();
			}
			screens.openContactsPanel("contactstree", "quicktexts", true);
			return;
		} else if (e.getType() == Event.DOWNLOAD_IMAGE) {
			((ClickableItem) screens.getFocusedPanel()).download();
			screens.refreshCommands();
			return;
		} else if (e.getType() == Event.SEND_TEXT_MESSAGE) {
			showSendSms(e);
			Tracker.getInstance().track("smsoffline");
			return;
		} else if (e.getType() == Event.SMS_BACK) {
			screens.openContactsPanel("contactstree", "contactstree_main", true);
			return;
		} else if (e.getType() == Event.SEND_SMS) {
			sendSms();
		} else if (e.getType() == Event.SMS_SENT) {
			// The value Integer(Event.SMS_A_FRIEND), passed through sendSms, picks the invite
			// texts; any other value gives the plain SMS texts.
			String sendType;
			if (e.getValue() != null && e.getValue() instanceof Integer && ((Integer) e.getValue()).intValue() == Event.SMS_A_FRIEND) {
				sendType = strings.translate("%TXT_SMSSUCCESS%");
			} else {
				sendType = strings.translate("%TXT_SEND_SMS_SUCCESS%");
			}
			alerts.show(new Notice("smsok", sendType, "info", this, null, alerts));
		} else if (e.getType() == Event.SMS_FAILED) {
			String sendType;
			if (e.getValue() != null && e.getValue() instanceof Integer && ((Integer) e.getValue()).intValue() == Event.SMS_A_FRIEND) {
				sendType = strings.translate("%TXT_SMSFAILED%");
			} else {
				sendType = strings.translate("%TXT_SEND_SMS_FAIL%");
			}

			alerts.show(new Message("smsfailed", strings.translate("%TXT_ALERT%"), sendType, "warning", 0, this, null));
		} else if (e.getType() == Event.SEND_MESSAGE) {
			// SEND_MESSAGE only acts in direct input mode on a group chat: the input is read and
			// cleared and the pending flag reset before the text goes to openChatForAccount.
			boolean multiChat = core.getSettings().isDirectTextInput();
			Conversation currentConv = screens.getRootContainer().getCurrentItem();
			String msg = null;
			ChatSession group = null;
			if (multiChat && currentConv instanceof GroupConversation) {
				ConfigSource input = ((GroupConversation) currentConv).getInput();
				msg = input.getText();
				group = (ChatSession) currentConv.getData();
				input.setText("");
				((GroupConversation) currentConv).setPending(false);
			}
			// Without direct input the conversation holds no typed text to send.
			if (group == null) {
				return;
			}
			// A group with no room id is one-to-one, so its getName() serves as the chat room.
			String chatroom = group.getRoomId() == null ? group.getName() : group.getRoomId();
			openChatForAccount(msg, chatroom, group.getAccount(), group.getContact());
		} else if (e.getType() == Event.SETTINGS_BACK) {
			screens.showContacts();
		} else if (e.getType() == Event.SHOW_ERROR) {
			screens.showScreen(ScreenId.ERROR, true);
		} else if (e.getType() == Event.BACK_TO_CONTACTS) {
			screens.openContactsPanel("contactstree", "contactstree_main", true);
		} else if (e.getType() == Event.VIEW_LIFESTREAM_DETAILS) {
			// The current group chat, if any, is passed with the entry, so LIFESTREAM_DETAILS_BACK
			// can return to it.
			if (e.getData() != null && e.getData() instanceof LifestreamEntry) {
				Conversation c = screens.getRootContainer().getCurrentItem() instanceof GroupConversation ? screens.getRootContainer().getCurrentItem() : null;
				core.getMediaHandler().showDetails((LifestreamEntry) e.getData(), c);
			}
		} else if (e.getType() == Event.LIFESTREAM_DETAILS_BACK) {
			// The detail listener is read and cleared; with none the lifestream panel is shown,
			// otherwise the chat it came from.
			Conversation conv = core.getMediaHandler().getDetailListener();
			core.getMediaHandler().setDetailListener((Conversation) null);
			if (conv == null) {
				screens.openContactsPanel("lifestream", "lifestream_main", true);
			} else {
				screens.getRootContainer().openPage(conv);
				alerts.clear(true);
			}
		} else if (e.getType() == Event.LIFESTREAM_COMMENT) {
			// LIFESTREAM_COMMENT opens the compose screen in quote mode; sending it arrives as
			// internal type 6.
			if (e.getValue() instanceof LifestreamEntry) {
				LifestreamEntry entry = (LifestreamEntry) e.getValue();

				if (entry != null) {
					screens.getComposeBox().setQuoteMode(entry);
					screens.showScreen(ScreenId.COMPOSE, true);
				}
			}
		} else if (e.getType() == Event.LIFESTREAM_LIKE || e.getType() == Event.LIFESTREAM_UNLIKE) {
			boolean isLike = e.getType() == Event.LIFESTREAM_LIKE;
			if (e.getValue() instanceof LifestreamEntry) {
				LifestreamEntry entry = (LifestreamEntry) e.getValue();

				if (entry != null && entry.getAccount() != null) {
					// The like or unlike is sent only for an entry that has an account.
					core.getMessenger().likeLifestream(entry.getAccount(), entry.getId(), isLike);
				}
			}
		} else if (e.getType() == Event.LOAD_MORE_COMMENTS) {

		} else if (e.getType() == Event.SELECT_NETWORK) {
			// The setup flag is kept as the string "true" or "false" in the provider form's
			// attribute, which startProviderSetup writes.
			alerts.clear(true);
			Form setupProviderForm = (Form) screens.getScreenState(ScreenId.PROVIDER_SETUP).getNode();
			showNetworkLogin("true".equals(setupProviderForm.getAttribute("setup_in_progress")), (Network) e.getData());
		} else if (e.getType() == Event.NETWORK_SIGN_IN) {
			alerts.clear(true);
			// The credential form's provider, username and password build a new Account, which
			// core.selectSession takes before the SIGNING_IN screen shows.
			Form friendNetworkRegistrationForm = (Form) screens.getScreenState(ScreenId.CREDENTIALS).getNode();

			Network n = (Network) friendNetworkRegistrationForm.getAttribute("provider");
			String username = ((TextItem) friendNetworkRegistrationForm.findItem("username")).getText();
			String password = ((TextItem) friendNetworkRegistrationForm.findItem("password")).getText();

			Account newAccount = new Account(n, username);
			newAccount.setPassword(password);

			core.selectSession(newAccount);
			screens.showScreen(ScreenId.SIGNING_IN, false);
			screens.refreshCommands();
		} else if (e.getType() == Event.BACK_SCREEN) {
			Form setupProviderForm = (Form) screens.getScreenState(ScreenId.PROVIDER_SETUP).getNode();
			// Going back restarts provider setup with the same setup flag.
			startProviderSetup("true".equals(setupProviderForm.getAttribute("setup_in_progress")));
		} else if (e.getType() == Event.OK_DIALOG) {
			Form form = (Form) screens.getScreenState(ScreenId.CHANGE).getNode();
			GenderSetting gender = (GenderSetting) form.findItem("gender");
			// Each field is validated to set its level; sign-in starts only when all three reach
			// level 2, otherwise the form stays with its levels showing which fields failed.
			Validator.validate(gender);
			
			TextItem age = (TextItem) form.findItem("age");
			Validator.validate(age);

			StarRatingItem ratings = (StarRatingItem) form.findItem("ratings");
			Validator.validate(ratings);

			if (gender.getLevel() == 2 && age.getLevel() == 2 && ratings.getLevel() == 2) {
				String selectedGender = gender.getGender();
				String filledAge = age.getText();

				UserSettings settings = core.getSettings();
				// The age is parsed only after validation passed.
				settings.setAge(Integer.parseInt(filledAge));
				settings.setGender(selectedGender);
				settings.setRating(ratings.getRating());
				startSignIn(core.getAccount());
			}
		} else if (e.getType() == Event.SKIP_QUESTIONNAIRE) {
			startSignIn(core.getAccount());
		} else if (e.getType() == Event.SWITCH_USER) {
			// Switching user clears the master account and resets preferences before provider
			// setup restarts.
			core.setAccount((com.ralnerex.messenger.Account) null);
			preferences.reset(false);
			startProviderSetup(false);
		} else if (e.getType() == Event.WELCOME_OK) {
			// WELCOME_OK refreshes the main screen without rebuilding it, but reloads preferences.
			refreshMainScreen(false, true);
		}
	}

	/**
	 * Saves the changes made on the edit network screen.
	 */
	private boolean saveNetworkAccount() {
		// Returns false after showing an alert when the entries are invalid, and true once the
		// account is updated. The path depends on whether the provider or the username changed.
		Node node = screens.findPanel("edit_network");
		ListSetting providerSelector = (ListSetting) node.findItem("provider");
		String username = ((TextItem) node.findItem("username")).getText();
		String password = ((TextItem) node.findItem("password")).getText();
		boolean autoSignIn = ((CheckBoxItem) node.findItem("autosignin")).isChecked();
		// The account being edited is the selector's data, set by editAccount.
		Account account = (Account) providerSelector.getData();
		Network network = Network.byIndex(providerSelector.getList().getSelectedIndex());

		// A changed network replaces the account: the new one is validated, the old one removed,
		// the new one added and stored as the selector's data, so a second save compares against
		// it.
		if (network != account.getNetwork()) {
			Account tempAccount = new Account(network, username);
			tempAccount.setPassword(password);

			int ret = MessengerApp.validateSession(tempAccount);
			if (ret != 0) {
				// For example ret == 3 picks the key "%TXT_M_ACC_EXISTS%".
				String err = ret == 1 ? "INVALID_EMAIL" : ret == 3 ? "M_ACC_EXISTS" : "M_NOTALLDETAILS";
				if (ret == 1) {
					((TextItem) node.findItem("username")).setLevel(1);
				}
				alerts.show(new Message("details", strings.translate("%TXT_INVALIDENTRY%"), strings.translate("%TXT_" + err + "%"), "warning", 0, this, null));
				return false;
			}
			((TextItem) node.findItem("username")).setLevel(0);
			core.getMessenger().removeAccount(account);
			core.getMessenger().addAccount(tempAccount, core.getAccount());
			providerSelector.setData(tempAccount);
		} else {
			// The same username, ignoring case, only updates the password and auto sign-in.
			// "********" is the placeholder editAccount writes, so it and an empty field mean the
			// password was left unchanged.
			if (username.toLowerCase().equals(account.getUsername().toLowerCase())) {
				if (!password.equals("") && !password.equals("********")) {
					account.setAutoSignIn(autoSignIn);
					account.setPassword(password);
					core.getMessenger().updateAccount(account, core.getAccount(), null);
				} else {
					// With an unchanged password, an update is sent only when auto sign-in
					// changed, and the stored password is then set to "".
					if (autoSignIn != account.isAutoSignIn()) {
						account.setAutoSignIn(autoSignIn);
						account.setPassword("");
						core.getMessenger().updateAccount(account, core.getAccount(), null);
					}
				}
			} else {
				// A new username must pass the network's login check; updateAccount gets the new
				// name before the account itself is renamed.
				if (!account.getNetwork().isValidLogin(username)) {
					((TextItem) node.findItem("username")).setLevel(1);
					alerts.show(new Message("invalidentry", strings.translate("%TXT_INVALIDENTRY%"), strings.translate("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
					return false;
				}
				((TextItem) node.findItem("username")).setLevel(2);
				account.setAutoSignIn(autoSignIn);
				if (!password.equals("") && !password.equals("********")) {
					account.setPassword(password);
				} else {
					account.setPassword("");
				}
				core.getMessenger().updateAccount(account, core.getAccount(), username);
				account.setUserName(username);
			}
		}
		return true;
	}

	/**
	 * Always returns true. The password field is read only for accounts with state 3 or 0, with
	 * the same "********" placeholder rule as saveNetworkAccount.
	 */
	private boolean savePresenceAccount() {
		Node node = screens.findPanel("edit_presence");
		boolean autoSignIn = ((CheckBoxItem) node.findItem("autosignin")).isChecked();
		Account account = (Account) ((ActionItem) node.findItem("username")).getData();

		// Accounts with getState() 3 or 0 may change their password here; others only change auto
		// sign-in.
		if (account.getState() == 3 || account.getState() == 0) {
			String password = ((TextItem) node.findItem("password")).getText();
			if (!password.equals("") && !password.equals("********")) {
				account.setAutoSignIn(autoSignIn);
				account.setPassword(password);
				core.getMessenger().updateAccount(account, core.getAccount(), null);
			} else {
				if (autoSignIn != account.isAutoSignIn()) {
					account.setAutoSignIn(autoSignIn);
					account.setPassword("");
					core.getMessenger().updateAccount(account, core.getAccount(), null);
				}
			}
		} else {
			// For other states only a change of auto sign-in sends an update, and the password is
			// left as it was.
			if (autoSignIn != account.isAutoSignIn()) {
				account.setAutoSignIn(autoSignIn);
				core.getMessenger().updateAccount(account, core.getAccount(), null);
			}
		}
		return true;
	}

	private void startSignIn(com.ralnerex.messenger.Account presence) {
		// The master account's sign-in runs as the pending action once the services request in the
		// task list completes.
		Vector tasks = core.getPendingList();
		// Pending tasks are cleared and core.ensureMessenger() runs before the new sign-in task is set; the
		// connection's requestServices() entry is then queued.
		tasks.removeAllElements();
		core.ensureMessenger();
		SignInTask task = new SignInTask(this, presence);
		core.setPendingAction(task);
		tasks.addElement(core.getMessenger().requestServices());

		screens.showScreen(ScreenId.SIGNING_IN, true);
		// A SignInTimeout fires after 90000 ms (90 seconds); the timer is stored with
		// core.setTimer.
		Timer signInTimeoutTimer = new Timer();
		signInTimeoutTimer.schedule(new SignInTimeout(this), 90000L);
		core.setTimer(signInTimeoutTimer);
	}

	private void signIn(Account account) {
		// The account's status is set from the master account's state, and the account is marked
		// state 1 at once; elsewhere state 2 counts as signed in.
		core.getMessenger().setStatus(account, core.getAccount().getState());
		account.setState(1);
		screens.refreshCommands();
	}

	private void markQuickTexts(boolean markQT) {
		// Each quick text editor row shows or hides its icon; other rows are skipped.
		Form qt = screens.findContactsPanel("quicktexts");
		Vector nodes = qt.getItems();
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.elementAt(i) instanceof AccountEditScreen) {
				AccountEditScreen qte = (AccountEditScreen) nodes.elementAt(i);
				qte.setIconVisible(markQT);
			}
		}
	}

	private void showSendSms(Event e) {
		// The phone number is cleared on every opening, in both modes.
		FileExplorer sendSMSForm = (FileExplorer) screens.findContactsPanel("send_sms");

		ActionItem title = sendSMSForm.getTitle();

		TextItem destination = (TextItem) sendSMSForm.findItem("phonenumber");
		destination.setText("");
		TextItem text = (TextItem) sendSMSForm.findItem("textmessage");
		ActionItem warn = (ActionItem) sendSMSForm.findItem("sms_warning");
		warn.setForeground(0x666666);
		Node inviteText = sendSMSForm.findItem("invite_friend_instructions");
		// Invite mode (Event.SMS_A_FRIEND) adds the instruction row once at index 1 and locks the text; plain
		// SMS mode removes it and allows editing.
		if (e.getType() == Event.SMS_A_FRIEND) {
			if (inviteText == null) {
				ActionItem instruction = new ActionItem("invite_friend_instructions", strings.translate("%TXT_SMSINSTRUCTION%"), core.getDisplayManager());
				instruction.setFocusable(true);
				sendSMSForm.insert(instruction, 1);
			}

			destination.setLabel(strings.translate("%TXT_SMSNONUMBER%"));
			title.setText(strings.translate("%TXT_SMSAFRIEND%"));
			text.setLabel(strings.translate("%TXT_SMS_CONTENT%"));
			// In invite mode the message text is the translated invite text with a closing quote
			// character appended, and it cannot be edited.
			text.setText(strings.translate("%TXT_SMSTEXT%") + "\"");
			text.setEditable(false);
		} else {
			if (inviteText != null) {
				sendSMSForm.remove(inviteText);
			}

			destination.setLabel(strings.translate("%TXT_PHONE_NUMBER%"));
			title.setText(strings.translate("%TXT_SEND_TEXT_MESSAGE%"));

			text.setLabel(strings.translate("%TXT_MESSAGE%"));
			text.setText(strings.translate("%TXT_SEND_SMS_TXTMESSAGE%"));
			text.setEditable(true);
		}
		screens.openContactsPanel("contactstree", "send_sms", true);
	}

	private void editAccount(Event e) {
		// The master account opens its own edit panel with its username in one line; every other
		// value is a network account.
		if (e.getValue() instanceof com.ralnerex.messenger.Account) {
			com.ralnerex.messenger.Account presence = (com.ralnerex.messenger.Account) e.getValue();

			Node f = screens.findPanel("edit_ralnerex");
			ActionItem username = (ActionItem) f.findItem("username");
			username.setText("`istatus_normal_ralnerex` " + presence.getUsername());
			username.setMaxLines(1);
			screens.openSettingsPanel("settings_accounts", "edit_ralnerex");
		} else {
			Account account = null;

			if (e.getValue() instanceof Account) {
				account = (Account) e.getValue();
			}

			// Without an account in the event, the account list's current session is used; with
			// neither, nothing opens.
			if (account == null) {
				account = screens.getAccountList().getCurrentSession();
			}

			if (account == null) {
				return;
			}

			// With one account or fewer, an account with isOnline() cannot be edited.
			boolean showExecuteNWMsg = MessengerApp.getInstance().getOnlineSessions(true).size() > 1;

			if (!showExecuteNWMsg && account.isOnline()) { 
				return;
			}
			
			// Network UNKNOWN only shows a "not supported" screen.
			if (account.getNetwork() == Network.UNKNOWN) {
				Node nw = screens.findPanel("nw_not_sup");
				((ActionItem) nw.findItem("username")).setText(account.getUsername());
				((ActionItem) nw.findItem("username")).setData(new IconRef(account.getNetwork().getIconName() + "_grey", 1));
				ScrollItem nwMsg = (ScrollItem) nw.findItem("scroll");
				String msg = strings.translate("%TXT_NW_NOT_SUP%");
				int idx = msg.indexOf("{0}");
				if (idx == -1) {
					idx = msg.indexOf("(0)");
				}
				if (idx != -1) {
					// The first "{0}" or "(0)" in the text is replaced by the service name; with
					// "Network {0} is not supported" and service "Xyz" the result is "Network Xyz
					// is not supported". Three characters are cut after idx.
					msg = msg.substring(0, idx) + account.getServiceName() + msg.substring(idx + 3);
				}
				nwMsg.setText("\n\n`cfa5800`" + msg + "\n\n`c282828`" + strings.translate("%TXT_NW_SUP%") + " " + Network.getSupportedNames());
				screens.openSettingsPanel("settings_accounts", "nw_not_sup");
				return;
			}

			// Signed-in accounts (getState() other than 3 or 0), accounts with isSignedIn() and Facebook accounts
			// use the presence editor; others use the full network editor.
			if (account.getState() != 3 && account.getState() != 0 || account.isSignedIn() || account.getNetwork().equals(Network.FACEBOOK)) {
				Node editPresence = screens.findPanel("edit_presence");
				ActionItem currentAccountDisplayName = (ActionItem) editPresence.findItem("username");
				currentAccountDisplayName.setText(Network.formatLabel(account));
				currentAccountDisplayName.setMaxLines(1);

				TextItem password = (TextItem) editPresence.findItem("password");
				// The password field shows the "********" placeholder, which the save methods
				// treat as unchanged.
				password.setText("********");

				CheckBoxItem autoSignIn = (CheckBoxItem) editPresence.findItem("autosignin");
				autoSignIn.setChecked(account.isAutoSignIn());

				((ActionItem) editPresence.findItem("signbutton_pres")).setData(account);
				((ActionItem) editPresence.findItem("deletebutton_pres")).setData(account);

				password = (TextItem) editPresence.findItem("password");	
				if (account.getState() != 3 && account.getState() != 0) {
					password.setVisible(false);
					((ActionItem) editPresence.findItem("signbutton_pres")).setText(strings.translate("%TXT_SIGNOUT%"));
				} else {
					// Facebook accounts never show a password field.
					password.setVisible(!(account.getNetwork().equals(Network.FACEBOOK)));
					((ActionItem) editPresence.findItem("signbutton_pres")).setText(strings.translate("%TXT_SIGNIN%"));
				}

				// The account is stored on the username item, where savePresenceAccount reads it
				// back.
				ActionItem disabledAccountDisplayName = (ActionItem) editPresence.findItem("username");
				disabledAccountDisplayName.setData(account);

				screens.openSettingsPanel("settings_accounts", "edit_presence");
				screens.focusFirst();
				return;

			} else {
				Node builder = screens.findPanel("edit_network");
				ListSetting providerSelector = (ListSetting) builder.findItem("provider");
				providerSelector.setData(account);
				// The provider list is rebuilt in Network.elements() order, and the account's own
				// network is selected by its label.
				providerSelector.getList().removeAll();

				((ActionItem) builder.findItem("signbutton_net")).setData(account);
				((ActionItem) builder.findItem("signbutton_net")).setText(strings.translate("%TXT_SIGNIN%"));

				Enumeration networks = Network.elements();
				while (networks.hasMoreElements()) {
					Network nw = (Network) networks.nextElement();
					String label = "`i" + nw.getIconName() + "` " + strings.translate("%TXT_" + nw.getIconName().toUpperCase() + "%");
					providerSelector.getList().appendItem(label);
					if (nw == account.getNetwork()) {
						providerSelector.selectValue(label);
					}
				}
				// The identity label uses the same key scheme as fillAccountFields, but without
				// the e-mail fallback.
				String IDNAME = "%TXT_IDNAME_" + account.getNetwork().toString().toUpperCase() + "%";
				String identity = strings.translate(IDNAME);
				if (identity.equals(IDNAME)) {
					identity = strings.translate("%TXT_IDNAME_DEFAULT%");
				}

				TextItem id = (TextItem) builder.findItem("username");
				id.setLabel(identity);
				id.setText(account.getUsername());
				id.setLevel(0);

				TextItem password = ((TextItem) builder.findItem("password"));
				password.setText("********");

				CheckBoxItem autoSignIn = ((CheckBoxItem) builder.findItem("autosignin"));
				autoSignIn.setChecked(account.isAutoSignIn());

				screens.openSettingsPanel("settings_accounts", "edit_network");
			}
		}
	}

	private void showCamera(Event e) {
		// Only a Buddy in the event data counts; any other data opens the own-picture camera.
		if (e.getData() != null && e.getData() instanceof Buddy) {
			Buddy buddy = (Buddy) e.getData();
			// A buddy in the payload uses the sender screen FILE_SEND, which uploads to that buddy;
			// without one, SNAP_SCREEN sets the user's picture.
			screens.showScreen(ScreenId.FILE_SEND, true);
			((FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode()).start();
			((FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode()).setTarget(buddy);
		} else {
			screens.showScreen(ScreenId.SNAP_SCREEN, true);
			((FileSender) screens.getScreenState(ScreenId.SNAP_SCREEN).getNode()).start();
		}
	}

	/**
	 * Refreshes a buddy's status on an open profile and in its conversation. The profile is
	 * refreshed with a null event, so no picture request is sent.
	 */
	protected final void updateBuddyStatus(Buddy buddy, PresenceState lastStatus, Account account) {
		if (screens.isContactsPanelShown("profile")) {
			if (buddy.equals(screens.findContactsPanel("profile").getData())) {
				showProfile(buddy, null);
			}
		}

		// Update status in Conversation object
		Conversation c = screens.findConversation(account, buddy.getName());

		if (c != null) {
			// A line is added only on a change to or from status OFFLINE, meaning signed off or back in.
			if (lastStatus == PresenceState.OFFLINE ||
				buddy.getPresence() == PresenceState.OFFLINE) {
				String buddyName = buddy.getDisplayName();
				// Names longer than 10 characters are cut: "Alexandrina" (11) becomes
				// "Alexandrin...".
				if (buddyName.length() > 10) {
					buddyName = buddyName.substring(0, 10) + "...";
				}

				if (buddy.getPresence() == PresenceState.OFFLINE) {
					screens.addMessage(c, buddyName + " " + strings.translate("%TXT_SIGNED_OFF%"), null);
				} else {
					screens.addMessage(c, buddyName + " " + strings.translate("%TXT_SIGNED_IN%"), null);
				}
			}
			
			if (c.getData() instanceof ChatSession) {
				ChatSession group = ((ChatSession) c.getData());
				// The group title follows the buddy's display name on every status change, not
				// only on sign-in or sign-off.
				group.setTitle(buddy.getDisplayName());
			}
		}
	}

	private void saveNickname(Form contactsDetails) {
		String nickname = ((TextItem) contactsDetails.findItem("nick")).getText();

		// The nickname is sent only when the field's isEnabled() is true, and only to signed-in accounts
		// (getState() 2) whose network has supportsNickname().
		if (((TextItem) contactsDetails.findItem("nick")).isEnabled()) {
			// The master account's display name is also set, before the per-account updates.
			core.getAccount().setDisplayName(nickname);

			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.elementAt(i);

				if (account.getState() == 2 && account.getNetwork().supportsNickname()) {
					core.getMessenger().setNickname(account, nickname);
				}
			}
		}
	}

	private void showProfile(Buddy buddy, Event e) {
		Form contactDetails = screens.findContactsPanel("profile");
		ActionItem login = (ActionItem) contactDetails.findItem("displayname");
		ActionItem passport = (ActionItem) contactDetails.findItem("passport");
		ActionItem pmsg = (ActionItem) contactDetails.findItem("profilestatus");
		ActionItem medium = (ActionItem) contactDetails.findItem("pmsg_title");
		ActionItem pmsg_text = (ActionItem) contactDetails.findItem("pmsg");
		AvatarItem picture = (AvatarItem) contactDetails.findItem("picture");

		// The form's data is set to the buddy, so updateBuddyStatus can tell whether the open
		// profile shows it.
		contactDetails.setData(buddy);

		picture.setBuddy(buddy);
		// An existing picture URL is used at once.
		String url = buddy.getPictureUrl();
		if (url != null) {
			picture.setUrl(url);
		} else {
			// A missing picture URL is requested from the server only when the profile is opened
			// by Event.VIEW_PROFILE, not on status refresh.
			if (e != null && e.getType() == Event.VIEW_PROFILE) {
				core.getMessenger().requestPicture(buddy);
			}
		}

		picture.setCtc(false);

		picture.setLayoutMode(1);
		picture.setAppearance(2);
		// The presence label is always shown; the personal message below only under the rule that
		// follows.
		pmsg.setText(buddy.getPresenceLabel());

		login.setTextAndStyle(buddy.getDisplayName(), buddy.getAccount().getNetwork());
		login.setForeground(0x999999);
		passport.setText(buddy.getName());
		passport.setForeground(0x999999);

		String text = buddy.getStatusMessage();
		// The personal message shows only when the buddy's status is not OFFLINE or INVISIBLE and the text is
		// not empty.
		if(buddy.getPresence() != PresenceState.OFFLINE && buddy.getPresence() != PresenceState.INVISIBLE && text != null && text.length() > 0) {
			medium.setVisible(true);
			pmsg_text.setVisible(true);
			pmsg_text.setTextAndStyle(text, buddy.getAccount().getNetwork());
			pmsg_text.setForeground(0x999999);
		} else {
			medium.setVisible(false);
			pmsg_text.setVisible(false);
			pmsg_text.setText("");
		}
	}

	private void inviteBuddies() {
		Form inviteForm = screens.findContactsPanel("invite_buddy");
		Account account;
		Conversation activeConversation = null;
		String identifier;
		boolean allowMultiInvite;
		Node node;

		// Without a named group, the first ticked buddy picks the account and network; that buddy
		// exists, as Invite is offered only while a box is ticked.
		if (!(lastBuddy.getData() instanceof ChatSession) || ((ChatSession) lastBuddy.getData()).getRoomId() == null) {
			Buddy buddy = null;
			Enumeration nodes = inviteForm.getItems().elements();

			while (nodes.hasMoreElements()) {
				node = (Node) nodes.nextElement();
				if (node instanceof CheckBoxItem && ((CheckBoxItem) node).isChecked()) {
					buddy = (Buddy) ((CheckBoxItem) node).getData();
					break;
				}
			}
			account = buddy.getAccount();
			Network network = account.getNetwork();
			allowMultiInvite = network.invitesMany();
			// The room identifier for a new conference comes from the network via
			// newRoomId(buddy).
			identifier = network.newRoomId(buddy);

			// Networks with needsNewRoom() need a new conference conversation before invitations go out.
			if (network.needsNewRoom()) {
				activeConversation = screens.openConversation(identifier, account, buddy.getDisplayName());
				screens.getRootContainer().openPage(activeConversation);
			}
		} else {
			// With a named group the invitations go to that room and account, and the progress
			// lines appear in the remembered chat.
			activeConversation = lastBuddy;

			ChatSession group = (ChatSession) activeConversation.getData();
			identifier = group.getRoomId();
			account = group.getAccount();
			allowMultiInvite = account.getNetwork().invitesMany();
		}

		String members = "";
		Enumeration nodes = inviteForm.getItems().elements();
		while (nodes.hasMoreElements()) {
			node = (Node) nodes.nextElement();

			if (node instanceof CheckBoxItem && ((CheckBoxItem) node).isChecked()) {
				Buddy buddy = (Buddy) ((CheckBoxItem) node).getData();
				if (activeConversation != null) {
					screens.addMessage(activeConversation, "`c808080`" + strings.translate("%TXT_INVITINGCHAT%") + " " + buddy.getDisplayName() + "...", null);
				}

				// Networks that invite many at once get a single comma-separated list: buddies a,
				// b and c give "a,b,c", the trailing comma being cut below. Others get one invite
				// call per buddy.
				if (allowMultiInvite) {
					members = members + buddy.getName() + ",";
				} else {
					core.getMessenger().invite(account, identifier, buddy.getName(), strings.translate("%TXT_JOIN_CONFERENCE%"));
				}
			}
		}

		if (allowMultiInvite && members.length() > 0) {
			members = members.substring(0, members.length() - 1);
			core.getMessenger().invite(account, identifier, members, strings.translate("%TXT_JOIN_CONFERENCE%"));
		}
	}

	private void showInviteBuddy() {
		// The current page is remembered as lastBuddy, which INVITE and INVITE_BACK read.
		lastBuddy = screens.getRootContainer().getCurrentItem();
		Account account = null;
		ChatSession group = null;
		Buddy buddy = null;

		// The account comes from the open chat, or else from a buddy selected in the contacts
		// tree.
		if (screens.getRootContainer().getCurrentItem().getData() instanceof ChatSession) {
			group = (ChatSession) screens.getRootContainer().getCurrentItem().getData();
			account = group.getAccount();
		} else if (screens.isContactsPanelShown("contactstree_main") && screens.getContactsPanel().getSelectedEntry() instanceof Buddy) {
			buddy = (Buddy) screens.getContactsPanel().getSelectedEntry();
			account = buddy.getAccount();
		}

		Form inviteForm = screens.findContactsPanel("invite_buddy");
		inviteForm.removeAll();

		LifestreamStore sorted = new LifestreamStore(new BuddyComparator());
		Enumeration candidates = core.getCommandQueue().getAllItems().elements();

		while (candidates.hasMoreElements()) {
			Buddy candidate = (Buddy) candidates.nextElement();

			// Candidates are online buddies of the same account, leaving out those already in a
			// named room.
			if (candidate.getAccount() == account && candidate.getPresence() != PresenceState.OFFLINE
					&& (group == null || group.getRoomId() == null || !group.getParticipants().contains(candidate.getName()))) {
				// The store sorts its items with BuddyComparator, so the check boxes appear in
				// that order.
				sorted.add(candidate);
			}
		}

		Enumeration sortedBuddies = sorted.elements();
		while (sortedBuddies.hasMoreElements()) {
			Buddy current = (Buddy) sortedBuddies.nextElement();

			boolean selected = false;
			// In a one-to-one chat the partner is ticked beforehand, as is the buddy selected in
			// the contacts tree.
			if (group != null && group.getRoomId() == null && group.getName().equals(current.getName())) {
				selected = true;
			}

			CheckBoxItem cbi = new CheckBoxItem("", current.getDisplayName(), this);
			cbi.setData(current);
			cbi.setParent(inviteForm);
			// Boxes are appended straight to the item vector with their parent set, and the form
			// is laid out once at the end.
			inviteForm.getItems().addElement(cbi); 
			if (current == buddy || selected) {
				cbi.setChecked(true);
			}
		}

		if (inviteForm.getItems().size() == 0) {
			// With no candidates a single non-interactive row saying so is shown instead.
			ActionItem withoutBuddy = new ActionItem("", strings.translate("%TXT_NOBUDDIES%"), null);
			withoutBuddy.setLayoutMode(1);
			withoutBuddy.setAppearance(8);
			inviteForm.add(withoutBuddy);
		}

		inviteForm.relayout();
		screens.openContactsPanel("contactstree", "invite_buddy", true);
	}

	private void sendSms() {
		Form sendSMSForm = screens.findContactsPanel("send_sms");

		TextItem phoneNumberField = (TextItem) sendSMSForm.findItem("phonenumber");
		TextItem messageField = (TextItem) sendSMSForm.findItem("textmessage");

		String reciepient = phoneNumberField.getText();
		String message = messageField.getText();

		// Both fields must be non-empty after trimming; otherwise a warning is shown and the form
		// stays open.
		if (reciepient != null && !reciepient.trim().equals("") && message != null && !message.trim().equals("")) {
			Integer result = null;

			// Invite mode is known by the instruction row being there; its Event.SMS_A_FRIEND code comes back
			// with the result to pick the matching text.
			if (sendSMSForm.findItem("invite_friend_instructions") != null) {
				result = new Integer(Event.SMS_A_FRIEND);
			}

			// Number and text are sent trimmed; the result event later comes back as SMS_SENT or
			// SMS_FAILED.
			AppServices.sendSms(reciepient.trim(), message.trim(), screens, core.getDisplayManager(), result);
			screens.openContactsPanel("contactstree", "contactstree_main", false);
		} else {
			alerts.show(new Message("smsfailed", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
		}
	}

	private void showAddBuddy(Event e) {
		alerts.clear(false);
		Account account = null;
		String username = null;

		// An event carrying a ChatSession prefills the username and preselects its account.
		if (e.getData() instanceof ChatSession) {
			account = ((ChatSession) e.getData()).getAccount();
			username = ((ChatSession) e.getData()).getName();
		}
		ListSetting as = (ListSetting) screens.findContactsPanel("add_buddy").findItem("buddysession");
		TextItem tb = (TextItem) screens.findContactsPanel("add_buddy").findItem("username");
		as.getList().clearAll();
		Enumeration allAccounts;
		Account acct;
		int count = 0;
		int selected = 0;
		for (allAccounts = accounts.elements(); allAccounts.hasMoreElements();) {
			acct = (Account) allAccounts.nextElement();
			// Only signed-in accounts (getState() 2) whose network has canAddBuddies() can add buddies; selected is
			// the index among those listed, not in the full account list.
			if (acct.getState() == 2 && acct.getNetwork().canAddBuddies()) {
				as.getList().appendItemWithData(Network.formatLabel(acct), acct);
				if (account == acct) {
					selected = count;
				}
				count++;
			}
		}
		as.setSelectedIndex(selected);
		as.refresh();
		if (username != null) {
			tb.setText(username);
		}
		screens.openContactsPanel("contactstree", "add_buddy", true);
	}

	private void saveStatus(Form sf) {
		// The selected index is turned into a PresenceState by byMenuIndex.
		int status = ((ListSetting) sf.findItem("status")).getList().getSelectedIndex();
		String message = ((TextItem) sf.findItem("custom")).getText();

		com.ralnerex.messenger.Account presence = core.getAccount();
		PresenceState statusObj = PresenceState.byMenuIndex(status, null);

		if (message != null) {
			message = message.trim();
		}

		// Status is published when the state changed, or when the message differs and the message
		// field is enabled.
		if (presence.getState() != statusObj ||
			(!presence.getPmText(false).equals(message) && ((TextItem) sf.findItem("custom")).isEnabled())) {
			presence.setState(statusObj);
	
			// The translated "click here" hint counts as no message, so it is never published as a
			// status text.
			if (message != null && !message.equals(strings.translate("%TXT_CLICKHERE_PM%"))) {
				presence.setPmText(message, true);
			} else {
				message = "";
				presence.setPmText(null, true);
			}
			core.getMessenger().publishStatus(presence);
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.elementAt(i);
				// Each account's network builds its own status text; a null result leaves that
				// account's status unchanged.
				String string = account.getNetwork().statusText(statusObj, account.getState(), message);

				if (string != null) {
					core.getMessenger().setStatus(account, statusObj, string);
				}
			}
		}
	}

	/**
	 * Validates e-mail and matching passwords, marks each field level 1 or 2, shows one alert with
	 * all errors joined by newlines and returns false on any error.
	 */
	private boolean saveRalnerexAccount() {
		Node node = screens.findPanel("edit_ralnerex");
		String password1 = ((TextItem) node.findItem("password")).getText();
		String password2 = ((TextItem) node.findItem("password2")).getText();
		String email = ((TextItem) node.findItem("email")).getText();
		boolean eNews = ((CheckBoxItem) node.findItem("newsletter")).isChecked();
		String error = null;

		if (email != null && !Validator.isEmail(email)) {
			((TextItem) node.findItem("email")).setLevel(1);
			error = strings.translate("%TXT_INVALID_EMAIL%");
		} else {
			((TextItem) node.findItem("email")).setLevel(2);
		}

		if (password1 != null && password2 != null && password1.equals(password2)) {
			((TextItem) node.findItem("password")).setLevel(2);
			((TextItem) node.findItem("password2")).setLevel(2);
		} else {
			((TextItem) node.findItem("password")).setLevel(1);
			((TextItem) node.findItem("password2")).setLevel(1);
			String passwordError = strings.translate("%TXT_INVALID_PASSWORDS%");
			error = error == null ? passwordError : error + "\n" + passwordError;
		}

		if (error != null) {
			alerts.show(new Message("invalidentry", strings.translate("%TXT_T_NOTSAVEACCOUNT%"), error, "warning", 0, this, null));
			return false;
		} else {
			com.ralnerex.messenger.Account presence = core.getAccount();
			// The setters' boolean results decide whether updateMaster runs; they are passed as
			// e-mail, password, newsletter.
			boolean a = presence.setEmail(email);
			boolean b = presence.setNewsletter(eNews);
			boolean c = presence.setPassword(password1);

			if (a || b || c) {
				core.getMessenger().updateMaster(presence, a, c, b);
			}
		}
		return true;
	}

	final AlertQueue getAlerts() {
		return alerts;
	}

	/**
	 * Synchronized on the controller, like returnToLogin, so the two do not interleave.
	 */
	private synchronized void signInFailed() {
		returnToLogin(false);
	}

	protected final synchronized void returnToLogin(boolean displayAlert) {
		// The messenger is disconnected before the screen changes; the alert is optional.
		core.disconnectMessenger();
		screens.showScreen(screens.getPreviousScreen(), true);
		if (displayAlert) {
			alerts.show(new Message("ea_login_error", strings.translate("%TXT_ALERT%"), strings.translate("%TXT_M_EA_LOGIN_FAILED%"), "warning", 0, this, null));
		}
	}

	private void resendPendingRequests() {
		core.ensureMessenger();
		// Every Hashtable in the pending list is sent again; startSignIn and startProviderSetup
		// fill that list with requestServices() entries.
		Vector tasks = core.getPendingList();
		Enumeration e = tasks.elements();
		while (e.hasMoreElements()) {
			Hashtable info = (Hashtable) e.nextElement();
			core.getMessenger().send(info);
		}
		// With a master account the credential screen follows; otherwise Validator.showSignIn() is
		// called.
		if (core.getAccount() != null) {
			screens.showScreen(ScreenId.CREDENTIALS, true);
		} else {
			Validator.showSignIn();
		}
	}
	
	/**
	 * Handles the button pressed on the currently shown alert.
	 */
	private void handleAlertResult(Event e) {
		// The id of the alert currently shown selects the branch; ids without a branch just close
		// the alert.
		String message = alerts.getCurrentId();
		FileSender fileSender = null;
		if (message.equals("imageok")) {
			alerts.clear(false);
			fileSender = (FileSender) screens.getScreenState(ScreenId.SNAP_SCREEN).getNode();

			// For "imageok", Event.ALERT_YES uploads the captured picture as the profile picture; any
			// other button retakes it.
			if (e.getType() != Event.ALERT_YES) {
				screens.showScreen(ScreenId.SNAP_SCREEN, true);
				fileSender.start();
			} else {
				AvatarItem picture = (AvatarItem) screens.findPanel("settings_ea_main").findItem("picture");
				picture.setUrl((String) null);
				picture.failLoad();
				// The captured bytes become the display picture, and the sender is reset after the
				// upload request.
				byte[] imageData = fileSender.getData();
				core.getMessenger().setDisplayPicture(new ImageData(imageData));
				fileSender.reset();
			}
		} else if (message.equals("fileimageok")) {
			// The payload must be read before alerts.clear(false) closes the alert.
			Object o = alerts.getCurrentData();
			alerts.clear(false);
			
			if (e.getType() == Event.ALERT_YES) {
				ImageData data = (ImageData) ((Object[]) o)[0];
				Image screenIcon = (Image) ((Object[]) o)[1];

				// Group targets upload to the group's getContact() buddy; other targets upload the picture
				// as the profile picture in a background thread.
				if (pictureTarget instanceof GroupConversation) {
					GroupConversation gc = (GroupConversation) pictureTarget;
					ChatSession group = (ChatSession) gc.getData();
					uploadImage(group.getContact(), data, screenIcon);
				} else {
					AvatarItem picture = (AvatarItem) screens.findPanel("settings_ea_main").findItem("picture");
					picture.setUrl((String) null);
					picture.failLoad();
					Thread upload = new UploadTask(this, data);
					upload.start();
				}
			}

			pictureTarget = null;
		} else if (message.equals("tp_ok")) {
			alerts.clear(false);
			fileSender = (FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode();

			// For "tp_ok": ALERT_OK sends, ALERT_RETAKE retakes, ALERT_CANCEL discards.
			if (e.getType() == Event.ALERT_OK) {
				// Retakes restart the FILE_SEND capture; a send uses the sender's buddy target.
				uploadCapturedImage(fileSender);
			} else if (e.getType() == Event.ALERT_RETAKE) {
				screens.showScreen(ScreenId.FILE_SEND, true);
				fileSender.start();
			} else if (e.getType() == Event.ALERT_CANCEL) {
				fileSender.reset();
			}
		} else if (message.equals("sendingerror")) {
			alerts.clear(false);
			fileSender = (FileSender) screens.getScreenState(ScreenId.FILE_SEND).getNode();

			// A failed send is retried only with ALERT_RETAKE; any other button discards the picture.
			if (e.getType() != Event.ALERT_RETAKE) {
				fileSender.reset();
			} else {
				uploadCapturedImage(fileSender);
			}
		} else if (message.equals("img_upload")) {
			alerts.clear(false);
			if (e.getType() == Event.ALERT_CANCEL) {
				// Cancelling the upload alert also cancels the upload in the messenger; other
				// buttons only close it.
				core.getMessenger().cancelUpload();
			}
		} else if (message.equals("remove_account")) {
			if (e.getType() == Event.ALERT_YES) {
				Account account = (Account) alerts.getCurrentData();
				// The account is removed from the account manager, from core and from the
				// messenger, in that order.
				accountManager.removeSession(account, false);
				core.removeSession(account);
				core.getMessenger().removeAccount(account);
			}
			alerts.clear(false);
		} else if (message.equals("updatemessage")) {
			alerts.clear(false);
			if (e.getType() == Event.ALERT_OK) {
				try {
					AppMIDlet.getInstance().platformRequest(core.getMessenger().getUpdateUrl());
				} catch (Exception es) {
				}
			}
		} else if (message.equals("delete")) {
			if (e.getType() == Event.ALERT_YES) {
				Buddy buddy = (Buddy) alerts.getCurrentData();
				if (buddy != null) {
					// After deleteBuddy the buddy is passed to core.pushScreen.
					core.getMessenger().deleteBuddy(buddy);
					core.pushScreen(buddy);
				}
			}
			alerts.clear(false);
		} else if (message.equals("new")) {
			Buddy buddy = (Buddy) alerts.getCurrentData();
			// An authorization request: ALERT_YES grants it, any other button refuses it.
			core.getMessenger().authorize(buddy.getAccount(), buddy.getName(), e.getType() == Event.ALERT_YES);
			alerts.clear(false);
		} else if (message.equals("exit")) {
			// Exit proceeds on ALERT_YES, or on ALERT_VISIT_AD, which also opens the attached ad.
			if (e.getType() == Event.ALERT_YES || e.getType() == Event.ALERT_VISIT_AD) {
				if (e.getType() == Event.ALERT_VISIT_AD) {
					Object o = alerts.getCurrentData();
					if (o != null && o instanceof AdSource) {
						AdManager.visit((AdSource) o);
					}
				}
				screens.signOut();
			}

			alerts.clear(false);
		} else if (message.equals("surveyexit")) {
			// In the survey exit the app closes whichever button is pressed; ALERT_YES also opens the
			// survey address.
			screens.signOut();
			if (e.getType() == Event.ALERT_YES) {
				try {
					AppMIDlet.getInstance().platformRequest(core.getUserId());					
				} catch (Exception es) {
				}
			}
			alerts.clear(false);
		} else if (message.equals("terminate")) {
			if (e.getType() == Event.ALERT_YES) {
				core.markReady();
			}
			alerts.clear(false);
		} else if (message.equals("connTestFailed")) {
			alerts.clear(false);
			// Goes through handleEvent, so the SHOW_ERROR menu branch runs.
			handleEvent(new Event(screens, Event.SHOW_ERROR, null));
		} else if (message.equals("reconnecting")) {
			alerts.clear(true);
			// "reconnecting" reports a lost connection to the account manager whatever button is
			// pressed.
			accountManager.onConnectionLost();
		} else if (message.equals("connectionlost")) {
			// The reconnecting state is cleared before the choice is made.
			core.clearReconnecting(false);
			alerts.clear(true);

			// Choosing ALERT_OK after a lost connection retries and keeps the session; any other button
			// signs out.
			if (e.getType() == Event.ALERT_OK) {
				screens.setOffline(true);
				return;
			} else {
				core.getMessenger().setActive(false);
				accountManager.onLogout();
			}
		} else if (message.equals("signout")) {
			if (e.getType() == Event.ALERT_YES) {
				// The account to sign out is the alert's payload and follows the same steps as
				// SIGN_OUT_ACCOUNT.
				Account acc = (Account) alerts.getCurrentData();
				if (acc.getNetwork().supportsStatusSync()) {
					core.sendPresenceTo(acc);
				}
				core.getMessenger().signOut(acc);
				accountManager.removeSession(acc, true);
			}
			alerts.clear(false);
		} else if (message.equals("confirmlanguage")) {
			alerts.clear(false);
			if (e.getType() == Event.ALERT_OK) {
				ListSetting ls = (ListSetting) screens.getScreenState(ScreenId.LANGUAGE).getNode().findItem("language");
				// The URL is picked by the same index as the selected language, and the language
				// loads on its own thread while the WELCOME screen shows.
				String url = (String) core.getProfile().getLanguageUrls().elementAt(ls.getList().getSelectedIndex());
				UserProfile loader = core.getProfile();
				screens.showScreen(ScreenId.WELCOME, true);
				Thread thread = new LanguageTask(this, loader, url);
				thread.start();
			}
		} else if (message.equals("invitation")) {
			// The payload is a Hashtable with keys "session", "room" and "user"; it is read before
			// the alert closes.
			Hashtable info = (Hashtable) alerts.getCurrentData();
			alerts.clear(false);
			
			Account account = (Account) info.get("session");
			String identifier = (String) info.get("room");
			String from = (String) info.get("user");
			final Buddy buddy = core.getCommandQueue().findEntry(from, account);
			// Anything but ALERT_YES declines the invitation.
			if (e.getType() != Event.ALERT_YES) {
				core.getMessenger().decline(account, identifier);
			} else {
				// On joining, an existing conversation for the room is reused, or one is opened
				// named after the inviting buddy or "conference".
				core.getMessenger().join(account, identifier);
				
				Conversation conv = null;
				if (identifier != null) {
					conv = screens.findConversation(account, identifier);

					if (conv == null) {
						String name = buddy == null ? "conference" : buddy.getDisplayName();
						conv = screens.openConversation(identifier, account, name);
					}

					ChatSession group = (ChatSession) conv.getData();
					// The inviter is added as a member, and a joined line with its display name or
					// raw id is added to the chat.
					group.addMember(from, identifier);
					String text = (buddy == null ? from : buddy.getDisplayName()) +
									" " + strings.translate("%TXT_JOINEDROOM%");

					if (text != null) {
						screens.addMessage(group.getConversation(), "`c808080`" + text, null);
					}

					screens.getRootContainer().openPage(conv);
				}
			 }
		} else if (message.equals("fbConnectRequired")) {
			// For FACEBOOK_CHAT or UNKNOWN the add-account form opens with FACEBOOK selected.
			Account account = (Account) alerts.getCurrentData();
			alerts.clear(false);

			if (e.getType() == Event.ALERT_YES) {
				// ALERT_YES selects the account and opens the add-account form through NEW_ACCOUNT
				// with the network passed as the event value.
				screens.getAccountList().setSelectedSession(account);
				Network n = account.getNetwork();
				if (Network.FACEBOOK_CHAT.equals(n) || Network.UNKNOWN.equals(n)) {
					n = Network.FACEBOOK;
				}
				core.getDisplayManager().handleCommand(new Event(core.getNavigator(), Event.NEW_ACCOUNT, n));
			}
		} else {
			alerts.clear(false);
		}
	}
	
	private void uploadCapturedImage(FileSender fileSender) {
		// The target buddy was set by showCamera, and the preview is passed along for the progress
		// alert.
		Buddy buddy = (Buddy) fileSender.getTarget();
		ImageData data = new ImageData(fileSender.getData());

		uploadImage(buddy, data, fileSender.getPreview());
	}
	
	private void uploadImage(Buddy buddy, ImageData data, Image screenIcon) {
		Image icon = screenIcon;
		if (screenIcon == null) {
			//workaround for creating empty Image (null)
			icon = Image.createImage(1, 1);
		}

		// The alert payload Object[]{icon, account} is read back by the progress item's type 1
		// event when the upload completes.
		Message statusMsg = new Message("img_upload", strings.translate("%TXT_T_IM_UPLOADING%"), strings.translate("%TXT_M_IM_UPLOADING%"), "camera", 4, core.getDisplayManager(), new Object[] {icon, buddy.getAccount()});
		ProgressItem uploadProgress = new ProgressItem("img_upload_pb", this);
		uploadProgress.setText(strings.getLabel(0));
		statusMsg.addItem(uploadProgress);
		statusMsg.setCommandListener(statusMsg.getCommandListener());
		screens.getAlertQueue().show(statusMsg);
		Account account = buddy.getAccount();
		// The account's getScreenName() name is used when present, otherwise its getUsername() id.
		String senderName = account.getScreenName() == null ? account.getUsername() : account.getScreenName();
		// The buddy is told of the incoming picture before the upload thread starts.
		core.getMessenger().notifyBuddy(buddy, senderName + " " + strings.translate("%TXT_IS_SENDING%"));

		// The upload runs on its own thread and reports through the progress item.
		new FileUploadTask(this, buddy, data, uploadProgress).start();
	}
	
	private void choosePictureSource(Event e) {
		alerts.clear(true);
		// The current page is remembered, so the picture later goes to that chat or to the
		// profile.
		pictureTarget = screens.getRootContainer().getCurrentItem();

		boolean filter = FileBrowser.isSupported();
		boolean camera = CameraSupport.isAvailable();
		// With both sources an alert of type 9 lets the user choose, carrying the event's data;
		// with one source it is used directly; with neither nothing opens.
		if (filter && camera) {
			Message uploadSource = new Message("selectpicsrc", strings.translate("%TXT_T_SEL_PIC_SRC%"), strings.translate("%TXT_SEL_PIC_SRC%"), "info", 9, core.getDisplayManager(), e.getData());
			uploadSource.setCommandListener(uploadSource.getCommandListener());
			screens.getAlertQueue().show(uploadSource);
		} else if (camera) {
			showCamera(e);
		} else {
			if (filter) {
				launchCameraTask();
			}
		}
	}

	private void returnFromFileExplorer() {
		// A group chat target returns to that chat; anything else returns to the account settings
		// panel.
		if (pictureTarget != null && pictureTarget instanceof GroupConversation) { 
			screens.openContactsPanel("contactstree", "contactstree_main", false);
			screens.getRootContainer().openPage(pictureTarget);
		} else {
			screens.openSettingsPanel("settings_ea", "settings_ea_main");
		}
	}

	private void startProviderSetup(boolean pandaLink) {
		ScreenState holder = screens.getScreenState(ScreenId.PROVIDER_SETUP);
		Form setupProviderForm = (Form) holder.getNode();
		// The flag is stored as the string "true" or "false", which SELECT_NETWORK and BACK_SCREEN
		// compare with "true".
		setupProviderForm.setAttribute("setup_in_progress", String.valueOf(pandaLink));
		Runnable runnable = new ProviderSetupTask(this, holder, setupProviderForm, pandaLink);

		// Without Network.isLoaded() the setup is queued as a task like sign-in; otherwise it runs at
		// once on this thread.
		if (!Network.isLoaded()) {
			// Without a loaded network list the setup waits as the pending action for the services
			// request, as sign-in does.
			Vector tasks = core.getPendingList();
			tasks.removeAllElements();
			core.ensureMessenger();
			core.setPendingAction(runnable);
			tasks.addElement(core.getMessenger().requestServices());
		} else {
			runnable.run();
		}
	}

	private void showNetworkLogin(boolean pandaLink, Network network) {
		ScreenState holder = screens.getScreenState(ScreenId.CREDENTIALS);
		Form form = (Form) holder.getNode();
		// The same flag string is stored on the credential form, and the provider is kept as its
		// attribute for NETWORK_SIGN_IN.
		form.setAttribute("setup_in_progress", String.valueOf(pandaLink));

		form.setAttribute("provider", network);
		Enumeration e = form.getItems().elements();
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			// Items whose name starts with "setup_" are shown only while setup is in progress.
			if (node.getName().startsWith("setup_")) {
				node.setVisible(pandaLink);
			}
		}
		((ActionItem) form.findItem("lgn_ntwk_label")).setText(network.getLabel() + " " + strings.translate("%TXT_LGN_NETWK%"));

		// prepopulate username field
		fillAccountFields(network, form);

		((TextItem) form.findItem("password")).setText("");
		// The username field gets the focus when the screen opens.
		holder.rememberFocus(form.findItem("username"));
		screens.showScreen(ScreenId.CREDENTIALS, true);
	}

	private void showAddAccountResult(Account account, boolean inProgress) {
		// Shows the add-account result panel, either in progress or with the result.
		Form progressForm = screens.findPanel("addaccount_ea_result");

		if (!inProgress) {
			// Example: other sessions on networks labelled "A" and "B" and new login "me" give " A
			// B `ichain_icon` me".
			StringBuffer sb = new StringBuffer();
			Enumeration e = core.getSessions().elements();

			while (e.hasMoreElements()) {
				Account current = (Account) e.nextElement();
				if (!current.equals(account)) {
					// The result lists other networks first, then a chain icon and the new account's login.
					sb.append(" ").append(current.getNetwork().getLabel());
				}
			}
			sb.append(" ").append("`ichain_icon`").append(" ").append(account.getUsername());

			ActionItem info = (ActionItem) progressForm.findItem("success_account_info");
			info.setText(sb.toString());
		}

		progressForm.setAttribute("in_progress", String.valueOf(inProgress));
		// The account is stored as attribute "session", which isAddingAccount compares against.
		progressForm.setAttribute("session", account);

		Enumeration e = progressForm.getItems().elements();
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			// progress items are shown while the account is being added, the rest afterwards
			if (node.getName().startsWith("progress_")) {
				node.setVisible(inProgress);
			} else {
				node.setVisible(!inProgress);
			}
		}
		screens.clearFocus((Node) null);
		screens.openSettingsPanel("settings_accounts", "addaccount_ea_result");
	}

	private boolean isAddingAccount(Account account) {
		// An add is in progress only while the MAIN screen shows a Group whose info node has
		// in_progress "true"; a null account matches any such add.
		if (screens.getCurrentScreen() == ScreenId.MAIN) {
			ContactPicture cp = (ContactPicture) screens.getScreenState(ScreenId.MAIN).getNode();
			Conversation conv = cp.getCurrentItem();

			if (conv instanceof Group) {
				Group chatScreen = (Group) conv;
				Node chatScreenInfo = chatScreen.getCurrentPanel();

				if (chatScreenInfo != null && "true".equals(chatScreenInfo.getAttribute("in_progress"))) {
					if (account != null) {
						return account.equals(chatScreenInfo.getAttribute("session"));
					}
					return true;
				}
			}
		}
		return false;
	}

	public final void onAccountAdded(Account account) {
		// The result is shown only while this account's add is still on screen.
		if (isAddingAccount(account)) {
			showAddAccountResult(account, false);
		}
	}

	public final void onAccountAddFailed(Account account) {
		if (isAddingAccount(account)) {
			// A failed add resets the add-account form through Event.ADD_ACCOUNT_DONE.
			handleCommand(new Event(screens, Event.ADD_ACCOUNT_DONE, null));
		}
	}

	public final void onAccountError(Account account, String error) {
		if (isAddingAccount(account)) {
			handleCommand(new Event(screens, Event.ADD_ACCOUNT_DONE, null));
		}
		// The error alert is shown even when no add was in progress.
		alerts.show(new Message("error", strings.translate("%TXT_ALERT%"), error, "warning", 0, this, null));
	}

	public final void refreshMainScreen(boolean fullClean, boolean reload_preferences) {
		if (fullClean) {
			// A full clean rebuilds screens and menus, resets resources, refreshes the UI and
			// reloads resources before the welcome logo's image is cleared.
			screens.resetScreen((ScreenId) null);
			screens.buildMenus();
			Resources.getInstance().reset();
			core.refreshUi();
			core.loadResources();

			Node loginPanel = screens.getScreenState(ScreenId.WELCOME).getNode();
			Node innerPanel = loginPanel.findItem("innerPanel");
			Node logo = innerPanel.findItem("networks_logo");

			if (logo instanceof FriendSuggestions) {
				((FriendSuggestions) logo).setImage((Image) null);
			}
		}

		if (reload_preferences) {
			preferences.load();
		}

		// With a master account the MENU screen is rebuilt with its name and account list; without
		// one provider setup starts, with fullClean as its flag.
		if (core.getAccount() != null) {
			com.ralnerex.messenger.Account presence = core.getAccount();
			ScreenState holder = screens.getScreenState(ScreenId.MENU);
			Node login = holder.getNode();
			ActionItem displayName = (ActionItem) login.findItem("displayname");
			Vector loggedAccounts = preferences.getLinkedAccounts();
			String accountsName = presence.getDisplayName();
			// Display name: the presence's getDisplayName(), else a name built from the signed-in accounts,
			// else the presence's getUsername().
			if (accountsName == null && !loggedAccounts.isEmpty()) {
				accountsName = MessengerApp.getDisplayName(loggedAccounts, false);
			}
			if (accountsName == null) {
				accountsName = presence.getUsername();
			}
			displayName.setText(accountsName);
			displayName.setMaxLines(1);
			displayName.setAppearance(4);

			// With no linked accounts the list shows the master account alone.
			if (loggedAccounts.isEmpty()) {
				loggedAccounts = new Vector();
				loggedAccounts.addElement(presence);
			}

			// Any previous account list item is removed before the new one is added, so only one
			// stays on the screen.
			Node accountLogged = login.findItem("accounts_logged");
			if (accountLogged != null) {
				login.remove(accountLogged);
			}
			AccountListModel listModel = new AccountListModel("accounts_logged", Resources.getInstance().translate("%TXT_ACC_BEING_LOGGED%"), this, loggedAccounts);
			listModel.setAppearance(0);
			listModel.setLayoutMode(0);
			listModel.setBackgroundColor(0xffffff);
			login.add(listModel);
			screens.getStatusBar().setUser(presence);

			screens.clearFocus((Node) null);
			screens.showScreen(ScreenId.MENU, false);
		} else {
			startProviderSetup(fullClean);
		}
	}

	/**
	 * Static accessors that let other classes in the package reach the controller's private state
	 * and its sign-in failure handling.
	 */
	static MessengerApp accessCore(MessengerController controller) {
		return controller.core;
	}

	static MainScreen accessScreens(MessengerController controller) {
		return controller.screens;
	}

	static void accessSignInFailed(MessengerController controller) {
		controller.signInFailed();
	}

	static Resources accessStrings(MessengerController controller) {
		return controller.strings;
	}

	static AlertQueue accessAlerts(MessengerController controller) {
		return controller.alerts;
	}

	// The DisplayContext method.
	public final void handleEvent(Event e) { handleCommand(e); }
}
