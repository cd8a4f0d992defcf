/*
 * Defines the fixed set of main-UI screens as constants compared by identity, and builds each
 * screen's node tree on demand. Each distinct constant registers itself in ALL when it is created,
 * while alias fields reuse an existing object. So all() yields one entry per screen, and an alias
 * such as SETTINGS reaches the same createNode branch as MAIN. createNode assembles the trees from
 * small private builders (form, group, text, button, field, check, choice) that translate labels
 * through Resources and pass no listener. The about text is read from the translations and
 * application properties each time a tree that shows it is built.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Resources;
import com.ralnerex.messenger.UserSettings;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The screens of the main UI. Several names denote one screen (the same constant object);
 * createNode() builds each screen's tree with every panel and item the code looks up.
 */
public final class ScreenId {
	/**
	 * Static fields initialise in textual order, so this list must be declared before the
	 * constants; otherwise their constructors would call addElement on null.
	 */
	private static final Vector ALL = new Vector();
	private final String name;

	/**
	 * Each new ScreenId below appends itself to ALL, so the order of these declarations is the
	 * order in which all() enumerates them.
	 */
	public static final ScreenId CONTACTS = new ScreenId("contacts");
	public static final ScreenId COMPOSE = new ScreenId("compose");
	/** Settings, accounts and the own profile: one tabbed screen. */
	public static final ScreenId MAIN = new ScreenId("main");
	/**
	 * Aliases copy a reference and construct nothing, so they add no entry to ALL and compare ==
	 * to MAIN.
	 */
	public static final ScreenId SETTINGS = MAIN;
	public static final ScreenId MY_PROFILE = MAIN;
	public static final ScreenId INFO = new ScreenId("info");
	/** The loading screen (ProgressView) with its Cancel key. */
	public static final ScreenId LOGIN = new ScreenId("login");
	public static final ScreenId PROGRESS = LOGIN;
	public static final ScreenId LANGUAGE = new ScreenId("languages");
	public static final ScreenId WELCOME = new ScreenId("welcome");
	/** The sign-in screen of a returning user. */
	public static final ScreenId MENU = new ScreenId("menu");
	/** The camera for the own picture. */
	public static final ScreenId SNAP_SCREEN = new ScreenId("snap");
	public static final ScreenId CONFIRM = new ScreenId("confirm");
	/** The camera for a picture sent to a buddy. */
	public static final ScreenId FILE_SEND = new ScreenId("file_send");
	public static final ScreenId PHOTO = FILE_SEND;
	public static final ScreenId LEFT_KEY_SCREEN = new ScreenId("left_key");
	public static final ScreenId RIGHT_KEY_SCREEN = new ScreenId("right_key");
	/** The network list; Back on the credentials form returns here. */
	public static final ScreenId PROVIDER_SETUP = new ScreenId("provider_setup");
	public static final ScreenId BACK_SCREEN = PROVIDER_SETUP;
	/** The network login form, with a Back key. */
	public static final ScreenId CREDENTIALS = new ScreenId("credentials");
	public static final ScreenId RIGHT_KEY_SCREEN_2 = CREDENTIALS;
	public static final ScreenId SIGNING_IN = new ScreenId("signing_in");
	/** The age/gender questionnaire: OK and Change. */
	public static final ScreenId CHANGE = new ScreenId("questionnaire");
	/** The first screen of a new install, leading to the soft-key screens. */
	public static final ScreenId OK_SCREEN = new ScreenId("intro");
	public static final ScreenId INTRO = OK_SCREEN;
	/** Quit or retry the loading, e.g. after the server logged the user out. */
	public static final ScreenId RETRY_SCREEN = new ScreenId("retry");
	public static final ScreenId LOGGED_OUT = RETRY_SCREEN;
	public static final ScreenId ERROR = new ScreenId("error");
	public static final ScreenId CANCEL_ONLY = new ScreenId("cancel_only");
	public static final ScreenId CANCEL_ONLY_2 = new ScreenId("cancel_only_2");
	public static final ScreenId EMPTY = new ScreenId("empty");

	/**
	 * Private, so these constants are the only instances and createNode can compare with ==; the
	 * name also becomes the name of the built tree's root node.
	 */
	private ScreenId(String name) {
		this.name = name;
		ALL.addElement(this);
	}

	/**
	 * Every distinct screen once.
	 */
	public static Enumeration all() {
		// Holds 23 entries, one per constructed constant, in declaration order; aliases never
		// appear separately.
		return ALL.elements();
	}

