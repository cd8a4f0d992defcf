/*
 * Holds one UI event as four fixed values: the source node, the integer id, a value and an
 * optional data object. The three-argument constructor leaves the data null. getLabel returns the
 * value only when it is a String, so callers that need another object use getValue. The named ids
 * below are plain integers from 100 to 206 that handlers compare with getType.
 */
package unnamed;

/**
 * A UI event: its source node, its id, a value (label or object) and an optional payload.
 * Items post ids 1 (activated/changed), 2 (focus request) and 11 (choice changed); loaders and the
 * compose box post 2..9, 21..23, 31..35 and 41 with a null source; soft keys and menus post the
 * named ids below.
 */
public class Event {
	private final Node source;
	private final int type;
	private final Object value;
	private final Object data;

	public Event(Node source, int type, Object value) {
		// Events without a payload, such as list selection changes, come through here.
		this(source, type, value, null);
	}

	public Event(Node source, int type, Object value, Object data) {
		this.source = source;
		this.type = type;
		this.value = value;
		this.data = data;
	}

	public final Node getSource() {
		return source;
	}

	public final int getType() {
		return type;
	}

	/** The third constructor argument when it is a String (a menu label or an item text). */
	public final String getLabel() {
		// A value that is not a String, such as a selected contact entry, gives null here.
		return value instanceof String ? (String) value : null;
	}

	/** The third constructor argument, whatever it is. */
	public final Object getValue() {
		return value;
	}

	/** The fourth constructor argument. */
	public final Object getData() {
		return data;
	}

