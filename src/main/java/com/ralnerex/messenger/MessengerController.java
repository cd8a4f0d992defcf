package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.AlertQueue;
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
import unnamed.BannerAdScreen;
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
	 * Application core, fixed at construction; most work is routed through its accessors.
	 */
	private final MessengerApp core;
	private final Resources strings;
	/**
	 * The shared account list from core.r(), held by reference, so accounts added or removed
	 * elsewhere show up here and the sign-out loop sees them leave.
	 */
	private final Vector accounts;
	private ServerResponseHandler accountManager;
	private MainScreen screens;
	private AlertQueue alerts;
	private UserSettings preferences;

	/**
	 * The conversation to return to after quick texts, profile or invite screens; set before those
	 * screens open and read when they close.
	 */
	private Conversation lastBuddy;
	/**
	 * The conversation a picked or captured picture is meant for; null means the picture goes to
	 * the user's own profile. It is cleared once the picture is sent, rejected or the file browser
	 * is cancelled.
	 */
	private Conversation pictureTarget;

	/**
	 * Controller class constructor. Initializes the <code>MessengerApp</code> class reference.
	 *
	 * @param core The <code>MessengerApp</code> class reference.
	 */
	public MessengerController(MessengerApp core) {
		this.core = core;
		// Localised string table; strings.a(key) returns the key itself when no translation
		// exists, which fillAccountFields and editAccount test for.
		strings = Resources.a();
		accounts = core.r();
	}

	/**
	 * Sets the class references and the <code>AlertQueue</code> reference.
	 *
	 * @param screens The MainScreen reference.
	 * @param preferences The UserSettings reference.
	 * @param accountManager The ServerResponseHandler reference.
	 */
	public final void attach(MainScreen screens, UserSettings preferences, ServerResponseHandler accountManager) {
		// Must run before any event is handled, because handleCommand uses screens, preferences,
		// accountManager and alerts without null checks.
		this.screens = screens;
		this.preferences = preferences;
		this.accountManager = accountManager;
		// The alert queue comes from the screen manager, so screens has to be set first.
		alerts = screens.J();
	}

	/**
	 * The early attach made while the main screen is being built: only the screen is known yet.
	 */
	public final void registerMainScreen(MainScreen screens, UserSettings preferences, ServerResponseHandler accountManager) {
		attach(screens, preferences, accountManager);
	}

	/**
	 * Handles an event posted by a screen, an item or an alert.
	 *
	 * @param e The event that was detected.
	 */
	public final void handleCommand(Event e) {
		// Events whose a() is null are internal notifications, told apart only by the number b();
		// after the matching branch the method always returns.
		if (e.a() == null) {
			if (e.b() == 23) {
				screens.a(screens.I(), true);
				alerts.b(new Message("languagenospace", strings.a("%TXT_ALERT%"), strings.a("%TXT_LANG_NOSPACE%"), "warning", 0, this, null));
			} else if (e.b() == 22) {
				screens.a(screens.I(), true);
				alerts.b(new Message("languagefailed", strings.a("%TXT_ALERT%"), strings.a("%TXT_LANGUAGE_FAILED%"), "warning", 0, this, null));
			} else if (e.b() == 21) {
				refreshMainScreen(true, true);
			} else if (e.b() == 34) {
				// The payload is {bytes needed, bytes free}; both are shown in whole kilobytes by
				// integer division, e.g. {5000, 204800} shows 4 kB and 200 kB.
				int[] size = (int[]) e.c();
				ScrollItem si = (ScrollItem) screens.a(ScreenId.l).b().c("scroll");
				si.a("`c000000`" + strings.a("%TXT_SURE_TO_DL%") + "\n\n" + strings.a("%TXT_SPACE_REQ%") + " " + (size[0]/1024) + " kB\n" + strings.a("%TXT_FREE_SPACE%") + " " + (size[1]/1024) + " kB");
				screens.a(ScreenId.l, true);
			} else if (e.b() == 35) {
				screens.a("contactstree", "emoselect", true);
				alerts.b(new Message("emopackna", strings.a("%TXT_ALERT%"), strings.a("%TXT_EMO_NA%"), "warning", 0, this, null));
			} else if (e.b() == 33) {
				screens.a("contactstree", "emoselect", true);
				alerts.b(new Message("rmsfull", strings.a("%TXT_ALERT%"), strings.a("%TXT_RMS_FULL%"), "warning", 0, this, null));
			} else if (e.b() == 31) {
				// Close the "download started" notice before the success notice, so the two are
				// never queued together.
				alerts.a("emo_dl_started");
				alerts.b(new Notice("emosuccess", strings.a("%TXT_EMO_DL_SUCCESS%"), "info", this, null, alerts));
				((EmoSelectList) screens.b("emoselect")).b(false);
				((EmoSelectList) screens.b("emoselect")).a(new Event(null, 2, null));
				((EmoSelectList) screens.b("emoselect")).c();
			} else if (e.b() == 32) {
				((EmoSelectList) screens.b("emoselect")).b(false);
				alerts.b(new Message("emofailed", strings.a("%TXT_ALERT%"), strings.a("%TXT_EMO_DL_FAILED%"), "warning", 0, this, null));
			} else if (e.b() == 4) {
				// Switch to the chat screen first, so openChatForAccount can read the reply form's
				// chat room, account and buddy from screens.F().
				screens.a(ScreenId.a, false);
				openChatForAccount((String) e.c(), screens.F().b(), screens.F().d(), screens.F().c());
				// Clear the reply text only after openChatForAccount has used it.
				screens.F().setString("");
			} else if (e.b() == 2) {
				screens.a("contactstree", "emoselect", true);
			} else if (e.b() == 3) {
				screens.a("contactstree", "quicktexts", true);
			} else if (e.b() == 5) {
				screens.F().setString("");
				// If the current conversation is not the contact tree and has no nodes, close it
				// and fall back to the first open conversation, so an empty chat does not stay on
				// screen.
				if (!"contactstree".equals(screens.E().k().toString()) && screens.E().k().o().size() == 0) {
					screens.E().c(screens.E().k());
					screens.E().b((Conversation) screens.E().l().firstElement());
				}
				String text = screens.F().b();
				Buddy buddy = screens.F().c();
				// With no chat room, the single buddy gets the b(false) notice. Otherwise a group
				// with fewer than two members is treated as one-to-one with its h() buddy, and
				// only a named group (a() not null) is notified as a group.
				if (text == null && buddy != null) {
					core.m().a(buddy, false);
				} else {
					ChatSession chatGroup = (ChatSession) screens.a(screens.F().d(), text).a();
					if (chatGroup.c().size() < 2) {
						buddy = chatGroup.h();
						if (buddy != null) {
							core.m().a(buddy, false);
						}
					} else if (chatGroup.a() != null) {
						core.m().a(chatGroup, false);
					}
				}
				screens.a(ScreenId.a, false);
			} else if (e.b() == 6) {
				// Null and whitespace-only comments count as empty: "".equals(null) is false, so a
				// null message passes the check below.
				String msg = (String) e.c();
				if (msg != null) {
					msg = msg.trim();
				}

				if (!"".equals(msg)) {
					LifestreamEntry entry = screens.F().a();
					screens.F().setString("");
					core.m().a(entry.e(), entry.b(), msg);
				}
				// The lifestream entry is always cleared, whether or not a comment was sent, so
				// the next reply form does not reuse it.
				screens.F().a((LifestreamEntry) null);
				
				screens.a(ScreenId.a, false);
			} else if (e.b() == 7) {
				screens.F().setString("");
				screens.F().a((LifestreamEntry) null);
				screens.a(ScreenId.a, false);
			} else if (e.b() == 8) {
				String msg = (String) e.c();
				if (msg != null) {
					msg = msg.trim();
				}
				
				// Clear the form before posting, so the text is gone even when no account matches.
				screens.F().setString("");
				screens.F().a((LifestreamEntry) null);

				if (!"".equals(msg)) {
					for (int i = 0; i < accounts.size(); i++) {
						Account account = (Account) accounts.elementAt(i);
						// Post only to accounts with d() == 2 whose network reports j().
						if (account.d() == 2 && account.b().j()) {
							core.m().a(account, msg);
						}
					}
				}
				screens.a(ScreenId.a, false);
			} else if (e.b() == 9) {
				screens.F().setString("");
				screens.a(ScreenId.a, false);
			}
			return;
		}

		// Events raised by the screen manager itself are menu commands.
		if (e.a() == screens) {
			handleMenuCommand(e);
			return;
		} else if (e.a() instanceof FileSender) {
			screens.a(screens.I(), true);
			// "tp_ok" comes from the camera sender with a buddy target and shows the size in kB;
			// "imageok" comes from the plain camera and is used for the user's own picture.
			if (e.c().equals("tp_ok")) {
				FileSender sender = (FileSender) screens.a(ScreenId.n).b();
				Message msg = new Message("tp_ok", strings.a("%TXT_T_HAPPYIMG%"), strings.a("%TXT_SENDTHISIMG%") + " (" + (sender.m()/1024) + "kB)", "camera", 6, core.q(), null);
				FriendSuggestions widget = new FriendSuggestions("snapshot", (Image) e.d(), this);
				widget.a(false);
				widget.f(11);
				msg.a(widget);
				// The message is registered with its own t() value; the same two steps follow
				// every alert that carries a widget.
				msg.a(msg.t());
				screens.J().b(msg);
			} else if (e.c().equals("imageok")) {
				Message msg = new Message("imageok", strings.a("%TXT_T_HAPPYIMG%"), strings.a("%TXT_M_HAPPYIMG%"), "camera", 1, core.q(), null);
				FriendSuggestions widget = new FriendSuggestions("snapshot", (Image) e.d(), this);
				widget.a(false);
				widget.f(11);
				msg.a(widget);
				msg.a(msg.t());
				screens.J().b(msg);
			}
			return;
		} else if (e.a() instanceof TextItem && e.b() == 2) {
			// Text fields and sound settings only take focus on b() 2 or 1 when r() allows it; if
			// not, the event falls through to the end of the method.
			if (e.a().r()) {
				screens.b(e.a());
				return;
			}
		} else if (e.a() instanceof CheckBoxItem && e.b() == 1) {
			// Ticking a checkbox on the invite form only refreshes the screen.
			if (screens.f("invite_buddy")) {
				screens.l();
				return;
			}
		} else if (e.a() instanceof VolumeSetting && e.b() == 1) {
			if (e.a().r()) {
				screens.b(e.a());
				return;
			}
		} else if (e.a() instanceof TextItem) {
			if (e.b() == 1 && screens.f("add_buddy")) {
				screens.l();
				return;
			}
			// ListSetting extends TextItem in this dispatch; the more general TextItem branch
			// above would catch it, so provider changes are handled inside that branch.
			if (e.a() instanceof ListSetting && e.b() == 11) {
				handleProviderSelection(e);
				return;
			}
		} else if (e.a() instanceof ProgressItem && e.a().toString().equals("img_upload_pb")) {
			if (e.b() == 1) {
				screens.a(screens.E().k(),
						  ((Object[])((Message) e.a().e()).a())[0],
						  ((Object[])((Message) e.a().e()).a())[1]);
				alerts.a("img_upload");
			} else if (e.b() == 2) {
				alerts.a("img_upload");
			}
			return;
		} else if (e.a() instanceof LifestreamItem) {
			// A tap on a lifestream widget opens the entry details, but not while the details
			// screen is already shown.
			if (e.b() == 1 && !screens.g("lifestream_details") && e.c() != null && e.c() instanceof LifestreamEntry) {
				handleCommand(new Event(screens, Event.aR, null, e.c()));
			}
			return;
		} else if (e.a() instanceof ReplyForm) {
			accountManager.a();
			return;
		} else if (e.a() == screens.D()) {
			// Events from the contact tree: 32 selects an entry, 33 only refreshes.
			if (e.b() == 32) {
				if (e.c() instanceof Buddy) {
					Buddy buddy = (Buddy) e.c();
					boolean ready = true;
					// A buddy with status g can be opened only when its network's s() and
					// screens.f().e() both allow it.
					if (buddy.i() == PresenceState.g) {
						ready = buddy.e().b().s() && screens.f().e();
					}
					if (ready) {
						openBuddyChat(buddy);
					}
				} else if (e.c() instanceof ChatGroup) {
					screens.D().j();
				} else if (e.c() instanceof BannerAdScreen) {
					((BannerAdScreen) e.c()).f();
				}
			} else if (e.b() == 33) {
				screens.l();
			}
			return;
		} else if (e.a() instanceof ContactPicture) {
			if (e.b() == 1) {
				Conversation c = (Conversation) e.c();
				// Reset the conversation's c() flag when it is opened.
				c.c(false);
				LifestreamManager lm = core.M();
				if (lm != null && "lifestream".equals(c.y())) {
					lm.b();
				} else if (screens.E() != null && c.a() instanceof ChatSession) {
					Enumeration members = c.L().elements();

					while (members.hasMoreElements()) {
						((Buddy) members.nextElement()).b(false);
					}
				}
				// Focus goes to the conversation's g() node, or to the conversation itself when it
				// has none.
				Node target = c.g();
				if (target == null) {
					target = c;
				}
				screens.b(target);
				return;
			} else if (e.b() == 2) {
				if ("lifestream".equals(((Conversation) e.c()).y())) {
					screens.a("lifestream", "lifestream_main", false);
				}
				return;
			}
		} else if (e.a() instanceof EmoSelectList) {
			// Any event from the emoticon list is re-dispatched as a menu Event.o, so emoticon
			// selection has one code path.
			handleCommand(new Event(screens, Event.o, null));
			return;
		} else if (e.a() instanceof AccountEditScreen && e.b() == 41) {
			if (screens.f("quicktexts")) {
				AccountEditScreen aes = (AccountEditScreen) e.a();
				preferences.a(aes.z(), aes.g());
			}
			return;
		} else if (e.a() instanceof ActionItem) {
			// A LinkItem with b() 11 only takes focus; it is not an activation, so the b() == 1
			// test below does not match it.
			if (e.a() instanceof LinkItem && e.b() == 11) {
				screens.b(e.a());
			}
			if (e.b() == 1) {
				if (screens.f("quicktexts")) {
					// Quick text activation: from screen c it opens the editor, anywhere else it
					// inserts the text.
					if (screens.I() == ScreenId.c) {
						handleCommand(new Event(screens, Event.al, null));
					} else {
						handleCommand(new Event(screens, Event.v, null));
					}
				} else if (screens.f("fileexplorer")) {
					handleCommand(new Event(screens, Event.aM, null));
				} else if (e.a().toString().equals("about")) {
					handleCommand(new Event(screens, Event.L, null));
				} else if (e.a().toString().equals("add_comment_button")) {
					((EmoSelectList) screens.b("emoselect")).a(Network.c, null);
					handleCommand(new Event(screens, Event.aT, ((ActionItem) e.a()).a()));
				} else if (e.a().toString().equals("like_button")) {
					// The like flag is flipped locally first, so the label and the Event.aU/aV
					// sent reflect the new state.
					ActionItem like = (ActionItem) e.a();
					LifestreamEntry entry = (LifestreamEntry) like.a();
					entry.a(!entry.a());
					like.a(strings.a(entry.a() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
					handleCommand(new Event(screens, entry.a() ? Event.aU : Event.aV, entry));
				} else if (e.a().toString().equals("load_more_comments_button")) {
					handleCommand(new Event(screens, Event.aW, ((ActionItem) e.a()).a()));
				} else if (e.a().toString().equals("edit_quicktexts")) {
					handleCommand(new Event(screens, Event.am, null));
				} else if (e.a().toString().equals("login_btn")) {
					((CheckBoxItem) screens.a(ScreenId.h).b().c("remember")).c(true);
					screens.a(ScreenId.h, true);
				} else if (e.a().toString().startsWith("signbutton")) {
					// Saving happens before signing in or out; if validation fails an alert is
					// already shown and nothing else runs.
					boolean ok;
					if (e.a().toString().equals("signbutton_net")) {
						ok = saveNetworkAccount();
					} else {
						ok = savePresenceAccount();
					}

					if (!ok) {
						return;
					}

					ActionItem ai = (ActionItem) e.a();
					Account account = (Account) ai.a();
					if (account != null) {
						// The button label tells sign-in from sign-out, so this comparison relies
						// on the same localised %TXT_SIGNIN% text set in editAccount.
						if (ai.g().equals(strings.a("%TXT_SIGNIN%"))) {
							signIn(account);
						} else {
							// Accounts whose network has E() are passed to core.b before sign-out.
							if (account.b().E()) {
								core.b(account);
							}
							core.m().a(account);
							accountManager.a(account, true);
						}
					}
					screens.a("settings_accounts", "settings_accounts_main");
				} else if (e.a().toString().equals("deletebutton_pres")) {
					core.q().a(new Event(core.l(), Event.ab, null));
				} else if (e.a() instanceof ClickableItem && !((ClickableItem) e.a()).A() && screens.C() == ScreenId.a
						&& screens.E().k().a() instanceof ChatSession && !screens.L()) {
					handleCommand(new Event(screens, Event.aw, null));
				} else if (e.a() instanceof LinkItem && screens.C() == ScreenId.a
						&& screens.E().k().a() instanceof ChatSession && !screens.L()) {
					ChatSession group = (ChatSession) screens.E().k().a();
					Buddy buddy = group.h();

					handleCommand(new Event(screens, Event.t, buddy));
				} else if (e.a().toString().equals("post_lifestream_button")) {
					((EmoSelectList) screens.b("emoselect")).a(Network.c, null);
					screens.F().a(2);
					screens.a(ScreenId.b, true);
				} else if (e.a().toString().startsWith("provider_") && e.a().a() instanceof Network) {
					handleCommand(new Event(screens, Event.aX, null, e.a().a()));
				} else if (e.a().toString().equals("lgn_ntwk_btn")) {
					e.a().h(false);
					handleCommand(new Event(screens, Event.aY, null, e.a().a()));
				} else if (e.a().toString().equals("promo_btn") && e.a() instanceof ActionItem) {
					Object obj = ((ActionItem) e.a()).a();
					
					// The promo button carries an Integer action: 1 opens add-account with the
					// first network reporting j() (index 0 if none), 2 opens lifestream settings
					// and 3 opens account settings.
					if (obj instanceof Integer) {
						switch (((Integer) obj).intValue()) {
							case 1:
								ListSetting providerSelector = (ListSetting) screens.a("addaccount_ea").c("provider");

								int count = providerSelector.k().o().size();
								int selectedIndex = 0;

								for (int i = 0; i < count; i++) {
									Network current = (Network) providerSelector.k().j(i);

									if (current.j()) {
										selectedIndex = i;
										break;
									}
								}
								providerSelector.h(selectedIndex);
								providerSelector.j();
								screens.a("settings_accounts", "addaccount_ea");
								break;
							case 2:
								screens.a("settings_lifestreams", "settings_lifestreams_main");
								break;
							case 3:
								screens.a("settings_accounts", "settings_accounts_main");
								break;
						}
					}
				}
			}
		} else if (e.a() instanceof AvatarItem) {
			choosePictureSource(e);
			return;
		} else if (e.a() instanceof GroupConversation && e.b() == Event.u) {
			// Send from a group conversation is re-dispatched as a menu Event.u.
			handleCommand(new Event(screens, Event.u, e.c()));
		}
	}
	
	/**
	 * Handle the returned data from the image selector screen.
	 *
	 * @param imageData Image data represented as a byte array.
	 * @param image The scaled image.
	 */
	public final void onImageLoaded(byte[] imageData, Image image) {
		// A null or zero-length result is a failed load: a warning is shown and pictureTarget is
		// cleared.
		if (imageData != null && imageData.length != 0) {
			ImageData data = new ImageData(imageData);

			// The preview image is passed through Resources.a before use.
			image = image == null ? null : Resources.a(image);
			Message msg;
			// A group chat target shows the size in kB, e.g. 30720 bytes shows 30kB; a profile
			// picture shows a different text when no preview could be made.
			if (pictureTarget instanceof GroupConversation) {
				msg = new Message("fileimageok", strings.a("%TXT_T_HAPPYIMG_FILE%"), strings.a("%TXT_SENDTHISIMG%") + " (" + (imageData.length/1024) + "kB)", "camera", 1, core.q(), new Object[]{data, image});
			} else {
				if (image == null) {
					msg = new Message("fileimageok", strings.a("%TXT_T_HAPPYIMG_FILE%"), strings.a("%TXT_M_NOHAPPYIMG%"), "info", 1, core.q(), new Object[]{data, image});
				} else {
					msg = new Message("fileimageok", strings.a("%TXT_T_HAPPYIMG_FILE%"), strings.a("%TXT_M_HAPPYIMG%"), "info", 1, core.q(), new Object[]{data, image});
				}
			}

			// The Object[] {data, image} payload is read back in handleAlertResult under
			// "fileimageok", in that order.
			FriendSuggestions widget = new FriendSuggestions("snapshot", image, this);
			widget.a(false);
			widget.f(11);
			msg.a(widget);
			msg.a(msg.t());
			screens.J().b(msg);
		} else {
			screens.J().b(new Message("fileimagefail", strings.a("%TXT_T_FILE_NOT_LOADED%"), strings.a("%TXT_FILE_NOT_LOADED%"), "warning", 0, this, null));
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
		FileExplorer browser = (FileExplorer) screens.b("fileexplorer");
		// Clear the form before filling, so entries from the previous directory do not remain.
		browser.d_();
		// A node with h() gets an "up" entry first; the empty display string makes the "up" row
		// show no name.
		if (currentNode.h() != null) {
			browser.a(currentNode.g());
			this.addFileEntry("", currentNode.h(), browser, true);
		}

		Enumeration childNodes = currentNode.b();
		if (childNodes != null) {
			while (childNodes.hasMoreElements()) {
				this.addFileEntry(null, (FileNode) childNodes.nextElement(), browser, false);
			}
		}
		screens.a("contactstree", "fileexplorer", true);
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
		String label = displayString == null ? nodeValue.a() : displayString;
		// Icon markup: "up" rows use the up-directory icon, nodes with e() use the picture icon,
		// others the directory icon; the label follows two spaces.
		ActionItem ai = new ActionItem(label, up ? "`idir_up`" : (nodeValue.e() ? "`ipic`" : "`idir`") + "  " + label, this);
		// The FileNode is attached so Event.aM can read it back from the selected item.
		ai.a(nodeValue);
		ai.a(true);
		form.a(ai);
	}

	/**
	 * Helper method to pre-fill the username field based on the predefined
	 * identity labels and default ids of the network.
	 *
	 * @param n The network to use as a basis.
	 * @param node The node container.
	 */
	private void fillAccountFields(Network n, Node node) {
		if (n != null) {
			// prepopulate identity field
			String IDNAME = "%TXT_IDNAME_" + n.toString().toUpperCase() + "%";
			String identity = strings.a(IDNAME);

			// strings.a returns the key unchanged when it is missing, so equality means "no
			// translation"; fall back to the e-mail or default label.
			if (identity.equals(IDNAME)) {
				identity = strings.a(n.l() ? "%TXT_EMAIL%" : "%TXT_IDNAME_DEFAULT%");
			}
			// prepopulate default id
			String DEFID_NAME = "%TXT_DEFID_" + n.toString().toUpperCase() + "%";
			String defaultID = strings.a(DEFID_NAME);

			if (defaultID.equals(DEFID_NAME)) {
				defaultID = "";
			}
			((TextItem) node.c("username")).f(identity);
			// When editing an existing network account, a username already typed is kept; the
			// default id only fills an empty field.
			if (!screens.e("edit_network") || ((TextItem) node.c("username")).l().equals("")) {
				((TextItem) node.c("username")).e(defaultID);
			}
		}
	}

	/**
	 * Starts the background task when file browsing is available.
	 */
	private void launchCameraTask() {
		// The background task starts only when FileBrowser.b() allows it; otherwise nothing
		// happens.
		if (FileBrowser.b()) {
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
		ListSetting providerSelector = (ListSetting) e.a();
		// Only the "provider" and "buddysession" selectors are handled; other list changes are
		// ignored.
		if (providerSelector.toString().equals("provider") || providerSelector.toString().equals("buddysession")) {
			Node node = ((ListSetting) e.a()).e();
			Network n = null;
			// pre-populate username field if provider is changed
			if(providerSelector.toString().equals("provider")) {
				Enumeration iter = Network.a();
				while (iter.hasMoreElements()) {
					Network nw = (Network) iter.nextElement();
					// The network is found by a case-insensitive substring match of its n() name
					// in the selected label; the first match wins, so names that are substrings of
					// others depend on Network.a() order.
					if (((String) e.c()).toLowerCase().indexOf(nw.n().toLowerCase()) != -1) {
						n = nw;
						break;
					}
				}
			} else if(providerSelector.toString().equals("buddysession")) {
				n = ((Account) providerSelector.k().l()).b();
			}
			fillAccountFields(n, node);
			// Changing the provider on the edit screen always clears the password, so it is never
			// sent to another network.
			if (screens.e("edit_network")) {
				((TextItem) node.c("password")).e("");
			}
			if(providerSelector.toString().equals("provider")) {
				// Once a provider is chosen, the credential fields and the optional sign-in button
				// become visible.
				if (providerSelector.k().l() != null) {
					Form parentForm = (Form) providerSelector.e();
					parentForm.c("password").g(true);
					parentForm.c("username").g(true);
					Node signinButton = parentForm.c("signinbtn");
					if (signinButton != null) {
						signinButton.g(true);
					}
				}
				screens.l();
			}
			if(providerSelector.toString().equals("buddysession")) {
				ListSetting buddylistSelector = (ListSetting) screens.b("add_buddy").c("buddygroup");
				// The group list is rebuilt for the chosen account; with no groups the selector is
				// hidden.
				buddylistSelector.k().f();
				
				Account account = (Account) providerSelector.k().l();
				
				Enumeration buddylists = account.e();
				while(buddylists.hasMoreElements()) {
					ContactEntry buddylist = (ContactEntry) buddylists.nextElement();
					buddylistSelector.k().b(buddylist.b(), buddylist);
				}
				if(buddylistSelector.k().o().size() > 0) {
					buddylistSelector.h(0);
					buddylistSelector.g(true);
				} else
					buddylistSelector.g(false);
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
		String msg = text;
		Network n = account.b();
		// Networks with A() get the text encoded through their TextCodec before sending.
		if (n != null && n.A()) {
			msg = TextCodec.a(n).b(msg);
		}
		
		// Whitespace-only text is not sent, but the typing notice below still runs.
		if (msg.trim().length() > 0) {
			Conversation c = null;
			// The conversation is looked up by chat room, then by buddy, and created only if
			// neither exists.
			if (chatroom != null) {
				c = screens.a(account, chatroom);
			}

			if (c == null) {
				c = screens.a(account, buddy.b());
			}

			if (c == null) {
				c = screens.a(buddy.b(), buddy.e(), buddy.f());
			}

			core.m().a((ChatSession) c.a(), msg);
			screens.a(msg, c);
			screens.E().b(c);
		}
		
		// Same notice rule as the b() == 5 branch: a single buddy, a group under two members via
		// h(), or a named group.
		if(chatroom == null && buddy != null) {
			core.m().a(buddy, false);
		} else {
			ChatSession chatGroup = (ChatSession) screens.a(account, chatroom).a();
			if(chatGroup.c().size() < 2) {
				buddy = chatGroup.h();
				if(buddy != null) {
					core.m().a(buddy, false);
				}
			} else if(chatGroup.a() != null) {
				core.m().a(chatGroup, false);
			}
		}
		screens.b(screens.E().k().g());
	}

	private void openBuddyChat(Buddy buddy) {
		Conversation conversation = null;
		Enumeration enumConv = screens.G().elements();
		while (enumConv.hasMoreElements()) {
			ChatSession g = (ChatSession) enumConv.nextElement();
			// The last matching group wins; a match is a group of the same account: a one-to-one group
			// of this buddy, or a group whose only member is this buddy.
			if (g.e() == buddy.e() && (g.a() == null &&
					g.b().equals(buddy.b()) || (g.c().size() == 1 && ((String) g.c().firstElement()).equals(buddy.b())))) {
				conversation = g.d();
			}
		}

		if (conversation != null) {
			screens.E().b(conversation);
			alerts.a(true);
			return;
		}
		// The lifestream entry is looked up only when preferences.y() is set.
		LifestreamEntry entry = preferences.y() ? MessengerApp.a().M().a(buddy) : null;
		// Without t() and with no lifestream entry, the buddy is written to through the reply
		// form; otherwise a conversation is opened in place.
		if (!core.o().t() && entry == null) {
			screens.F().a(buddy.e(), buddy, null);
			screens.F().b("");
			screens.a(ScreenId.b, true);
			core.m().a(buddy, true);
		} else {
			conversation = screens.a(buddy.b(), buddy.e(), buddy.f());
			screens.a(null, conversation);
			screens.E().b(conversation); 
			screens.b(conversation);
		}
		((EmoSelectList) screens.b("emoselect")).a(buddy.e().b(), null);
	}

	/**
	 * Execution body of the controller code related to the menu command events.
	 *
	 * @param e The command event.
	 */
	private void handleMenuCommand(Event e) {
		// Code 999 bypasses the controller and goes straight to AppSettings.a.
		if (e.b() == 999) {
			AppSettings.a.b();
			return;
		} else if (e.b() == Event.aH) {
			screens.a(ScreenId.p, true);
			return;
		} else if (e.b() == Event.aE) {
			screens.a(ScreenId.q, true);
			return;
		} else if (e.b() == Event.aF) {
			String build = strings.b("build");
			// Version string such as "2.1.0-123": the MIDlet-Version property followed by the
			// "build" string.
			String PLATFORM_VERSION = AppMIDlet.c().getAppProperty("MIDlet-Version") + "-" + build;
			String DEVICE_ID = strings.b("device");
			String width = Integer.toString(core.o().f());
			String height = Integer.toString(core.o().g());
			core.x().a(DEVICE_ID, PLATFORM_VERSION, width, height);
			screens.a(ScreenId.e, true);
			core.D();
			return;
		} else if (e.b() == Event.aD) {
			Conversation c = screens.E().k();
			if (c instanceof GroupConversation) {
				ConfigSource cs = ((GroupConversation) c).b();
				cs.f();
			}
			return;
		} else if (e.b() == Event.aM) {
			Node selected = screens.H();

			// A selected file (e() true) closes the explorer before loading; a directory is opened
			// in the browser instead.
			if (selected != null && selected instanceof ActionItem) {
				FileNode in = (FileNode) ((ActionItem) selected).a();

				if (in != null) {
					if (in.e()) {
						returnFromFileExplorer();
						FileBrowser.a().b(in);
						return;
					}
					FileBrowser.a().a(in);
				}
			}
			return;
		} else if (e.b() == Event.k) {
			alerts.a(true);
			showCamera(e);
			return;
		} else if (e.b() == Event.l) {
			alerts.a(true);
			launchCameraTask();
			return;
		} else if (e.b() == Event.aN) {
			returnFromFileExplorer();
			pictureTarget = null;
			return;
		} else if (e.b() == Event.aO) {
			FileNode in = FileBrowser.a().c();

			// Going up only happens when the current node's c() allows it.
			if (in != null && in.c()) {
				in.d();
				FileBrowser.a().a(in);
			}
			return;
		} else if (e.b() == Event.ao) {
			((FileSender) screens.a(ScreenId.j).b()).j();
			screens.a(screens.I(), true);
			return;
		} else if (e.b() == Event.au) {
			((FileSender) screens.a(ScreenId.j).b()).a("imageok");			
			return;
		} else if (e.b() == Event.at) {
			((FileSender) screens.a(ScreenId.n).b()).j();
			screens.a(screens.I(), true);
			return;
		} else if (e.b() == Event.as) {
			((FileSender) screens.a(ScreenId.n).b()).a("tp_ok");
			return;
		} else if (e.b() == Event.aL) {
			alerts.a(true);
			// core.K() decides whether the update alert (type 2) or the "no update" alert is
			// shown.
			if (core.K()) {
				alerts.b(new Message("updatemessage", strings.a("%TXT_UPDT_T%"), strings.a("%TXT_UPDTAV%"), "info", 2, this, null));
			} else {
				alerts.b(new Message("noupdate", strings.a("%TXT_UPDT_T%"), strings.a("%TXT_NUPDTAV%"), "info", 0, this, null));
			}
			return;
		} else if (e.b() == Event.aj) {
			resendPendingRequests();
			return;
		} else if (e.b() == Event.ah) {
			alerts.a(true);
			Account account = screens.M().c();

			if (account != null) {
				signIn(account);
			}
			screens.l();
			return;
		} else if (e.b() == Event.ai) {
			alerts.a(true);
			Account account = screens.M().c();

			if (account != null) {
				if (account.b().E()) {
					core.b(account);
				}
				core.m().a(account);
				accountManager.a(account, true);
			}
			screens.l();
			return;
		} else if (e.b() == Event.ac) {
			// Clearing the pending account first means the later add-account callbacks do not
			// match an old account.
			screens.M().a((Account) null);
			alerts.a(true);
			
			screens.a("settings_accounts", "settings_accounts_main");
			screens.A();
			
			TextItem username = (TextItem) screens.a("addaccount_ea").c("username");
			username.e("");
			// i(2) on a field is the validation state: the code uses 0 for neutral, 1 for invalid
			// and 2 for valid.
			username.i(2);

			TextItem password = (TextItem) screens.a("addaccount_ea").c("password");
			password.e("");
			ListSetting providerSelector = (ListSetting) screens.a("addaccount_ea").c("provider");
			providerSelector.h(0);
			providerSelector.j();
			return;
		} else if (e.b() == Event.aa) {
			alerts.a(true);
			screens.a("settings_accounts", "addaccount_ea");
			ListSetting providerSelector = (ListSetting) screens.a("addaccount_ea").c("provider");
			// A network in the payload preselects the provider before the form is shown.
			if(e.c() instanceof Network) {
				providerSelector.b(e.c());
				providerSelector.j();
			}
			
			Account currentEaAccount = screens.M().a();
			if (currentEaAccount != null && currentEaAccount.l() != null) {
				TextItem ea = (TextItem) screens.a("addaccount_ea").c("username");
				ea.e(currentEaAccount.l());
			}
			
			screens.b(providerSelector);
			screens.a("settings_accounts", "addaccount_ea");

			return;
		} else if (e.b() == Event.ab) {
			alerts.a(true);
			Account account = screens.M().c();
			if (account != null) {
				String name = account.a();
				String text = strings.a("%TXT_SURETOREMOVE%") + "\n" + name;

				alerts.b(new Message("remove_account", strings.a("%TXT_T_SURETOREMOVE%"), text, "warning", 1, this, account));
			}
			return;
		} else if (e.b() == Event.Y) {
			alerts.a(true);
			Account acc = screens.M().a();

			// Replace the pending account: the old one is removed from core.p(), core and the
			// connection before the new one is built.
			if (acc != null) {
				core.p().a(acc, false);
				core.d(acc);
				core.m().b(acc);
				screens.M().a((Account) null);
			}
			
			Form addEAAccountScreen = screens.a("addaccount_ea");
			TextItem username = ((TextItem) addEAAccountScreen.c("username"));
			String id = username.l().trim();
			TextItem password = ((TextItem) addEAAccountScreen.c("password"));
			String pass = password.l().trim();
			ListSetting providerSelector = ((ListSetting) addEAAccountScreen.c("provider"));
			// The provider index maps to a Network via Network.a(int).
			Network network = Network.a(providerSelector.k().k());
			
			Account newAccount = new Account(network, id);
			newAccount.e(pass);

			// MessengerApp.a(Account) returns 0 for valid, 1 for invalid e-mail, 3 for an existing
			// account; any other value is shown as missing details.
			int ret = MessengerApp.a(newAccount);
			if (ret != 0) {
				String err;

				if (ret == 3) {
					err = "M_ACC_EXISTS";
					username.i(1);
				} else if (ret == 1) {
					err = "INVALID_EMAIL";
					username.i(1);
				} else  {
					err = "M_NOTALLDETAILS";
				}
				// The message key is built from the code, e.g. "%TXT_M_ACC_EXISTS%".
				alerts.b(new Message("details", strings.a("%TXT_T_NOTADDNW%"), strings.a("%TXT_" + err + "%"), "warning", 0, this, null));
			} else {
				// On success the form is reset to its defaults and the result screen is shown in
				// progress; onAccountAdded later switches it to the final state.
				username.i(0);
				username.e("");
				password.e("");
				providerSelector.h(0);
				providerSelector.j();
				core.m().a(newAccount, core.A());
				screens.h(0);
				showAddAccountResult(newAccount, true);
			}
			return;
		} else if (e.b() == Event.X) {
			Tracker.a().a("minimize");
			alerts.a(true);
			// Setting a null Displayable asks the device to move the MIDlet to the background.
			Display.getDisplay(AppMIDlet.c()).setCurrent(null);
			return;
		} else if (e.b() == Event.b) {		
			alerts.a(true);
			// A pending survey replaces the exit prompt; otherwise an ad, if any, is attached to
			// the exit alert.
			if (core.G() != null) {
				String text = strings.a("%TXT_SURVEYSIGNOUT%") + " '" + core.H() + "'. " + strings.a("%TXT_PARTICIPATE%");
				alerts.b(new Message("surveyexit", strings.a("%TXT_T_SURETOSIGNOUT%"), text, "warning", 1, this, null));
			} else {
				AdSource adSource = core.d().b(1);
				// Alert type 8 is used when an ad source exists and type 1 when it does not; the
				// ad source is stored as the alert's payload for the Event.j button.
				Message exit = new Message("exit", strings.a("%TXT_T_SURETOSIGNOUT%"), strings.a("%TXT_SURETOSIGNOUT%"), "warning", adSource == null ? 1 : 8, this, adSource);
				
				if (adSource != null) {
					// Ad kind 0 is shown as a popup and kind 1 as a banner; other kinds show the
					// plain alert.
					if (adSource.a() == 0) {
						AdPopup interstitial = new AdPopup(adSource);
						interstitial.a(exit.t());
						exit.a(interstitial);
					} else if (adSource.a() == 1) {
						BannerAdScreen banner = new BannerAdScreen(adSource);
						banner.a(exit.t());
						exit.a(banner);
					}
				}
				alerts.b(exit);
			}
			return;
		} else if (e.b() == Event.U) {
			alerts.a(true);
			alerts.b(new Message("terminate", strings.a("%TXT_T_SURETOSIGNOUT%"), strings.a("%TXT_SURETOSIGNOUT%"), "warning", 1, this, null));
			return;
		} else if (e.b() == Event.c) {
			screens.K();
			return;
		} else if (e.b() == Event.d) {
			alerts.a((SelectList) null);
			return;
		} else if (e.b() == Event.g || e.b() == Event.h || e.b() == Event.e || e.b() == Event.f || e.b() == Event.T || e.b() == Event.i || e.b() == Event.j) {
			handleAlertResult(e);
			return;
		} else if (e.b() == Event.a) {
			editAccount(e);
			return;
		} else if (e.b() == Event.ak) {
			alerts.a(true);
			openBuddyChat((Buddy) e.d());
			return;
		} else if (e.b() == Event.t) {
			Conversation conv = screens.E().k();
			ChatSession group = (ChatSession) conv.a();
			Buddy buddy = null;
			if (e.c() instanceof Buddy) {
				buddy = (Buddy) e.c();
			}
			// A group with no a() name is one-to-one, so its b() id is used as the chat room.
			String chatroom = group.a() == null ? group.b() : group.a();
			screens.F().a(group.e(), buddy, chatroom);
			String text = "";
			// If the last node is a link, its text becomes the reply's initial text.
			Node lastNode = conv.o().isEmpty() ? null : (Node) conv.o().lastElement();
			if (lastNode instanceof LinkItem) {
				text = ((LinkItem) lastNode).g();
			}
			screens.F().b(text);
			((EmoSelectList) screens.b("emoselect")).a(group.e().b(), null);
			screens.a(ScreenId.b, true);
			if (group.c().size() >= 2) {
				if (group.a() != null) {
					core.m().a(group, true);
				}
			} else {
				Buddy member = group.h();
				if (member != null) {
					core.m().a(member, true);
				}
			}
		} else if (e.b() == Event.m) {
			screens.O();
			screens.a("settings_general", "settings_general_main");
			return;
		} else if (e.b() == Event.n) {
			screens.D().j();
			return;
		} else if (e.b() == Event.p) {
			EmoSelectList emoSelect = (EmoSelectList) screens.H();
			Conversation conv = emoSelect.l();

			if (conv != null) {
				screens.a("contactstree", "contactstree_main", false);
				((ContactPicture) screens.a(ScreenId.a).b()).b(conv);
			} else {
				screens.a("contactstree", "contactstree_main", false);
				screens.a(ScreenId.b, true);
			}
			return;
		} else if (e.b() == Event.o) {
			String emoticon = ((EmoSelectList) screens.H()).g();
			Conversation conv = ((EmoSelectList) screens.H()).l();

			if (conv == null) {
				screens.F().a(emoticon);
				screens.a("contactstree", "contactstree_main", false);
				screens.a(ScreenId.b, true);
			} else {
				screens.a("contactstree", "contactstree_main", false);
				((ContactPicture) screens.a(ScreenId.a).b()).b(conv);
				if (conv instanceof GroupConversation && core.o().t()) {
					((GroupConversation) conv).b().b(emoticon);
					screens.a(ScreenId.a, false);
					screens.b(conv.g());
				} else {
					handleCommand(new Event(null, 4, emoticon));
				}
			}
			return;
		} else if (e.b() == Event.aC) {
			if (screens.C() == ScreenId.c) {
				screens.a("settings_general", "settings_general_main");
			} else {
				screens.a(screens.I(), true); 
			}
			return;
		} else if (e.b() == Event.q) {
			Form form = screens.a("settings_general_main");
			ContactsPanel cv = screens.D();

			// Settings are read from the form and saved in this order; preferences.b() at the end
			// stores them.
			boolean hideOffline = ((CheckBoxItem) form.c("hideoffline")).k();
			int sortBy = ((ListSetting) form.c("sortby")).k().k();
			int showBy = ((ListSetting) form.c("showby")).k().k();

			preferences.a(sortBy, showBy, hideOffline);
			int currentCustomColor = ((ListSetting) form.c("customColor")).k().k();
			// The colour scheme is reapplied only on change.
			if (currentCustomColor != preferences.u()) {
				preferences.e(currentCustomColor);
				strings.d(currentCustomColor);
			}
			if (cv != null) {
				cv.a(sortBy, showBy, hideOffline, true);
				screens.a(ScreenId.a).a(cv);
			}

			boolean siDirectTextInput = ((CheckBoxItem) form.c("directTextInput")).k();
			// Turning direct text input off removes group conversations with no history. They are
			// collected first and removed after, because the Vector is being enumerated.
			if (preferences.t() && !siDirectTextInput) {
				Vector discardedInstantMsg = new Vector(screens.G().size());
				// Remove instant messaging chats with empty history
				Enumeration enumGroups = screens.G().elements();
				while (enumGroups.hasMoreElements()) {
					ChatSession group = (ChatSession) enumGroups.nextElement();
					Conversation conv = group.d();
					if (conv instanceof GroupConversation) {
						GroupConversation groupConv = (GroupConversation) conv;
						if (groupConv.o().isEmpty()) {
							discardedInstantMsg.addElement(group);
						}
					}
				}
				for (int i = 0; i < discardedInstantMsg.size(); i++) {
					ChatSession group = (ChatSession) discardedInstantMsg.elementAt(i);
					screens.G().removeElement(group);
					screens.E().c(group.d());
				}
			}
			preferences.f(siDirectTextInput);
			preferences.c(((VolumeSetting) form.c("sound")).f());
			// The sound level i() is scaled to a percentage, e.g. level 7 gives 100 * 7 / 10 = 70.
			SoundPlayer.a().a(100 * preferences.i() / 10);
			// Vibration counts as off on devices where SoundPlayer.c() is false.
			boolean siVibra = SoundPlayer.a().c() ? ((CheckBoxItem) form.c("vibra")).k() : false;
			if (siVibra != preferences.k()) {
				preferences.c(siVibra);
				SoundPlayer.a().a(siVibra);
				Tracker.a().a(siVibra ? "vibon" : "viboff");
			}
			// The picture option counts as off when UserSettings.F() is false; switching it off
			// calls core.N().c().
			boolean siDP = UserSettings.F() ? ((CheckBoxItem) form.c("showdp")).k() : false;
			if (siDP != preferences.E()) {
				preferences.i(siDP);
				if (!siDP) {
					core.N().c();
				}
			}
			preferences.h(((CheckBoxItem) form.c("blockSpimMsgs")).k());

			boolean showRecent = ((CheckBoxItem) form.c("showrecentchats")).k();
			boolean old = preferences.v();
			preferences.g(showRecent);
			// The screen is rebuilt only when the recent-chats setting changed.
			if (old != showRecent) {
				screens.j();
			}
			boolean siDYK = ((CheckBoxItem) form.c("showdyk")).k();
			if (siDYK != preferences.o()) {
				preferences.d(siDYK);
				Tracker.a().a(siDYK ? "showdyk" : "hidedyk");
			}
			Form eaForm = screens.a("settings_ea_main");
			saveStatus(eaForm);
			saveNickname(eaForm);

			core.Q();
			preferences.b();
			if (preferences.y()) {
				LifestreamAccess.a().d();
			}
			screens.m();
			return;
		} else if (e.b() == Event.r) {
			TextItem usernameField = (TextItem) screens.b("add_buddy").c("username");
			ListSetting sessionSelector = (ListSetting) screens.b("add_buddy").c("buddysession");
			Account account = (Account) sessionSelector.k().l();
			String username = usernameField.l();
			// The username is checked by the account's network before anything is sent.
			if (!account.b().c(username)) {
				alerts.b(new Message("invalidbuddy", strings.a("%TXT_T_NOTADDBUDDY%"), strings.a("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
				return;
			}
			int idx;
			if (account.b() == Network.b && (idx = username.indexOf("@yahoo.")) > 0) {
				username = username.substring(0, idx);
			}
			ListSetting buddygroupSelector = (ListSetting) screens.b("add_buddy").c("buddygroup");
			String name = "";
			if (buddygroupSelector.p()) {
				ContactEntry group = (ContactEntry) buddygroupSelector.k().l();
				// An empty group name sends "" so the buddy is added without a group.
				if (!group.a().equals("")) {
					name = group.a();
				}
			}
			core.m().b(account, username, name);
			screens.a("contactstree", "contactstree_main", true);
		} else if (e.b() == Event.s) {
			screens.a("contactstree", "contactstree_main", true);
			return;
		} else if (e.b() == Event.v || e.b() == Event.w) {
			boolean canceled = e.b() == Event.w;
			if (canceled) {
				markQuickTexts(false);
			} else {
				Tracker.a().a("qtext");
			}

			// The selected quick text is read before any screen change changes screens.H().
			String val = ((ActionItem) screens.H()).g();
			if (screens.I() == ScreenId.c) {
				screens.a(screens.I(), true);
			} else if (screens.I() == ScreenId.b) {
				screens.a("contactstree", "contactstree_main", false);

				if (lastBuddy != null) {
					screens.E().b(lastBuddy);
				}

				if (!canceled) {
					screens.F().a(val);
				}
				screens.a(screens.I(), true);
			} else {
				screens.a("contactstree", "contactstree_main", false);
				if (lastBuddy != null) {
					screens.E().b(lastBuddy);
					// With t() set and a group conversation, the text goes into the conversation's
					// input and the method returns without sending.
					if (lastBuddy instanceof GroupConversation) {
						if (core.o().t()) {
							if (!canceled) {
								((GroupConversation) lastBuddy).b().b(val);
							}

							screens.E().b(lastBuddy);
							screens.a(ScreenId.a, false);
							screens.b(lastBuddy.g());
							return;
						}
					}
				}
				if (!canceled) {
					handleCommand(new Event(null, 4, val));
				}
			}
		} else if (e.b() == Event.al) {
			((AccountEditScreen) screens.H()).f();
			return;
		} else if(e.b() == Event.x) {
			showProfile((Buddy)e.d(), e);
			lastBuddy = screens.E().k();
			screens.a("contactstree", "profile", true);
			Tracker.a().a("viewprofile");
		} else if(e.b() == Event.ar) {
			choosePictureSource(e);
		} else if (e.b() == Event.y) {
			Form form = screens.b("profile");
			AvatarItem np = (AvatarItem) form.c("picture");
			// Clearing the profile picture before leaving means the next profile does not show a
			// previous buddy's image.
			np.b((String)null);

			screens.a("contactstree", "contactstree_main", true);
			screens.E().b(lastBuddy);
			return;
		} else if (e.b() == Event.z) {
			ChatSession group = (ChatSession) screens.E().k().a();
			String chatroom = group.a() == null ? group.b() : group.a();
			screens.F().a(group.e(), null, chatroom);
			alerts.a(false);
			((EmoSelectList) screens.b("emoselect")).a(group.e().b(), group.d());
			screens.a("contactstree", "emoselect", true);
			return;
		} else if (e.b() == Event.I) {
			ChatSession group = (ChatSession) screens.E().k().a();
			String chatroom = group.a() == null ? group.b() : group.a();
			screens.F().a(group.e(), null, chatroom);
			alerts.a(false);
			lastBuddy = screens.E().k();
			screens.a("contactstree", "quicktexts", true);
			return;
		} else if (e.b() == Event.A) {
			alerts.a(false);
			ChatSession group = (ChatSession) screens.E().k().a();
			core.m().a(group);
			screens.a(screens.E().k(), "`c808080`" + strings.a("%TXT_YOUSENTNUDGE%"), null);
			screens.l();
			return;
		} else if (e.b() == Event.C) {
			alerts.a(false);
			Conversation conv = screens.E().k();
			ChatSession group = (ChatSession) conv.a();
			if (conv instanceof GroupConversation) {
				GroupConversation gc = (GroupConversation) conv;
				// Closing a chat resets its f() flag and adds the one-to-one partner to recent
				// chats when j() is set.
				if (gc.f()) {
					gc.b(false);
				}
				if (gc.j()) {
					RecentChats.a().a(group.h());
				}
				
			}
			// The server is told only for networks with v() or named groups.
			if (group.e().b().v() || group.a() != null) {
				core.m().b(group);
			}
			screens.G().removeElement(group);
			screens.E().c(screens.E().k());
			return;
		}  else if (e.b() == Event.D) {
			showAddBuddy(e);
			return;
		} else if (e.b() == Event.E) {
			alerts.a(false);
			Buddy buddy = (Buddy) e.d();
			Message del = new Message("delete", strings.a("%TXT_T_SURETODELETE%"), strings.a("%TXT_SURETODELETE%") + "\n" + buddy.b(), "warning", 1, this, buddy);
			alerts.b(del);
			return;
		}  else if (e.b() == Event.F) {
			alerts.a(false);
			Buddy buddy = (Buddy) e.d();
			buddy.a(!buddy.m());
			core.m().b(buddy);
			screens.l();
			return;
		} else if (e.b() == Event.B) {
			showInviteBuddy();
			return;
		} else if (e.b() == Event.H) {
			// lastBuddy must be set here; it is set by showInviteBuddy before this screen opens.
			if (lastBuddy.toString().equals("contactstree")) {
				screens.a("contactstree", "contactstree_main", true);
			} else {
				screens.a("contactstree", "contactstree_main", false);
				screens.E().b(lastBuddy);
			}
		} else if (e.b() == Event.G) {
			inviteBuddies();
			screens.a("contactstree", "contactstree_main", false);
			screens.E().b(lastBuddy);
		} else if (e.b() == Event.J) {
			alerts.a(false);
			Conversation conv = screens.E().k();
			ChatSession group = (ChatSession) conv.a();
			ScrollItem participants = (ScrollItem) group.g().firstElement();
			// The colour prefix is "`c0`", because Integer.toString(0, 16) is "0".
			StringBuffer text = new StringBuffer("`c" + Integer.toString(0, 16) + "`"
					+ strings.a("%TXT_PARTICIPANTS%") + "\n\n");

			Enumeration members = group.c().elements();
			while (members.hasMoreElements()) {
				String buddyName = (String) members.nextElement();
				// A member with no Buddy entry is listed by raw id.
				Buddy buddy = core.C().a(buddyName, group.e());
				text.append(buddy == null ? buddyName : buddy.f());
				text.append('\n');
			}
			participants.a(text.toString());
			conv.a(group.g());
			ConfigSource cs = ((GroupConversation)conv).b();
			if (cs != null) {
				cs.b(true);
			}
			screens.E().c();
			screens.b(participants);
			// The participants view starts at the top.
			conv.q(0);
			conv.r(0);
		} else if (e.b() == Event.K) {
			Conversation conv = screens.E().k();
			ChatSession group = (ChatSession) conv.a();
			Vector nodes = group.f();
			conv.a(nodes);
			ConfigSource cs = ((GroupConversation)conv).b();
			if (cs != null) {
				cs.b(false);
			}

			screens.E().c();
			screens.b(conv.g());
			return;
		} else if (e.b() == Event.L) {
			if (screens.C() == ScreenId.c) {
				screens.a("settings_general", "aboutpanel");
				return;
			}

			ScrollItem scrollTextBox = (ScrollItem) screens.a(ScreenId.d).b().c("text");
			screens.a(ScreenId.d).a(scrollTextBox);
			screens.a(ScreenId.d).b().c();
			screens.a(ScreenId.d, true);
			return;
		} else if (e.b() == Event.M) {
			showSendSms(e);
			Tracker.a().a("smsinvite");
			return;
		} else if (e.b() == Event.N) {
			core.D();
			screens.a(ScreenId.e, true);
			return;
		} else if (e.b() == Event.O) {
			core.E();
			core.x().a();

			// A failed connection test drops the connection manager before the alert, so a retry
			// builds a new one.
			ConnectionManager cm = core.m();
			if (cm != null) {
				cm.a(true);
			}
			core.a((ConnectionManager) null);
			Message msg = new Message("connTestFailed", strings.a("%TXT_CT_FAILED1%"), strings.a("%TXT_CT_FAILED2%"), "warning", 5, this, null);
			alerts.b(msg);
			return;
		} else if (e.b() == Event.P) {
			screens.a(ScreenId.f, true);
			return;
		} else if (e.b() == Event.R) {
			ListSetting ls = (ListSetting) screens.a(ScreenId.f).b().c("language");
			ActionItem language = (ActionItem) ls.k().o().elementAt(ls.k().k());
			Message msg = new Message("confirmlanguage", strings.a("%TXT_SURE%"), language.g(), "question", 2, this, null);
			alerts.b(msg);
			return;
		} else if (e.b() == Event.S) {
			core.x().a();
			screens.a(ScreenId.f, true);
			return;
		} else if (e.b() == Event.Q) {
			alerts.a(false);
			try {
				// Errors from platformRequest are ignored, and core.j() then does not run.
				AppMIDlet.c().platformRequest(AppSettings.a("http://m.messenger.example"));
				core.j();
			} catch (Exception es) {return;}
			return;
		} else if (e.b() == Event.V) {
			screens.b(false);
			core.m().b(false);
			accountManager.b();
			return;
		} else if (e.b() == Event.W) {
			screens.b(false);

			// Each pass removes the first account through core.d, so the loop ends only when the
			// shared list is empty.
			while (accounts.isEmpty() == false) {
				Account account = (Account) accounts.firstElement();
				accountManager.a(account, false);
				core.d(account);
			}
			final ConnectionManager cm = core.m();
			if (cm != null) {
				cm.f();
				cm.a(false);
				core.a((ConnectionManager) null);
			}
			screens.f((Node) null);
			screens.a(ScreenId.h, true);
			return;
		} else if (e.b() == Event.Z) {
			com.ralnerex.messenger.Account presence = core.A();
			int mode = 0;
			UserSettings settings = core.o();
			long prevState = settings.z();
			int yesCount = settings.A();
			int isReminded = settings.B();

			// Reminders apply only after a first reminder (prevState > 0), with no earlier decline
			// (isReminded 0) and yesCount not negative.
			if (yesCount > -1 && isReminded == 0 && prevState > 0) {
				long currState = System.currentTimeMillis();

				// ask again two days after the first reminder, then every day
				if ((yesCount == 0 && currState - prevState > 172800000L) ||
					(yesCount > 0 && currState - prevState > 86400000L)) {
						// Mode 1 asks up to ten times; from the tenth answer on, mode 2 is shown
						// and the counter and time stop advancing.
						mode = yesCount < 10 ? 1 : 2;
						
						if (yesCount < 10) {
							settings.a(currState);
							settings.a((byte) (++yesCount));
						}

				}
			}

			if (mode == 0) {
				startSignIn(presence);
			} else {
				Form questionaire = (Form) screens.a(ScreenId.v).b();
				// The mode is stored on the form so the questionnaire knows which variant it
				// shows.
				questionaire.a("age_gender", new Integer(mode));

				GenderSetting gender = (GenderSetting) questionaire.c("gender");
				gender.i(0);

				TextItem age = (TextItem) questionaire.c("age");
				age.i(0);

				StarRatingItem rating = (StarRatingItem) questionaire.c("ratings");
				rating.i(0);

				screens.a(ScreenId.v, true);
			}
		} else if (e.b() == Event.af) {
			signInFailed();
			return;
		} else if (e.b() == Event.aG) {
			if (screens.H() instanceof ContactsPanel) {
				AdSource bannerAd = core.d().b(0);
				AdManager.a(bannerAd);
			}
		} else if (e.b() == Event.ae) {
			screens.a("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.b() == Event.aQ) {
			screens.a("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.b() == Event.aP) {
			if (saveRalnerexAccount()) {
				screens.a("settings_accounts", "settings_accounts_main");
			} else {
				screens.a("settings_accounts", "edit_ralnerex");					
			}
			return;
		} else if (e.b() == Event.ad) {
			savePresenceAccount();
			screens.a("settings_accounts", "settings_accounts_main");
			return;
		} else if (e.b() == Event.ag) {
			if (saveNetworkAccount()) {
				screens.a("settings_accounts", "settings_accounts_main");
			}
			return;
		} else if (e.b() == Event.an) {
			screens.a("settings_accounts", "settings_accounts_main");
			return;				
		} else if (e.b() == Event.ap) {
			((EmoSelectList) screens.b("emoselect")).b(true);
			screens.a("contactstree", "emoselect", true);
			alerts.b(new Notice("emo_dl_started", strings.a("%TXT_DOWNLOADING_EMO%"), "info", this, null, alerts));
			String name = TextCodec.b(((EmoSelectList) screens.b("emoselect")).f());
			core.y().b(this, name);
		} else if (e.b() == Event.aq) {
			screens.a("contactstree", "emoselect", true);
			return;
		} else if (e.b() == Event.am) {
			if (screens.C() == ScreenId.c) {
				lastBuddy = null;
				markQuickTexts(true);
			} else {
				lastBuddy = screens.E().k();
			}
			screens.a("contactstree", "quicktexts", true);
			return;
		} else if (e.b() == Event.aw) {
			((ClickableItem) screens.H()).z();
			screens.l();
			return;
		} else if (e.b() == Event.ax) {
			showSendSms(e);
			Tracker.a().a("smsoffline");
			return;
		} else if (e.b() == Event.az) {
			screens.a("contactstree", "contactstree_main", true);
			return;
		} else if (e.b() == Event.ay) {
			sendSms();
		} else if (e.b() == Event.aA) {
			String sendType;
			if (e.c() != null && e.c() instanceof Integer && ((Integer) e.c()).intValue() == Event.M) {
				sendType = strings.a("%TXT_SMSSUCCESS%");
			} else {
				sendType = strings.a("%TXT_SEND_SMS_SUCCESS%");
			}
			alerts.b(new Notice("smsok", sendType, "info", this, null, alerts));
		} else if (e.b() == Event.aB) {
			String sendType;
			if (e.c() != null && e.c() instanceof Integer && ((Integer) e.c()).intValue() == Event.M) {
				sendType = strings.a("%TXT_SMSFAILED%");
			} else {
				sendType = strings.a("%TXT_SEND_SMS_FAIL%");
			}

			alerts.b(new Message("smsfailed", strings.a("%TXT_ALERT%"), sendType, "warning", 0, this, null));
		} else if (e.b() == Event.u) {
			boolean multiChat = core.o().t();
			Conversation currentConv = screens.E().k();
			String msg = null;
			ChatSession group = null;
			if (multiChat && currentConv instanceof GroupConversation) {
				ConfigSource input = ((GroupConversation) currentConv).b();
				msg = input.b();
				group = (ChatSession) currentConv.a();
				input.a("");
				((GroupConversation) currentConv).b(false);
			}
			// Without direct input the conversation holds no typed text to send.
			if (group == null) {
				return;
			}
			String chatroom = group.a() == null ? group.b() : group.a();
			openChatForAccount(msg, chatroom, group.e(), group.h());
		} else if (e.b() == Event.aI) {
			screens.m();
		} else if (e.b() == Event.aJ) {
			screens.a(ScreenId.s, true);
		} else if (e.b() == Event.aK) {
			screens.a("contactstree", "contactstree_main", true);
		} else if (e.b() == Event.aR) {
			if (e.d() != null && e.d() instanceof LifestreamEntry) {
				Conversation c = screens.E().k() instanceof GroupConversation ? screens.E().k() : null;
				core.M().a((LifestreamEntry) e.d(), c);
			}
		} else if (e.b() == Event.aS) {
			Conversation conv = core.M().c();
			core.M().a((Conversation) null);
			if (conv == null) {
				screens.a("lifestream", "lifestream_main", true);
			} else {
				screens.E().b(conv);
				alerts.a(true);
			}
		} else if (e.b() == Event.aT) {
			if (e.c() instanceof LifestreamEntry) {
				LifestreamEntry entry = (LifestreamEntry) e.c();

				if (entry != null) {
					screens.F().a(entry);
					screens.a(ScreenId.b, true);
				}
			}
		} else if (e.b() == Event.aU || e.b() == Event.aV) {
			boolean isLike = e.b() == Event.aU;
			if (e.c() instanceof LifestreamEntry) {
				LifestreamEntry entry = (LifestreamEntry) e.c();

				if (entry != null && entry.e() != null) {
					core.m().a(entry.e(), entry.b(), isLike);
				}
			}
		} else if (e.b() == Event.aW) {

		} else if (e.b() == Event.aX) {
			alerts.a(true);
			Form setupProviderForm = (Form) screens.a(ScreenId.r).b();
			showNetworkLogin("true".equals(setupProviderForm.d("setup_in_progress")), (Network) e.d());
		} else if (e.b() == Event.aY) {
			alerts.a(true);
			Form friendNetworkRegistrationForm = (Form) screens.a(ScreenId.t).b();

			Network n = (Network) friendNetworkRegistrationForm.d("provider");
			String username = ((TextItem) friendNetworkRegistrationForm.c("username")).l();
			String password = ((TextItem) friendNetworkRegistrationForm.c("password")).l();

			Account newAccount = new Account(n, username);
			newAccount.e(password);

			core.e(newAccount);
			screens.a(ScreenId.u, false);
			screens.l();
		} else if (e.b() == Event.aZ) {
			Form setupProviderForm = (Form) screens.a(ScreenId.r).b();
			startProviderSetup("true".equals(setupProviderForm.d("setup_in_progress")));
		} else if (e.b() == Event.ba) {
			Form form = (Form) screens.a(ScreenId.v).b();
			GenderSetting gender = (GenderSetting) form.c("gender");
			Validator.a(gender);
			
			TextItem age = (TextItem) form.c("age");
			Validator.a(age);

			StarRatingItem ratings = (StarRatingItem) form.c("ratings");
			Validator.a(ratings);

			// Validation state 2 means valid; sign-in starts only when all three fields pass.
			if (gender.f() == 2 && age.f() == 2 && ratings.f() == 2) {
				String selectedGender = gender.b();
				String filledAge = age.l();

				UserSettings settings = core.o();
				// The age field is stored with Integer.parseInt, so it only passes when the
				// validator accepted a number.
				settings.f(Integer.parseInt(filledAge));
				settings.f(selectedGender);
				settings.g(ratings.l());
				startSignIn(core.A());
			}
		} else if (e.b() == Event.bb) {
			startSignIn(core.A());
		} else if (e.b() == Event.bc) {
			core.a((com.ralnerex.messenger.Account) null);
			preferences.a(false);
			startProviderSetup(false);
		} else if (e.b() == Event.bd) {
			refreshMainScreen(false, true);
		}
	}

	/**
	 * Saves the changes made on the edit network screen.
	 */
	private boolean saveNetworkAccount() {
		Node node = screens.a("edit_network");
		ListSetting providerSelector = (ListSetting) node.c("provider");
		String username = ((TextItem) node.c("username")).l();
		String password = ((TextItem) node.c("password")).l();
		boolean autoSignIn = ((CheckBoxItem) node.c("autosignin")).k();
		Account account = (Account) providerSelector.a();
		Network network = Network.a(providerSelector.k().k());

		// A different network means a new account: it is validated, the old one removed and the
		// new one added, then stored on the selector.
		if (network != account.b()) {
			Account tempAccount = new Account(network, username);
			tempAccount.e(password);

			int ret = MessengerApp.a(tempAccount);
			if (ret != 0) {
				String err = ret == 1 ? "INVALID_EMAIL" : ret == 3 ? "M_ACC_EXISTS" : "M_NOTALLDETAILS";
				if (ret == 1) {
					((TextItem) node.c("username")).i(1);
				}
				alerts.b(new Message("details", strings.a("%TXT_INVALIDENTRY%"), strings.a("%TXT_" + err + "%"), "warning", 0, this, null));
				return false;
			}
			((TextItem) node.c("username")).i(0);
			core.m().b(account);
			core.m().a(tempAccount, core.A());
			providerSelector.a(tempAccount);
		} else {
			if (username.toLowerCase().equals(account.l().toLowerCase())) {
				// "********" is the placeholder put in by editAccount, so it and an empty field
				// both mean the password is unchanged.
				if (!password.equals("") && !password.equals("********")) {
					account.b(autoSignIn);
					account.e(password);
					core.m().a(account, core.A(), null);
				} else {
					// With the password unchanged, an update is sent only if auto sign-in changed;
					// the empty password passed with it means "keep current".
					if (autoSignIn != account.n()) {
						account.b(autoSignIn);
						account.e("");
						core.m().a(account, core.A(), null);
					}
				}
			} else {
				// A new username on the same network must pass the network's check; the update
				// passes the new name before it is set on the account.
				if (!account.b().c(username)) {
					((TextItem) node.c("username")).i(1);
					alerts.b(new Message("invalidentry", strings.a("%TXT_INVALIDENTRY%"), strings.a("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
					return false;
				}
				((TextItem) node.c("username")).i(2);
				account.b(autoSignIn);
				if (!password.equals("") && !password.equals("********")) {
					account.e(password);
				} else {
					account.e("");
				}
				core.m().a(account, core.A(), username);
				account.d(username);
			}
		}
		return true;
	}

	private boolean savePresenceAccount() {
		Node node = screens.a("edit_presence");
		boolean autoSignIn = ((CheckBoxItem) node.c("autosignin")).k();
		Account account = (Account) ((ActionItem) node.c("username")).a();

		// Accounts with d() 3 or 0 may change their password here; others only change auto
		// sign-in.
		if (account.d() == 3 || account.d() == 0) {
			String password = ((TextItem) node.c("password")).l();
			if (!password.equals("") && !password.equals("********")) {
				account.b(autoSignIn);
				account.e(password);
				core.m().a(account, core.A(), null);
			} else {
				if (autoSignIn != account.n()) {
					account.b(autoSignIn);
					account.e("");
					core.m().a(account, core.A(), null);
				}
			}
		} else {
			if (autoSignIn != account.n()) {
				account.b(autoSignIn);
				core.m().a(account, core.A(), null);
			}
		}
		return true;
	}

	private void startSignIn(com.ralnerex.messenger.Account presence) {
		Vector tasks = core.z();
		// Pending tasks are cleared and core.n() runs before the new sign-in task is set; the
		// connection's d() entry is then queued.
		tasks.removeAllElements();
		core.n();
		SignInTask task = new SignInTask(this, presence);
		core.a(task);
		tasks.addElement(core.m().d());

		screens.a(ScreenId.u, true);
		Timer signInTimeoutTimer = new Timer();
		// If sign-in has not finished after 90000 ms (90 seconds), SignInTimeout runs; the timer
		// is handed to core so it can be cancelled.
		signInTimeoutTimer.schedule(new SignInTimeout(this), 90000L);
		core.a(signInTimeoutTimer);
	}

	private void signIn(Account account) {
		core.m().a(account, core.A().i());
		// Sets the account state to 1 right after the sign-in request.
		account.a(1);
		screens.l();
	}

	private void markQuickTexts(boolean markQT) {
		Form qt = screens.b("quicktexts");
		Vector nodes = qt.o();
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.elementAt(i) instanceof AccountEditScreen) {
				AccountEditScreen qte = (AccountEditScreen) nodes.elementAt(i);
				qte.i(markQT);
			}
		}
	}

	private void showSendSms(Event e) {
		FileExplorer sendSMSForm = (FileExplorer) screens.b("send_sms");

		ActionItem title = sendSMSForm.m();

		TextItem destination = (TextItem) sendSMSForm.c("phonenumber");
		destination.e("");
		TextItem text = (TextItem) sendSMSForm.c("textmessage");
		ActionItem warn = (ActionItem) sendSMSForm.c("sms_warning");
		warn.h(0x666666);
		Node inviteText = sendSMSForm.c("invite_friend_instructions");
		// Invite mode (Event.M) adds the instruction row once at index 1 and locks the text; plain
		// SMS mode removes it and allows editing.
		if (e.b() == Event.M) {
			if (inviteText == null) {
				ActionItem instruction = new ActionItem("invite_friend_instructions", strings.a("%TXT_SMSINSTRUCTION%"), core.q());
				instruction.a(true);
				sendSMSForm.a(instruction, 1);
			}

			destination.f(strings.a("%TXT_SMSNONUMBER%"));
			title.a(strings.a("%TXT_SMSAFRIEND%"));
			text.f(strings.a("%TXT_SMS_CONTENT%"));
			// The invite text ends with a quotation mark.
			text.e(strings.a("%TXT_SMSTEXT%") + "\"");
			text.d(false);
		} else {
			if (inviteText != null) {
				sendSMSForm.c(inviteText);
			}

			destination.f(strings.a("%TXT_PHONE_NUMBER%"));
			title.a(strings.a("%TXT_SEND_TEXT_MESSAGE%"));

			text.f(strings.a("%TXT_MESSAGE%"));
			text.e(strings.a("%TXT_SEND_SMS_TXTMESSAGE%"));
			text.d(true);
		}
		screens.a("contactstree", "send_sms", true);
	}

	private void editAccount(Event e) {
		if (e.c() instanceof com.ralnerex.messenger.Account) {
			com.ralnerex.messenger.Account presence = (com.ralnerex.messenger.Account) e.c();

			Node f = screens.a("edit_ralnerex");
			ActionItem username = (ActionItem) f.c("username");
			username.a("`istatus_normal_ralnerex` " + presence.l());
			username.m(1);
			screens.a("settings_accounts", "edit_ralnerex");
		} else {
			Account account = null;

			if (e.c() instanceof Account) {
				account = (Account) e.c();
			}

			if (account == null) {
				account = screens.M().c();
			}

			if (account == null) {
				return;
			}

			// With one account or fewer, an account with g() cannot be edited.
			boolean showExecuteNWMsg = MessengerApp.a().a(true).size() > 1;

			if (!showExecuteNWMsg && account.g()) { 
				return;
			}
			
			// Network e_2 only shows a "not supported" screen.
			if (account.b() == Network.e_2) {
				Node nw = screens.a("nw_not_sup");
				((ActionItem) nw.c("username")).a(account.l());
				((ActionItem) nw.c("username")).a(new IconRef(account.b().o() + "_grey", 1));
				ScrollItem nwMsg = (ScrollItem) nw.c("scroll");
				String msg = strings.a("%TXT_NW_NOT_SUP%");
				// The translation may use "{0}" or "(0)"; both are 3 characters, so idx + 3 skips
				// the placeholder.
				int idx = msg.indexOf("{0}");
				if (idx == -1) {
					idx = msg.indexOf("(0)");
				}
				if (idx != -1) {
					msg = msg.substring(0, idx) + account.o() + msg.substring(idx + 3);
				}
				nwMsg.a("\n\n`cfa5800`" + msg + "\n\n`c282828`" + strings.a("%TXT_NW_SUP%") + " " + Network.d());
				screens.a("settings_accounts", "nw_not_sup");
				return;
			}

			// Signed-in accounts (d() other than 3 or 0), accounts with k() and network c accounts
			// use the presence editor; others use the full network editor.
			if (account.d() != 3 && account.d() != 0 || account.k() || account.b().equals(Network.c)) {
				Node editPresence = screens.a("edit_presence");
				ActionItem currentAccountDisplayName = (ActionItem) editPresence.c("username");
				currentAccountDisplayName.a(Network.a(account));
				currentAccountDisplayName.m(1);

				TextItem password = (TextItem) editPresence.c("password");
				password.e("********");

				CheckBoxItem autoSignIn = (CheckBoxItem) editPresence.c("autosignin");
				autoSignIn.c(account.n());

				((ActionItem) editPresence.c("signbutton_pres")).a(account);
				((ActionItem) editPresence.c("deletebutton_pres")).a(account);

				password = (TextItem) editPresence.c("password");	
				if (account.d() != 3 && account.d() != 0) {
					password.g(false);
					((ActionItem) editPresence.c("signbutton_pres")).a(strings.a("%TXT_SIGNOUT%"));
				} else {
					// Network c accounts never show a password field.
					password.g(!(account.b().equals(Network.c)));
					((ActionItem) editPresence.c("signbutton_pres")).a(strings.a("%TXT_SIGNIN%"));
				}

				ActionItem disabledAccountDisplayName = (ActionItem) editPresence.c("username");
				disabledAccountDisplayName.a(account);

				screens.a("settings_accounts", "edit_presence");
				screens.A();
				return;

			} else {
				Node builder = screens.a("edit_network");
				ListSetting providerSelector = (ListSetting) builder.c("provider");
				providerSelector.a(account);
				// The provider list is rebuilt with one label per network, and the account's own
				// network is preselected.
				providerSelector.k().d_();

				((ActionItem) builder.c("signbutton_net")).a(account);
				((ActionItem) builder.c("signbutton_net")).a(strings.a("%TXT_SIGNIN%"));

				Enumeration networks = Network.a();
				while (networks.hasMoreElements()) {
					Network nw = (Network) networks.nextElement();
					String label = "`i" + nw.o() + "` " + strings.a("%TXT_" + nw.o().toUpperCase() + "%");
					providerSelector.k().a(label);
					if (nw == account.b()) {
						providerSelector.b(label);
					}
				}
				String IDNAME = "%TXT_IDNAME_" + account.b().toString().toUpperCase() + "%";
				String identity = strings.a(IDNAME);
				if (identity.equals(IDNAME)) {
					identity = strings.a("%TXT_IDNAME_DEFAULT%");
				}

				TextItem id = (TextItem) builder.c("username");
				id.f(identity);
				id.e(account.l());
				id.i(0);

				TextItem password = ((TextItem) builder.c("password"));
				// The placeholder lets saveNetworkAccount tell "unchanged" from a new password.
				password.e("********");

				CheckBoxItem autoSignIn = ((CheckBoxItem) builder.c("autosignin"));
				autoSignIn.c(account.n());

				screens.a("settings_accounts", "edit_network");
			}
		}
	}

	private void showCamera(Event e) {
		if (e.d() != null && e.d() instanceof Buddy) {
			Buddy buddy = (Buddy) e.d();
			// A buddy in the payload uses the sender screen n, which uploads to that buddy;
			// without one, screen j sets the user's picture.
			screens.a(ScreenId.n, true);
			((FileSender) screens.a(ScreenId.n).b()).g();
			((FileSender) screens.a(ScreenId.n).b()).a(buddy);
		} else {
			screens.a(ScreenId.j, true);
			((FileSender) screens.a(ScreenId.j).b()).g();
		}
	}

	protected final void updateBuddyStatus(Buddy buddy, PresenceState lastStatus, Account account) {
		// An open profile of this buddy is refreshed in place.
		if (screens.f("profile")) {
			if (buddy.equals(screens.b("profile").a())) {
				showProfile(buddy, null);
			}
		}

		// Update status in Conversation object
		Conversation c = screens.a(account, buddy.b());

		if (c != null) {
			// A line is added only on a change to or from status g, meaning signed off or back in.
			if (lastStatus == PresenceState.g ||
				buddy.i() == PresenceState.g) {
				String buddyName = buddy.f();
				// Long names are shortened to 10 characters plus "...", e.g. "abcdefghijkl"
				// becomes "abcdefghij...".
				if (buddyName.length() > 10) {
					buddyName = buddyName.substring(0, 10) + "...";
				}

				if (buddy.i() == PresenceState.g) {
					screens.a(c, buddyName + " " + strings.a("%TXT_SIGNED_OFF%"), null);
				} else {
					screens.a(c, buddyName + " " + strings.a("%TXT_SIGNED_IN%"), null);
				}
			}
			
			if (c.a() instanceof ChatSession) {
				ChatSession group = ((ChatSession) c.a());
				group.b(buddy.f());
			}
		}
	}

	private void saveNickname(Form contactsDetails) {
		String nickname = ((TextItem) contactsDetails.c("nick")).l();

		// The nickname is sent only when the field's z() is true, and only to signed-in accounts
		// (d() 2) whose network has w().
		if (((TextItem) contactsDetails.c("nick")).z()) {
			core.A().c(nickname);

			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.elementAt(i);

				if (account.d() == 2 && account.b().w()) {
					core.m().b(account, nickname);
				}
			}
		}
	}

	private void showProfile(Buddy buddy, Event e) {
		Form contactDetails = screens.b("profile");
		ActionItem login = (ActionItem) contactDetails.c("displayname");
		ActionItem passport = (ActionItem) contactDetails.c("passport");
		ActionItem pmsg = (ActionItem) contactDetails.c("profilestatus");
		ActionItem medium = (ActionItem) contactDetails.c("pmsg_title");
		ActionItem pmsg_text = (ActionItem) contactDetails.c("pmsg");
		AvatarItem picture = (AvatarItem) contactDetails.c("picture");

		contactDetails.a(buddy);

		picture.a(buddy);
		String url = buddy.k();
		if (url != null) {
			picture.a(url);
		} else {
			// A missing picture URL is requested from the server only when the profile is opened
			// by Event.x, not on status refresh.
			if (e != null && e.b() == Event.x) {
				core.m().c(buddy);
			}
		}

		picture.b(false);

		picture.f(1);
		picture.p(2);
		pmsg.a(buddy.p());

		login.a(buddy.f(), buddy.e().b());
		login.h(0x999999);
		passport.a(buddy.b());
		passport.h(0x999999);

		String text = buddy.l();
		// The personal message shows only when the buddy's status is not h or i_2 and the text is
		// not empty.
		if(buddy.i() != PresenceState.h && buddy.i() != PresenceState.i_2 && text != null && text.length() > 0) {
			medium.g(true);
			pmsg_text.g(true);
			pmsg_text.a(text, buddy.e().b());
			pmsg_text.h(0x999999);
		} else {
			medium.g(false);
			pmsg_text.g(false);
			pmsg_text.a("");
		}
	}

	private void inviteBuddies() {
		Form inviteForm = screens.b("invite_buddy");
		Account account;
		Conversation activeConversation = null;
		String identifier;
		boolean allowMultiInvite;
		Node node;

		// Without a named group, the first ticked buddy picks the account and network; that buddy
		// exists, as Invite is offered only while a box is ticked.
		if (!(lastBuddy.a() instanceof ChatSession) || ((ChatSession) lastBuddy.a()).a() == null) {
			Buddy buddy = null;
			Enumeration nodes = inviteForm.o().elements();

			while (nodes.hasMoreElements()) {
				node = (Node) nodes.nextElement();
				if (node instanceof CheckBoxItem && ((CheckBoxItem) node).k()) {
					buddy = (Buddy) ((CheckBoxItem) node).a();
					break;
				}
			}
			account = buddy.e();
			Network network = account.b();
			allowMultiInvite = network.k();
			identifier = network.a(buddy);

			// Networks with u() need a new conference conversation before invitations go out.
			if (network.u()) {
				activeConversation = screens.a(identifier, account, buddy.f());
				screens.E().b(activeConversation);
			}
		} else {
			activeConversation = lastBuddy;

			ChatSession group = (ChatSession) activeConversation.a();
			identifier = group.a();
			account = group.e();
			allowMultiInvite = account.b().k();
		}

		String members = "";
		Enumeration nodes = inviteForm.o().elements();
		while (nodes.hasMoreElements()) {
			node = (Node) nodes.nextElement();

			if (node instanceof CheckBoxItem && ((CheckBoxItem) node).k()) {
				Buddy buddy = (Buddy) ((CheckBoxItem) node).a();
				if (activeConversation != null) {
					screens.a(activeConversation, "`c808080`" + strings.a("%TXT_INVITINGCHAT%") + " " + buddy.f() + "...", null);
				}

				if (allowMultiInvite) {
					// Networks allowing multiple invites get one request with comma-separated ids;
					// others get one request per buddy.
					members = members + buddy.b() + ",";
				} else {
					core.m().a(account, identifier, buddy.b(), strings.a("%TXT_JOIN_CONFERENCE%"));
				}
			}
		}

		if (allowMultiInvite && members.length() > 0) {
			// Drop the trailing comma, e.g. "a,b," becomes "a,b".
			members = members.substring(0, members.length() - 1);
			core.m().a(account, identifier, members, strings.a("%TXT_JOIN_CONFERENCE%"));
		}
	}

	private void showInviteBuddy() {
		lastBuddy = screens.E().k();
		Account account = null;
		ChatSession group = null;
		Buddy buddy = null;

		if (screens.E().k().a() instanceof ChatSession) {
			group = (ChatSession) screens.E().k().a();
			account = group.e();
		} else if (screens.f("contactstree_main") && screens.D().f() instanceof Buddy) {
			buddy = (Buddy) screens.D().f();
			account = buddy.e();
		}

		Form inviteForm = screens.b("invite_buddy");
		inviteForm.d_();

		LifestreamStore sorted = new LifestreamStore(new BuddyComparator());
		Enumeration candidates = core.C().i().elements();

		while (candidates.hasMoreElements()) {
			Buddy candidate = (Buddy) candidates.nextElement();

			// Candidates are signed-in buddies of the same account, not already members of a named
			// group.
			if (candidate.e() == account && candidate.i() != PresenceState.g
					&& (group == null || group.a() == null || !group.c().contains(candidate.b()))) {
				sorted.d(candidate);
			}
		}

		Enumeration sortedBuddies = sorted.e();
		while (sortedBuddies.hasMoreElements()) {
			Buddy current = (Buddy) sortedBuddies.nextElement();

			boolean selected = false;
			// In a one-to-one chat the current partner is ticked in advance.
			if (group != null && group.a() == null && group.b().equals(current.b())) {
				selected = true;
			}

			CheckBoxItem cbi = new CheckBoxItem("", current.f(), this);
			cbi.a(current);
			cbi.d(inviteForm);
			inviteForm.o().addElement(cbi); 
			if (current == buddy || selected) {
				cbi.c(true);
			}
		}

		// With no candidates a single placeholder row is shown instead.
		if (inviteForm.o().size() == 0) {
			ActionItem withoutBuddy = new ActionItem("", strings.a("%TXT_NOBUDDIES%"), null);
			withoutBuddy.f(1);
			withoutBuddy.p(8);
			inviteForm.a(withoutBuddy);
		}

		inviteForm.c();
		screens.a("contactstree", "invite_buddy", true);
	}

	private void sendSms() {
		Form sendSMSForm = screens.b("send_sms");

		TextItem phoneNumberField = (TextItem) sendSMSForm.c("phonenumber");
		TextItem messageField = (TextItem) sendSMSForm.c("textmessage");

		String reciepient = phoneNumberField.l();
		String message = messageField.l();

		// Both fields must have text after trimming; values are sent trimmed.
		if (reciepient != null && !reciepient.trim().equals("") && message != null && !message.trim().equals("")) {
			Integer result = null;

			// Invite mode is known by the instruction row being there; its Event.M code comes back
			// with the result to pick the matching text.
			if (sendSMSForm.c("invite_friend_instructions") != null) {
				result = new Integer(Event.M);
			}

			AppServices.a(reciepient.trim(), message.trim(), screens, core.q(), result);
			screens.a("contactstree", "contactstree_main", false);
		} else {
			alerts.b(new Message("smsfailed", strings.a("%TXT_ALERT%"), strings.a("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
		}
	}

	private void showAddBuddy(Event e) {
		alerts.a(false);
		Account account = null;
		String username = null;

		if (e.d() instanceof ChatSession) {
			account = ((ChatSession) e.d()).e();
			username = ((ChatSession) e.d()).b();
		}
		ListSetting as = (ListSetting) screens.b("add_buddy").c("buddysession");
		TextItem tb = (TextItem) screens.b("add_buddy").c("username");
		as.k().f();
		Enumeration allAccounts;
		Account acct;
		int count = 0;
		int selected = 0;
		for (allAccounts = accounts.elements(); allAccounts.hasMoreElements();) {
			acct = (Account) allAccounts.nextElement();
			// Only signed-in accounts (d() 2) whose network has B() can add buddies; selected is
			// the index among those listed, not in the full account list.
			if (acct.d() == 2 && acct.b().B()) {
				as.k().b(acct.c(), acct);
				if (account == acct) {
					selected = count;
				}
				count++;
			}
		}
		as.h(selected);
		as.j();
		if (username != null) {
			tb.e(username);
		}
		screens.a("contactstree", "add_buddy", true);
	}

	private void saveStatus(Form sf) {
		int status = ((ListSetting) sf.c("status")).k().k();
		String message = ((TextItem) sf.c("custom")).l();

		com.ralnerex.messenger.Account presence = core.A();
		PresenceState statusObj = PresenceState.a(status, null);

		if (message != null) {
			message = message.trim();
		}

		// Status is sent when it changed, or when the edited message differs from the current one.
		if (presence.i() != statusObj ||
			(!presence.d(false).equals(message) && ((TextItem) sf.c("custom")).z())) {
			presence.a(statusObj);
	
			// The "click here" hint text counts as no message.
			if (message != null && !message.equals(strings.a("%TXT_CLICKHERE_PM%"))) {
				presence.a(message, true);
			} else {
				message = "";
				presence.a(null, true);
			}
			core.m().d(presence);
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.elementAt(i);
				// Each network builds its own status string; null means it is not sent to that
				// account.
				String string = account.b().a(statusObj, account.d(), message);

				if (string != null) {
					core.m().a(account, statusObj, string);
				}
			}
		}
	}

	private boolean saveRalnerexAccount() {
		Node node = screens.a("edit_ralnerex");
		String password1 = ((TextItem) node.c("password")).l();
		String password2 = ((TextItem) node.c("password2")).l();
		String email = ((TextItem) node.c("email")).l();
		boolean eNews = ((CheckBoxItem) node.c("newsletter")).k();
		String error = null;

		// A null e-mail is not checked; only a non-null but invalid one is an error.
		if (email != null && !Validator.a(email)) {
			((TextItem) node.c("email")).i(1);
			error = strings.a("%TXT_INVALID_EMAIL%");
		} else {
			((TextItem) node.c("email")).i(2);
		}

		if (password1 != null && password2 != null && password1.equals(password2)) {
			((TextItem) node.c("password")).i(2);
			((TextItem) node.c("password2")).i(2);
		} else {
			((TextItem) node.c("password")).i(1);
			((TextItem) node.c("password2")).i(1);
			String passwordError = strings.a("%TXT_INVALID_PASSWORDS%");
			// Both errors are joined on separate lines in one alert.
			error = error == null ? passwordError : error + "\n" + passwordError;
		}

		if (error != null) {
			alerts.b(new Message("invalidentry", strings.a("%TXT_T_NOTSAVEACCOUNT%"), error, "warning", 0, this, null));
			return false;
		} else {
			com.ralnerex.messenger.Account presence = core.A();
			boolean a = presence.a(email);
			boolean b = presence.b(eNews);
			boolean c = presence.e(password1);

			// An update is sent only when any field changed; the flags tell which ones.
			if (a || b || c) {
				core.m().a(presence, a, c, b);
			}
		}
		return true;
	}

	final AlertQueue getAlerts() {
		return alerts;
	}

	/**
	 * Synchronized with returnToLogin, so a timeout and another failure cannot run it at the same
	 * time.
	 */
	private synchronized void signInFailed() {
		returnToLogin(false);
	}

	protected final synchronized void returnToLogin(boolean displayAlert) {
		core.O();
		screens.a(screens.I(), true);
		if (displayAlert) {
			alerts.b(new Message("ea_login_error", strings.a("%TXT_ALERT%"), strings.a("%TXT_M_EA_LOGIN_FAILED%"), "warning", 0, this, null));
		}
	}

	private void resendPendingRequests() {
		core.n();
		Vector tasks = core.z();
		Enumeration e = tasks.elements();
		while (e.hasMoreElements()) {
			Hashtable info = (Hashtable) e.nextElement();
			core.m().b(info);
		}
		if (core.A() != null) {
			screens.a(ScreenId.t, true);
		} else {
			Validator.a();
		}
	}
	
	/**
	 * Handles the button pressed on the currently shown alert.
	 */
	private void handleAlertResult(Event e) {
		// The id of the shown alert picks the handler; unknown ids only close the alert.
		String message = alerts.a();
		FileSender fileSender = null;
		if (message.equals("imageok")) {
			alerts.a(false);
			fileSender = (FileSender) screens.a(ScreenId.j).b();

			// For "imageok", Event.g uploads the captured picture as the profile picture; any
			// other button retakes it.
			if (e.b() != Event.g) {
				screens.a(ScreenId.j, true);
				fileSender.g();
			} else {
				AvatarItem picture = (AvatarItem) screens.a("settings_ea_main").c("picture");
				picture.a((String) null);
				picture.k();
				byte[] imageData = fileSender.l();
				core.m().a(new ImageData(imageData));
				fileSender.k();
			}
		} else if (message.equals("fileimageok")) {
			// The payload must be read before alerts.a(false) closes the alert.
			Object o = alerts.b();
			alerts.a(false);
			
			if (e.b() == Event.g) {
				ImageData data = (ImageData) ((Object[]) o)[0];
				Image screenIcon = (Image) ((Object[]) o)[1];

				// Group targets upload to the group's h() buddy; other targets upload the picture
				// as the profile picture in a background thread.
				if (pictureTarget instanceof GroupConversation) {
					GroupConversation gc = (GroupConversation) pictureTarget;
					ChatSession group = (ChatSession) gc.a();
					uploadImage(group.h(), data, screenIcon);
				} else {
					AvatarItem picture = (AvatarItem) screens.a("settings_ea_main").c("picture");
					picture.a((String) null);
					picture.k();
					Thread upload = new UploadTask(this, data);
					upload.start();
				}
			}

			pictureTarget = null;
		} else if (message.equals("tp_ok")) {
			alerts.a(false);
			fileSender = (FileSender) screens.a(ScreenId.n).b();

			// For "tp_ok": e sends, T retakes, f discards.
			if (e.b() == Event.e) {
				uploadCapturedImage(fileSender);
			} else if (e.b() == Event.T) {
				screens.a(ScreenId.n, true);
				fileSender.g();
			} else if (e.b() == Event.f) {
				fileSender.k();
			}
		} else if (message.equals("sendingerror")) {
			alerts.a(false);
			fileSender = (FileSender) screens.a(ScreenId.n).b();

			// A failed send is retried only with T; any other button discards the picture.
			if (e.b() != Event.T) {
				fileSender.k();
			} else {
				uploadCapturedImage(fileSender);
			}
		} else if (message.equals("img_upload")) {
			alerts.a(false);
			if (e.b() == Event.f) {
				core.m().c();
			}
		} else if (message.equals("remove_account")) {
			if (e.b() == Event.g) {
				Account account = (Account) alerts.b();
				accountManager.a(account, false);
				core.d(account);
				core.m().b(account);
			}
			alerts.a(false);
		} else if (message.equals("updatemessage")) {
			alerts.a(false);
			if (e.b() == Event.e) {
				try {
					AppMIDlet.c().platformRequest(core.m().l());
				} catch (Exception es) {
				}
			}
		} else if (message.equals("delete")) {
			if (e.b() == Event.g) {
				Buddy buddy = (Buddy) alerts.b();
				if (buddy != null) {
					core.m().a(buddy);
					core.a(buddy);
				}
			}
			alerts.a(false);
		} else if (message.equals("new")) {
			Buddy buddy = (Buddy) alerts.b();
			core.m().b(buddy.e(), buddy.b(), e.b() == Event.g);
			alerts.a(false);
		} else if (message.equals("exit")) {
			// Exit proceeds on g, or on j, which also opens the attached ad.
			if (e.b() == Event.g || e.b() == Event.j) {
				if (e.b() == Event.j) {
					Object o = alerts.b();
					if (o != null && o instanceof AdSource) {
						AdManager.a((AdSource) o);
					}
				}
				screens.B();
			}

			alerts.a(false);
		} else if (message.equals("surveyexit")) {
			// In the survey exit the app closes whichever button is pressed; g also opens the
			// survey address.
			screens.B();
			if (e.b() == Event.g) {
				try {
					AppMIDlet.c().platformRequest(core.G());					
				} catch (Exception es) {
				}
			}
			alerts.a(false);
		} else if (message.equals("terminate")) {
			if (e.b() == Event.g) {
				core.j();
			}
			alerts.a(false);
		} else if (message.equals("connTestFailed")) {
			alerts.a(false);
			handleEvent(new Event(screens, Event.aJ, null));
		} else if (message.equals("reconnecting")) {
			alerts.a(true);
			accountManager.a();
		} else if (message.equals("connectionlost")) {
			core.b(false);
			alerts.a(true);

			// Choosing e after a lost connection retries and keeps the session; any other button
			// signs out.
			if (e.b() == Event.e) {
				screens.b(true);
				return;
			} else {
				core.m().b(false);
				accountManager.b();
			}
		} else if (message.equals("signout")) {
			if (e.b() == Event.g) {
				Account acc = (Account) alerts.b();
				if (acc.b().E()) {
					core.b(acc);
				}
				core.m().a(acc);
				accountManager.a(acc, true);
			}
			alerts.a(false);
		} else if (message.equals("confirmlanguage")) {
			alerts.a(false);
			if (e.b() == Event.e) {
				ListSetting ls = (ListSetting) screens.a(ScreenId.f).b().c("language");
				// The language URL list lines up with the language selector order.
				String url = (String) core.x().c().elementAt(ls.k().k());
				UserProfile loader = core.x();
				screens.a(ScreenId.g, true);
				Thread thread = new LanguageTask(this, loader, url);
				thread.start();
			}
		} else if (message.equals("invitation")) {
			Hashtable info = (Hashtable) alerts.b();
			alerts.a(false);
			
			Account account = (Account) info.get("session");
			String identifier = (String) info.get("room");
			String from = (String) info.get("user");
			final Buddy buddy = core.C().a(from, account);
			// Anything but g declines the invitation.
			if (e.b() != Event.g) {
				core.m().d(account, identifier);
			} else {
				core.m().c(account, identifier);
				
				Conversation conv = null;
				if (identifier != null) {
					conv = screens.a(account, identifier);

					if (conv == null) {
						// A conversation missing for the room is created, named after the inviter
						// or "conference".
						String name = buddy == null ? "conference" : buddy.f();
						conv = screens.a(identifier, account, name);
					}

					ChatSession group = (ChatSession) conv.a();
					group.a(from, identifier);
					String text = (buddy == null ? from : buddy.f()) +
									" " + strings.a("%TXT_JOINEDROOM%");

					if (text != null) {
						screens.a(group.d(), "`c808080`" + text, null);
					}

					screens.E().b(conv);
				}
			 }
		} else if (message.equals("fbConnectRequired")) {
			// For network d or e_2 the add-account form opens with network c selected.
			Account account = (Account) alerts.b();
			alerts.a(false);

			if (e.b() == Event.g) {
				screens.M().a(account);
				Network n = account.b();
				if (Network.d.equals(n) || Network.e_2.equals(n)) {
					n = Network.c;
				}
				core.q().a(new Event(core.l(), Event.aa, n));
			}
		} else {
			alerts.a(false);
		}
	}
	
	private void uploadCapturedImage(FileSender fileSender) {
		Buddy buddy = (Buddy) fileSender.a();
		ImageData data = new ImageData(fileSender.l());

		uploadImage(buddy, data, fileSender.f());
	}
	
	private void uploadImage(Buddy buddy, ImageData data, Image screenIcon) {
		Image icon = screenIcon;
		if (screenIcon == null) {
			//workaround for creating empty Image (null)
			icon = Image.createImage(1, 1);
		}

		// The payload {icon, account} is read back when the progress item asks to resend.
		Message statusMsg = new Message("img_upload", strings.a("%TXT_T_IM_UPLOADING%"), strings.a("%TXT_M_IM_UPLOADING%"), "camera", 4, core.q(), new Object[] {icon, buddy.e()});
		ProgressItem uploadProgress = new ProgressItem("img_upload_pb", this);
		uploadProgress.b(strings.a(0));
		statusMsg.a(uploadProgress);
		statusMsg.a(statusMsg.t());
		screens.J().b(statusMsg);
		Account account = buddy.e();
		// The account's j() name is used when present, otherwise its l() id.
		String senderName = account.j() == null ? account.l() : account.j();
		core.m().a(buddy, senderName + " " + strings.a("%TXT_IS_SENDING%"));

		new FileUploadTask(this, buddy, data, uploadProgress).start();
	}
	
	private void choosePictureSource(Event e) {
		alerts.a(true);
		// The target is remembered before a source is chosen, so the result reaches the right
		// conversation.
		pictureTarget = screens.E().k();

		boolean filter = FileBrowser.b();
		boolean camera = Resources.g();
		// With both file browsing and a camera the user chooses; with one only that one is used;
		// with neither nothing happens.
		if (filter && camera) {
			Message uploadSource = new Message("selectpicsrc", strings.a("%TXT_T_SEL_PIC_SRC%"), strings.a("%TXT_SEL_PIC_SRC%"), "info", 9, core.q(), e.d());
			uploadSource.a(uploadSource.t());
			screens.J().b(uploadSource);
		} else if (camera) {
			showCamera(e);
		} else {
			if (filter) {
				launchCameraTask();
			}
		}
	}

	private void returnFromFileExplorer() {
		// Group chat targets go back to that chat; anything else goes back to the profile
		// settings.
		if (pictureTarget != null && pictureTarget instanceof GroupConversation) { 
			screens.a("contactstree", "contactstree_main", false);
			screens.E().b(pictureTarget);
		} else {
			screens.a("settings_ea", "settings_ea_main");
		}
	}

	private void startProviderSetup(boolean pandaLink) {
		ScreenState holder = screens.a(ScreenId.r);
		Form setupProviderForm = (Form) holder.b();
		setupProviderForm.a("setup_in_progress", String.valueOf(pandaLink));
		Runnable runnable = new ProviderSetupTask(this, holder, setupProviderForm, pandaLink);

		// Without Network.b() the setup is queued as a task like sign-in; otherwise it runs at
		// once on this thread.
		if (!Network.b()) {
			Vector tasks = core.z();
			tasks.removeAllElements();
			core.n();
			core.a(runnable);
			tasks.addElement(core.m().d());
		} else {
			runnable.run();
		}
	}

	private void showNetworkLogin(boolean pandaLink, Network network) {
		ScreenState holder = screens.a(ScreenId.t);
		Form form = (Form) holder.b();
		form.a("setup_in_progress", String.valueOf(pandaLink));

		form.a("provider", network);
		Enumeration e = form.o().elements();
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			// Rows whose id starts with "setup_" show only during the first setup.
			if (node.y().startsWith("setup_")) {
				node.g(pandaLink);
			}
		}
		((ActionItem) form.c("lgn_ntwk_label")).a(network.q() + " " + strings.a("%TXT_LGN_NETWK%"));

		// prepopulate username field
		fillAccountFields(network, form);

		((TextItem) form.c("password")).e("");
		holder.a(form.c("username"));
		screens.a(ScreenId.t, true);
	}

	private void showAddAccountResult(Account account, boolean inProgress) {
		Form progressForm = screens.a("addaccount_ea_result");

		if (!inProgress) {
			StringBuffer sb = new StringBuffer();
			Enumeration e = core.r().elements();

			while (e.hasMoreElements()) {
				Account current = (Account) e.nextElement();
				if (!current.equals(account)) {
					// The result lists other networks first, then a chain icon and the new account's login.
					sb.append(" ").append(current.b().q());
				}
			}
			sb.append(" ").append("`ichain_icon`").append(" ").append(account.l());

			ActionItem info = (ActionItem) progressForm.c("success_account_info");
			info.a(sb.toString());
		}

		progressForm.a("in_progress", String.valueOf(inProgress));
		progressForm.a("session", account);

		Enumeration e = progressForm.o().elements();
		while (e.hasMoreElements()) {
			Node node = (Node) e.nextElement();
			// progress items are shown while the account is being added, the rest afterwards
			if (node.y().startsWith("progress_")) {
				node.g(inProgress);
			} else {
				node.g(!inProgress);
			}
		}
		screens.f((Node) null);
		screens.a("settings_accounts", "addaccount_ea_result");
	}

	private boolean isAddingAccount(Account account) {
		// An add is in progress only while screen c shows a ChatScreen whose info node has
		// in_progress "true"; a null account matches any such add.
		if (screens.C() == ScreenId.c) {
			ContactPicture cp = (ContactPicture) screens.a(ScreenId.c).b();
			Conversation conv = cp.k();

			if (conv instanceof Group) {
				Group chatScreen = (Group) conv;
				Node chatScreenInfo = chatScreen.j();

				if (chatScreenInfo != null && "true".equals(chatScreenInfo.d("in_progress"))) {
					if (account != null) {
						return account.equals(chatScreenInfo.d("session"));
					}
					return true;
				}
			}
		}
		return false;
	}

	public final void onAccountAdded(Account account) {
		if (isAddingAccount(account)) {
			showAddAccountResult(account, false);
		}
	}

	public final void onAccountAddFailed(Account account) {
		if (isAddingAccount(account)) {
			// A failed add resets the add-account form through Event.ac.
			handleCommand(new Event(screens, Event.ac, null));
		}
	}

	public final void onAccountError(Account account, String error) {
		if (isAddingAccount(account)) {
			handleCommand(new Event(screens, Event.ac, null));
		}
		// The error alert is shown even when no add is in progress.
		alerts.b(new Message("error", strings.a("%TXT_ALERT%"), error, "warning", 0, this, null));
	}

	public final void refreshMainScreen(boolean fullClean, boolean reload_preferences) {
		// A full clean resets screens, strings and core state and drops the login logo image.
		if (fullClean) {
			screens.b((ScreenId) null);
			screens.g();
			Resources.a().d();
			core.e();
			core.f();

			Node loginPanel = screens.a(ScreenId.g).b();
			Node innerPanel = loginPanel.c("innerPanel");
			Node logo = innerPanel.c("networks_logo");

			if (logo instanceof FriendSuggestions) {
				((FriendSuggestions) logo).a((Image) null);
			}
		}

		if (reload_preferences) {
			preferences.c();
		}

		if (core.A() != null) {
			com.ralnerex.messenger.Account presence = core.A();
			ScreenState holder = screens.a(ScreenId.h);
			Node login = holder.b();
			ActionItem displayName = (ActionItem) login.c("displayname");
			Vector loggedAccounts = preferences.G();
			String accountsName = presence.k();
			// Display name: the presence's k(), else a name built from the signed-in accounts,
			// else the presence's l().
			if (accountsName == null && !loggedAccounts.isEmpty()) {
				accountsName = MessengerApp.a(loggedAccounts, false);
			}
			if (accountsName == null) {
				accountsName = presence.l();
			}
			displayName.a(accountsName);
			displayName.m(1);
			displayName.p(4);

			// With no signed-in accounts the presence alone is listed.
			if (loggedAccounts.isEmpty()) {
				loggedAccounts = new Vector();
				loggedAccounts.addElement(presence);
			}

			Node accountLogged = login.c("accounts_logged");
			// Any old list is removed first, so the login screen shows just one.
			if (accountLogged != null) {
				login.c(accountLogged);
			}
			AccountListModel listModel = new AccountListModel("accounts_logged", Resources.a().a("%TXT_ACC_BEING_LOGGED%"), this, loggedAccounts);
			listModel.g(0);
			listModel.e(0);
			listModel.h(0xffffff);
			login.a(listModel);
			screens.N().a(presence);

			screens.f((Node) null);
			screens.a(ScreenId.h, false);
		} else {
			// Without a presence the provider setup starts; a full clean passes true to it.
			startProviderSetup(fullClean);
		}
	}

	/**
	 * Static accessors for the helper task classes, which need private state.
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

	// The names ServerResponseHandler and ProviderSetupTask use.
	public final void onAccountSignedOut(Account account) { onAccountAdded(account); }
	public final void onAccountRemoved(Account account) { onAccountAddFailed(account); }
	static MainScreen getScreens(MessengerController controller) { return accessScreens(controller); }

	// The DisplayContext method and the names AccountListController and this class use for it.
	public final void handleEvent(Event e) { handleCommand(e); }
	public final void onEvent(Event e) { handleCommand(e); }
	public final void a(Event e) { handleCommand(e); }
}