	/**
	 * Gives the constructor's name rather than the field name, e.g. "languages" for LANGUAGE or
	 * "intro" for both OK_SCREEN and INTRO.
	 */
	public final String toString() {
		return this.name;
	}

	private static String t(String key) {
		return Resources.getInstance().translate(key);
	}

	/**
	 * Adds the items in array order, so the array order is the order of the form's children.
	 */
	private static Form form(String name, Node[] items) {
		Form form = new Form(name, null);
		for (int i = 0; i < items.length; i++) {
			form.add(items[i]);
		}
		return form;
	}

	/**
	 * Like form, but also sets the title the group shows; that title arrives already translated,
	 * unlike the label keys taken by field, check and choice.
	 */
	private static Group group(String name, String title, Node[] forms) {
		Group group = new Group(name, null);
		group.setTitle(title);
		for (int i = 0; i < forms.length; i++) {
			group.add(forms[i]);
		}
		return group;
	}

	/**
	 * A static row: unlike button it is not made focusable here, so its focusability stays at
	 * ActionItem's default.
	 */
	private static ActionItem text(String name, String text) {
		return new ActionItem(name, text, null);
	}

	private static ActionItem button(String name, String text) {
		ActionItem item = new ActionItem(name, text, null);
		item.setFocusable(true);
		return item;
	}

	/**
	 * Hides the item and returns the same object, so it can be written inline inside an item
	 * array.
	 */
	private static ActionItem hidden(ActionItem item) {
		item.setVisible(false);
		return item;
	}

	/**
	 * Takes a translation key, not a text. The field starts empty with room for 256 characters,
	 * and a constraint such as TextField.PASSWORD makes TextItem show the value as stars.
	 */
	private static TextItem field(String name, String labelKey, int constraints) {
		return new TextItem(name, t(labelKey), "", 256, constraints, null);
	}

	private static CheckBoxItem check(String name, String labelKey) {
		return new CheckBoxItem(name, t(labelKey), null);
	}

	/**
	 * Each option key is translated and appended in order, so entry i of the list is
	 * optionKeys[i]; e.g. sortby gets status, group and network at 0, 1 and 2. An empty array
	 * yields a list with no entries.
	 */
	private static ListSetting choice(String name, String labelKey, String[] optionKeys) {
		ListSetting setting = new ListSetting(name, t(labelKey), null);
		for (int i = 0; i < optionKeys.length; i++) {
			setting.getList().appendItem(t(optionKeys[i]));
		}
		return setting;
	}

	/**
	 * Built on every call, so INFO and aboutpanel each read the current translation and the
	 * MIDlet-Version and build properties at the moment their tree is made.
	 */
	private static String aboutText() {
		return t("%TXT_ABOUT_TEXT%") + "\n\nversion " + AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + " build "
				+ Resources.getInstance().getProperty("build");
	}