	// Soft-key and menu ids (from 100 up, clear of the literal ids items and loaders post).
	public static final int OPEN_ACCOUNT = 100;
	public static final int QUIT = 101;
	public static final int PRESS_SELECT = 102;
	public static final int MENU_BACK = 103;
	public static final int ALERT_OK = 104;
	public static final int ALERT_CANCEL = 105;
	public static final int ALERT_YES = 106;
	public static final int ALERT_CLOSE = 107;
	public static final int ALERT_OTHER = 108;
	public static final int ALERT_VISIT_AD = 109;
	public static final int ALERT_SNAP = 110;
	public static final int ALERT_OPEN_FILE = 111;
	public static final int SETTINGS = 112;
	public static final int TOGGLE_GROUP = 113;
	public static final int EMOTICON_SELECT = 114;
	public static final int EMOTICON_BACK = 115;
	public static final int SETTINGS_OK = 116;
	public static final int ADD_BUDDY_SUBMIT = 117;
	public static final int ADD_BUDDY_BACK = 118;
	public static final int CHAT = 119;
	public static final int SEND_MESSAGE = 120;
	public static final int INSERT_QUICKTEXT = 121;
	public static final int QUICKTEXTS_BACK = 122;
	public static final int VIEW_PROFILE = 123;
	public static final int PROFILE_BACK = 124;
	public static final int OPEN_EMOTICONS = 125;
	public static final int SEND_NUDGE = 126;
	public static final int START_CONFERENCE = 127;
	public static final int CLOSE_CHAT = 128;
	public static final int ADD_BUDDY = 129;
	public static final int DELETE_CONTACT = 130;
	public static final int TOGGLE_BLOCK = 131;
	public static final int INVITE = 132;
	public static final int INVITE_BACK = 133;
	public static final int OPEN_QUICKTEXTS = 134;
	public static final int VIEW_PARTICIPANTS = 135;
	public static final int PARTICIPANTS_BACK = 136;
	public static final int ABOUT = 137;
	public static final int SMS_A_FRIEND = 138;
	public static final int RETRY_DIALOG = 139;
	/**
	 * Same value as RETRY_DIALOG.
	 */
	public static final int RETRY_ERROR = 139;
	public static final int CONNECTION_TEST_FAILED = 140;
	public static final int SHOW_LANGUAGES = 141;
	public static final int HELP = 142;
	public static final int SELECT_LANGUAGE = 143;
	public static final int RESET_PROFILE = 144;
	public static final int ALERT_RETAKE = 145;
	public static final int CANCEL_CONNECT = 147;
	public static final int SIGN_OUT = 148;
	/**
	 * Values above 200 are spread through the list, so the ids are not in source order.
	 */
	public static final int SWITCH_USER = 205;
	public static final int WELCOME_OK = 206;
	public static final int MINIMIZE = 149;
	public static final int ADD_ACCOUNT_SIGN_IN = 150;
	public static final int SIGN_IN = 151;
	public static final int NEW_ACCOUNT = 152;
	public static final int DELETE_ACCOUNT = 153;
	public static final int ADD_ACCOUNT_DONE = 154;
	public static final int PRESENCE_OK = 155;
	public static final int EDIT_BACK = 156;
	public static final int CANCEL_AUTH = 157;
	/**
	 * CANCEL_AUTH, CANCEL_SCREEN and CANCEL_PROGRESS all carry 157.
	 */
	public static final int CANCEL_SCREEN = 157;
	public static final int CANCEL_PROGRESS = 157;
	public static final int NETWORK_OK = 158;
	public static final int SIGN_IN_ACCOUNT = 159;
	public static final int SIGN_OUT_ACCOUNT = 160;
	public static final int CONNECT = 161;
	public static final int SEND_OFFLINE_MESSAGE = 162;
	public static final int EDIT_QUICKTEXTS = 163;
	public static final int SHOW_QUICKTEXTS = 164;
	public static final int RALNEREX_BACK = 165;
	public static final int CANCEL_SNAP = 166;
	public static final int YES = 167;
	public static final int CANCEL_CONFIRM = 168;
	public static final int SEND_IMAGE = 169;
	public static final int SNAP_CONFIRM = 170;
	public static final int CANCEL_SNAP_CONFIRM = 171;
	public static final int SNAP = 172;
	public static final int DOWNLOAD_IMAGE = 173;
	public static final int SEND_TEXT_MESSAGE = 174;
	public static final int SEND_SMS = 175;
	public static final int SMS_BACK = 176;
	public static final int SMS_SENT = 177;
	public static final int SMS_FAILED = 178;
	public static final int ABOUT_BACK = 179;
	/**
	 * Same value as ABOUT_BACK.
	 */
	public static final int BACK = 179;
	public static final int DELETE_MESSAGES = 180;
	public static final int LEFT_KEY = 181;
	public static final int RIGHT_KEY = 182;
	public static final int VISIT_AD = 183;
	public static final int OK = 184;
	public static final int BACK_SCREEN = 202;
	public static final int SETTINGS_BACK = 185;
	public static final int SHOW_ERROR = 186;
	public static final int BACK_TO_CONTACTS = 187;
	public static final int CHECK_UPDATE = 188;
	/**
	 * Same value as CHECK_UPDATE.
	 */
	public static final int GOTO = 188;
	public static final int FILE_OPEN = 189;
	public static final int FILE_CANCEL = 190;
	public static final int FILE_REFRESH = 191;
	public static final int PROFILE_OK = 192;
	public static final int NOT_SUPPORTED_OK = 193;
	public static final int VIEW_LIFESTREAM_DETAILS = 194;
	public static final int LIFESTREAM_DETAILS_BACK = 195;
	public static final int LIFESTREAM_COMMENT = 196;
	public static final int LIFESTREAM_LIKE = 197;
	public static final int LIFESTREAM_UNLIKE = 198;
	public static final int LOAD_MORE_COMMENTS = 199;
	public static final int SELECT_NETWORK = 200;
	public static final int NETWORK_SIGN_IN = 201;
	public static final int OK_DIALOG = 203;
	public static final int SKIP_QUESTIONNAIRE = 204;
	/**
	 * 146 fills the gap between ALERT_RETAKE and CANCEL_CONNECT.
	 */
	public static final int CANCEL_DIALOG = 146;
	/**
	 * Same value as QUIT.
	 */
	public static final int QUIT_ERROR = 101;
}
