package unnamed;

/**
 * A UI event: its source node, its id, a value (label or object) and an optional payload.
 * Items post ids 1 (activated/changed), 2 (focus request) and 11 (choice changed); loaders and the
 * compose box post 2..9, 21..23, 31..35 and 41 with a null source; soft keys and menus post the
 * named ids below.
 */
public class Event {
	private final Object source;
	private final int type;
	private final Object value;
	private final Object data;

	public Event(Object source, int type, Object value) {
		this(source, type, value, null);
	}

	public Event(Object source, int type, Object value, Object data) {
		this.source = source;
		this.type = type;
		this.value = value;
		this.data = data;
	}

	public final Object getSource() {
		return source;
	}

	public final int getType() {
		return type;
	}

	/** The third constructor argument when it is a String (a menu label or an item text). */
	public final String getLabel() {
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
	public static final int RETRY_ERROR = 139;
	public static final int HELP = 142;
	public static final int CANCEL_CONNECT = 147;
	public static final int SWITCH_USER = 205;
	public static final int MINIMIZE = 149;
	public static final int ADD_ACCOUNT_SIGN_IN = 150;
	public static final int SIGN_IN = 151;
	public static final int NEW_ACCOUNT = 152;
	public static final int ADD_ACCOUNT_DONE = 154;
	public static final int PRESENCE_OK = 155;
	public static final int EDIT_BACK = 156;
	public static final int CANCEL_AUTH = 157;
	public static final int CANCEL_SCREEN = 157;
	public static final int CANCEL_PROGRESS = 157;
	public static final int NETWORK_OK = 158;
	public static final int CONNECT = 161;
	public static final int SEND_OFFLINE_MESSAGE = 162;
	public static final int EDIT_QUICKTEXTS = 163;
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
	public static final int ABOUT_BACK = 179;
	public static final int BACK = 179;
	public static final int DELETE_MESSAGES = 180;
	public static final int LEFT_KEY = 181;
	public static final int RIGHT_KEY = 182;
	public static final int VISIT_AD = 183;
	public static final int OK = 184;
	public static final int BACK_SCREEN = 202;
	public static final int SETTINGS_BACK = 185;
	public static final int CHECK_UPDATE = 188;
	public static final int GOTO = 188;
	public static final int FILE_OPEN = 189;
	public static final int FILE_CANCEL = 190;
	public static final int FILE_REFRESH = 191;
	public static final int PROFILE_OK = 192;
	public static final int NOT_SUPPORTED_OK = 193;
	public static final int VIEW_LIFESTREAM_DETAILS = 194;
	public static final int LIFESTREAM_DETAILS_BACK = 195;
	public static final int SELECT_NETWORK = 200;
	public static final int OK_DIALOG = 203;
	public static final int CANCEL_DIALOG = 146;
	public static final int QUIT_ERROR = 101;

	// The names MessengerController uses.
	public final Node a() {
		return (Node) source;
	}

	public final int b() {
		return type;
	}

	public final Object c() {
		return value;
	}

	public final Object d() {
		return data;
	}

	public static final int a = OPEN_ACCOUNT, b = QUIT, c = 102, d = 103, e = 104, f = 105, g = 106, h = 107;
	public static final int i = 108, j = 109, k = 110, l = 111, m = SETTINGS, n = TOGGLE_GROUP, o = EMOTICON_SELECT, p = EMOTICON_BACK;
	public static final int q = SETTINGS_OK, r = ADD_BUDDY_SUBMIT, s = ADD_BUDDY_BACK, t = CHAT, u = SEND_MESSAGE, v = INSERT_QUICKTEXT, w = QUICKTEXTS_BACK, x = VIEW_PROFILE;
	public static final int y = PROFILE_BACK, z = OPEN_EMOTICONS, A = SEND_NUDGE, B = START_CONFERENCE, C = CLOSE_CHAT, D = ADD_BUDDY, E = DELETE_CONTACT, F = TOGGLE_BLOCK;
	public static final int G = INVITE, H = INVITE_BACK, I = OPEN_QUICKTEXTS, J = VIEW_PARTICIPANTS, K = PARTICIPANTS_BACK, L = ABOUT, M = SMS_A_FRIEND, N = RETRY_DIALOG;
	public static final int O = 140, P = 141, Q = HELP, R = 143, S = 144, T = 145, U = CANCEL_DIALOG, V = CANCEL_CONNECT;
	public static final int W = 148, X = MINIMIZE, Y = ADD_ACCOUNT_SIGN_IN, Z = SIGN_IN, aa = NEW_ACCOUNT, ab = 153, ac = ADD_ACCOUNT_DONE, ad = PRESENCE_OK;
	public static final int ae = EDIT_BACK, af = CANCEL_AUTH, ag = NETWORK_OK, ah = 159, ai = 160, aj = CONNECT, ak = SEND_OFFLINE_MESSAGE, al = EDIT_QUICKTEXTS;
	public static final int am = 164, an = RALNEREX_BACK, ao = CANCEL_SNAP, ap = YES, aq = CANCEL_CONFIRM, ar = SEND_IMAGE, as = SNAP_CONFIRM, at = CANCEL_SNAP_CONFIRM;
	public static final int au = SNAP, aw = DOWNLOAD_IMAGE, ax = SEND_TEXT_MESSAGE, ay = SEND_SMS, az = SMS_BACK, aA = 177, aB = 178, aC = ABOUT_BACK;
	public static final int aD = DELETE_MESSAGES, aE = LEFT_KEY, aF = RIGHT_KEY, aG = VISIT_AD, aH = OK, aI = SETTINGS_BACK, aJ = 186, aK = 187;
	public static final int aL = CHECK_UPDATE, aM = FILE_OPEN, aN = FILE_CANCEL, aO = FILE_REFRESH, aP = PROFILE_OK, aQ = NOT_SUPPORTED_OK, aR = VIEW_LIFESTREAM_DETAILS, aS = LIFESTREAM_DETAILS_BACK;
	public static final int aT = 196, aU = 197, aV = 198, aW = 199, aX = SELECT_NETWORK, aY = 201, aZ = BACK_SCREEN, ba = OK_DIALOG;
	public static final int bb = 204, bc = SWITCH_USER, bd = 206;
}