	/**
	 * Builds the screen's tree. Items get their listener from the ScreenState that holds them.
	 */
	public final Node createNode() {
		// The tabbed screen: four groups under one ContactPicture root. SETTINGS and MY_PROFILE
		// also land here because they are the same object.
		if (this == MAIN) {
			ContactPicture root = new ContactPicture(this.name);
			// One form per account task; item names such as username, password and autosignin
			// recur across these forms.
			root.add(group("settings_accounts", t("%TXT_ACCOUNTS%"), new Node[] {
				new Form("settings_accounts_main", null),
				form("addaccount_ea", new Node[] {
					choice("provider", "%TXT_NETWORK%", new String[0]),
					field("username", "%TXT_USERNAME%", TextField.ANY),
					field("password", "%TXT_PASSWORD%", TextField.PASSWORD) }),
				form("addaccount_ea_result", new Node[] {
					text("progress_text", t("%TXT_ADDING_ACCOUNT%")),
					hidden(text("success_text", t("%TXT_ACCOUNT_ADDED%"))),
					hidden(text("success_account_info", "")) }),
				form("edit_presence", new Node[] {
					text("username", ""),
					field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
					check("autosignin", "%TXT_AUTOSIGNIN%"),
					button("signbutton_pres", t("%TXT_SIGNIN%")),
					button("deletebutton_pres", t("%TXT_DELETE%")) }),
				form("edit_network", new Node[] {
					choice("provider", "%TXT_NETWORK%", new String[0]),
					field("username", "%TXT_USERNAME%", TextField.ANY),
					field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
					check("autosignin", "%TXT_AUTOSIGNIN%"),
					button("signbutton_net", t("%TXT_SIGNIN%")) }),
				form("edit_ralnerex", new Node[] {
					text("username", ""),
					field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
					field("password2", "%TXT_PASSWORD2%", TextField.PASSWORD),
					field("email", "%TXT_EMAIL%", TextField.EMAILADDR),
					check("newsletter", "%TXT_NEWSLETTER%") }),
				form("nw_not_sup", new Node[] {
					text("username", ""),
					new ScrollItem("scroll", "", null) }) }));
			// The about button and the aboutpanel form it belongs with sit in this same group.
			root.add(group("settings_general", t("%TXT_SETTINGS%"), new Node[] {
				form("settings_general_main", new Node[] {
					choice("customColor", "%TXT_COLORS%", new String[] { "%TXT_COLOR_BLUE%", "%TXT_COLOR_GREEN%", "%TXT_COLOR_GREY%" }),
					choice("sortby", "%TXT_SORTBY%", new String[] { "%TXT_SORT_STATUS%", "%TXT_SORT_GROUP%", "%TXT_SORT_NETWORK%" }),
					choice("showby", "%TXT_SHOWBY%", new String[] { "%TXT_SHOW_DISPLAYNAME%", "%TXT_SHOW_LOGIN%" }),
					check("hideoffline", "%TXT_HIDEOFFLINE%"),
					check("directTextInput", "%TXT_DIRECTINPUT%"),
					new VolumeSetting("sound", t("%TXT_SOUND%"), 10, null),
					check("vibra", "%TXT_VIBRA%"),
					check("showdp", "%TXT_SHOWDP%"),
					check("showdyk", "%TXT_SHOWDYK%"),
					check("showrecentchats", "%TXT_SHOWRECENTCHATS%"),
					check("blockSpimMsgs", "%TXT_BLOCKSPIM%"),
					button("edit_quicktexts", t("%TXT_QUICKTEXT%")),
					button("about", t("%TXT_ABOUT%")) }),
				form("aboutpanel", new Node[] { new ScrollItem("text", aboutText(), null) }) }));
			// StatusBar.handleKey opens this group and form by the names settings_ea and
			// settings_ea_main, so renaming them breaks the select action on the expanded status
			// bar.
			root.add(group("settings_ea", t("%TXT_PROFILE%"), new Node[] {
				form("settings_ea_main", new Node[] {
					ownPicture(),
					choice("status", "%TXT_STATUS%", new String[0]),
					field("custom", "%TXT_STATUSMESSAGE%", TextField.ANY),
					field("nick", "%TXT_NICKNAME%", TextField.ANY) }) }));
			root.add(group("settings_lifestreams", t("%TXT_LIFESTREAM%"), new Node[] { new Form("settings_lifestreams_main", null) }));
			return root;
		}
		if (this == CONTACTS) {
			ContactPicture root = new ContactPicture(this.name);
			root.add(group("lifestream", t("%TXT_LIFESTREAM%"), new Node[] {
				new Form("lifestream_details", null),
				form("lifestream_promo", new Node[] { text("promo_title", ""), text("promo_content", ""), button("promo_btn", "") }) }));
			// Besides the profile and add-buddy forms, this group carries the emoticon picker,
			// quick texts, the invite form, the SMS form and a file explorer.
			root.add(group("contactstree", t("%TXT_CONTACTS%"), new Node[] {
				new EmoSelectList("emoselect", null),
				new Form("quicktexts", null),
				form("profile", new Node[] {
					new AvatarItem("picture", "", null, 48),
					text("displayname", ""),
					text("passport", ""),
					text("profilestatus", ""),
					text("pmsg_title", ""),
					text("pmsg", "") }),
				form("add_buddy", new Node[] {
					choice("buddysession", "%TXT_ACCOUNT%", new String[0]),
					field("username", "%TXT_USERNAME%", TextField.ANY),
					choice("buddygroup", "%TXT_GROUP%", new String[0]) }),
				new Form("invite_buddy", null),
				smsForm(),
				new FileExplorer("fileexplorer", "", null) }));
			return root;
		}
		if (this == INFO) {
			// A plain form with the same scrolling about text as aboutpanel on MAIN.
			return form(this.name, new Node[] { new ScrollItem("text", aboutText(), null) });
		}
		if (this == LOGIN) {
			// LOGIN and its alias PROGRESS get the loading view, titled with the translated
			// loading text.
			return new ProgressView(this.name, t("%TXT_LOADING%"), null);
		}
		if (this == LANGUAGE) {
			return form(this.name, new Node[] { choice("language", "%TXT_LANGUAGE%", new String[0]) });
		}
		if (this == WELCOME) {
			return form(this.name, new Node[] {
				form("innerPanel", new Node[] { new FriendSuggestions("networks_logo", Resources.getInstance().loadImage("/networks_logo.png"), null) }),
				text("text", t("%TXT_WELCOME%")) });
		}
		if (this == MENU) {
			return form(this.name, new Node[] { text("displayname", ""), check("remember", "%TXT_REMEMBER%") });
		}
		// The own-picture camera and the buddy-picture camera (also reached as PHOTO) build the
		// same FileSender type; only the name differs, snap or file_send.
		if (this == SNAP_SCREEN || this == FILE_SEND) {
			return new FileSender(this.name, null);
		}
		if (this == CONFIRM) {
			return form(this.name, new Node[] { new ScrollItem("scroll", "", null) });
		}
		if (this == PROVIDER_SETUP) {
			return form(this.name, new Node[] { text("setup_text", t("%TXT_SETUP_NETWORK%")), text("addnew_text", t("%TXT_ADD_ACCOUNT%")) });
		}
		// Reached also as RIGHT_KEY_SCREEN_2; it repeats setup_text from PROVIDER_SETUP and adds
		// the network label, login fields and sign-in button.
		if (this == CREDENTIALS) {
			return form(this.name, new Node[] {
				text("setup_text", t("%TXT_SETUP_NETWORK%")),
				text("lgn_ntwk_label", ""),
				field("username", "%TXT_USERNAME%", TextField.ANY),
				field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
				button("lgn_ntwk_btn", t("%TXT_SIGNIN%")) });
		}
		if (this == SIGNING_IN) {
			return form(this.name, new Node[] { text("text", t("%TXT_SIGNING_IN%")) });
		}
		if (this == CHANGE) {
			return form(this.name, new Node[] {
				text("text", t("%TXT_QUESTIONNAIRE%")),
				new GenderSetting("gender", t("%TXT_GENDER%"), null),
				field("age", "%TXT_AGE%", TextField.NUMERIC),
				new StarRatingItem(t("%TXT_RATING%"), "ratings", 5, null, 0) });
		}
		if (this == OK_SCREEN) {
			return form(this.name, new Node[] { new ScrollItem("text", t("%TXT_INTRO%"), null) });
		}
		if (this == LEFT_KEY_SCREEN) {
			return form(this.name, new Node[] { new ScrollItem("text", t("%TXT_PRESS_LEFTKEY%"), null) });
		}
		if (this == RIGHT_KEY_SCREEN) {
			return form(this.name, new Node[] { new ScrollItem("text", t("%TXT_PRESS_RIGHTKEY%"), null) });
		}
		if (this == RETRY_SCREEN) {
			return form(this.name, new Node[] { new ScrollItem("text", t("%TXT_LOGGED_OUT%"), null) });
		}
		if (this == ERROR) {
			return form(this.name, new Node[] { new ScrollItem("text", t("%TXT_CT_FAILED2%"), null) });
		}
		// Fallback for every id without a branch: COMPOSE, CANCEL_ONLY, CANCEL_ONLY_2 and EMPTY
		// each get an empty Form named after them.
		return new Form(this.name, null);
	}

	/** The own picture: kept on the phone (cacheable), and "click to change" where pictures are supported. */
	private static Node ownPicture() {
		// The trailing true marks the avatar cacheable. StoredAvatarLoader fills only cacheable
		// avatars with the stored display picture, and the profile picture on CONTACTS is built
		// without this flag.
		AvatarItem picture = new AvatarItem("picture", t("%TXT_PICTURE%"), null, 48, true);
		// Read once, when the tree is built; a later change in picture support does not reach this
		// item until createNode runs again.
		picture.setCtc(UserSettings.isDpSupported());
		return picture;
	}

	/**
	 * A FileExplorer holding a phone-number field, a message field and a warning text, in that
	 * order. Both fields start empty with room for 256 characters.
	 */
	private static Node smsForm() {
		FileExplorer sms = new FileExplorer("send_sms", "", null);
		sms.add(field("phonenumber", "%TXT_PHONE_NUMBER%", TextField.PHONENUMBER));
		sms.add(field("textmessage", "%TXT_MESSAGE%", TextField.ANY));
		sms.add(text("sms_warning", t("%TXT_SMS_WARNING%")));
		return sms;
	}
}
