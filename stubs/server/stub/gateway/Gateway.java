package stub.gateway;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/** The gateway's state and the work behind every request: accounts, rosters, presence, chat, rooms, files, lifestream, ads. */
final class Gateway {
	static final String SERVICES = "MSN|MSN,YAHOO|Yahoo!,ICQ|ICQ,AIM|AIM,GTALK|GTalk,FACEBOOK|Facebook";
	static final int MIN_PASSWORD = 4;

	/** One client connection: a socket, or an HTTP polling session. */
	static final class Session {
		final String sid;
		final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
		volatile boolean http;
		volatile boolean closed;
		volatile long lastSeen = System.currentTimeMillis();
		volatile long droppedAt;
		volatile java.io.Closeable socket;
		Master master;
		int banner;
		final Map<String, Ident> accounts = new LinkedHashMap<String, Ident>();

		Session(String sid, boolean http) {
			this.sid = sid;
			this.http = http;
		}
	}

	/** A gateway (master) account and its linked IM accounts. */
	static final class Master {
		String login, pass, email = "", lang, status = "online", msg = "", age, gender, rating;
		boolean newsletter;
		Session session;
		final Map<String, Link> links = new LinkedHashMap<String, Link>();
	}

	/** An IM account linked to a master, with the password the gateway signs in with. */
	static final class Link {
		String svc, user, pass;
		boolean autosignin = true, valid = true;
	}

	/** A login on a simulated IM network. */
	static final class Ident {
		String svc, user, pass, screen, status = "offline", cs = "", dp;
		Session session;
		boolean lifestream;
		final Map<String, String> groups = new LinkedHashMap<String, String>();
		final Map<String, Entry> roster = new LinkedHashMap<String, Entry>();
		final Set<String> blocked = new HashSet<String>();
		final Map<String, String> pending = new LinkedHashMap<String, String>();
		final List<Map<String, String>> offline = new ArrayList<Map<String, String>>();
	}

	/** A roster entry; authorized = the buddy lets its owner see its presence. */
	static final class Entry {
		String user, group = "";
		boolean authorized;
	}

	/** A group chat room. */
	static final class Room {
		String id, svc;
		final Set<String> members = new LinkedHashSet<String>();
	}

	/** A lifestream post with its comments and likes. */
	static final class Post {
		String id, text;
		Ident author;
		long date;
		final List<String[]> comments = new ArrayList<String[]>();
		final Map<String, String> likes = new LinkedHashMap<String, String>();
	}

	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Map<String, String[]> banners = new LinkedHashMap<String, String[]>();
	private final Map<String, Master> masters = new LinkedHashMap<String, Master>();
	private final Map<String, Ident> idents = new LinkedHashMap<String, Ident>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private final List<Post> posts = new ArrayList<Post>();
	private final Map<String, Integer> tracked = new LinkedHashMap<String, Integer>();
	private final Random random = new Random();
	private final String base;
	private int counter;

	Gateway(String base) {
		this.base = base;
	}

	// ---- sessions

	synchronized Session open(boolean http) {
		Session s = new Session(Long.toString(Math.abs(random.nextLong()), 36), http);
		sessions.put(s.sid, s);
		named(s, "session", "sid", s.sid);
		return s;
	}

	/** The HTTP session for a poll: known sid, or a new one (with relogin when the sid is stale). */
	synchronized Session poll(String sid, List<Map<String, String>> requests) {
		Session s = sid == null ? null : sessions.get(sid);
		if (s != null) {
			if (!s.http) {
				s.http = true;
				closeSocket(s);
			}
			s.droppedAt = 0;
			s.lastSeen = System.currentTimeMillis();
			return s;
		}
		s = open(true);
		boolean starts = false;
		for (Map<String, String> r : requests) {
			String c = r.get("cmd");
			starts |= "services".equals(c) || "login".equals(c) || "create".equals(c) || "connect".equals(c);
		}
		if (sid != null && !starts) {
			named(s, "relogin");
		}
		return s;
	}

	synchronized void dropped(Session s) {
		if (!s.http && !s.closed) {
			s.droppedAt = System.currentTimeMillis();
		}
	}

	/** Ends sessions whose socket dropped 15 s ago or that stopped polling for 2 min; rotates banners. */
	synchronized void housekeeping(boolean rotate) {
		long now = System.currentTimeMillis();
		for (Session s : new ArrayList<Session>(sessions.values())) {
			if ((s.droppedAt > 0 && now - s.droppedAt > 15000) || (s.http && now - s.lastSeen > 120000)) {
				end(s);
			} else if (rotate && s.master != null) {
				banner(s);
			}
		}
	}

	private void end(Session s) {
		for (Ident i : new ArrayList<Ident>(s.accounts.values())) {
			unbind(i, true);
		}
		if (s.master != null && s.master.session == s) {
			s.master.session = null;
		}
		s.master = null;
		s.closed = true;
		sessions.remove(s.sid);
	}

	static void closeSocket(Session s) {
		java.io.Closeable c = s.socket;
		s.socket = null;
		if (c != null) {
			try {
				c.close();
			} catch (java.io.IOException e) {
				// already closed
			}
		}
	}

	// ---- sending

	private static Map<String, String> m(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put(kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	private static void put(Session s, Map<String, String> m) {
		if (!m.containsKey("time")) {
			m.put("time", Long.toString(System.currentTimeMillis()));
		}
		s.out.add(Wire.format(m));
	}

	private static void named(Session s, String name, String... kv) {
		Map<String, String> m = m("cmd", name);
		m.putAll(m(kv));
		put(s, m);
	}

	private static void send(Session s, int n, String acc, String svc, Map<String, String> body) {
		if (s != null) {
			Map<String, String> m = m("cmd", Integer.toString(n), "acc", acc, "svc", svc);
			m.putAll(body);
			put(s, m);
		}
	}

	private static void cmd(Ident i, int n, String... kv) {
		send(i.session, n, i.user, i.svc, m(kv));
	}

	private static void master(Session s, int n, String... kv) {
		send(s, n, s.master.login, "MASTER", m(kv));
	}

	// ---- helpers

	private static String low(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	private static String key(String svc, String user) {
		return svc.toUpperCase() + ":" + low(user);
	}

	private static String key(Ident i) {
		return key(i.svc, i.user);
	}

	private static boolean yes(String v) {
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	private static String presence(String p) {
		p = low(p);
		return "away".equals(p) || "busy".equals(p) || "invisible".equals(p) || "offline".equals(p) ? p : "online";
	}

	private Ident ident(String svc, String user, boolean create) {
		if (svc == null || user == null || user.length() == 0) {
			return null;
		}
		Ident i = idents.get(key(svc, user));
		if (i == null && create) {
			i = new Ident();
			i.svc = svc.toUpperCase();
			i.user = user;
			i.screen = user;
			idents.put(key(i), i);
		}
		return i;
	}

	/** The request's own account (service + user), signed in on this session. */
	private Ident own(Session s, Map<String, String> r) {
		String svc = r.get("service"), user = r.get("user");
		return svc == null || user == null ? null : s.accounts.get(key(svc, user));
	}

	private String next(String prefix) {
		return prefix + (++counter);
	}

	/** Whether w sees b's presence. */
	private static boolean visible(Ident b, Ident w) {
		Entry e = w.roster.get(low(b.user));
		return b.session != null && !"invisible".equals(b.status) && !b.blocked.contains(low(w.user)) && e != null && e.authorized;
	}

	private Map<String, String> buddy(Ident viewer, Entry e, String action) {
		Ident b = ident(viewer.svc, e.user, false);
		boolean vis = b != null && visible(b, viewer);
		return m("action", action, "user", e.user, "screen", b == null ? null : b.screen, "status", vis ? b.status : "offline",
				"cs", vis ? b.cs : "", "dp", b == null ? null : b.dp, "group", e.group,
				"blocked", Boolean.toString(viewer.blocked.contains(low(e.user))));
	}

	/** Sends x's presence to every signed-in account that has x in its roster. */
	private void broadcast(Ident x) {
		for (Ident w : idents.values()) {
			Entry e = w.roster.get(low(x.user));
			if (w != x && w.session != null && e != null && w.svc.equals(x.svc)) {
				send(w.session, 2, w.user, w.svc, buddy(w, e, "update"));
			}
		}
	}

	private void self(Ident i) {
		cmd(i, 2, "action", "update", "screen", i.screen, "status", i.status, "cs", i.cs, "dp", i.dp);
	}

	// ---- sign-in

	/** A failed sign-in: the attempt's hash, then the disconnect with its reason. */
	private void refuse(Session s, String user, String svc) {
		send(s, 20, user, svc, m("hash", Long.toString(Math.abs(random.nextLong()), 36)));
		send(s, 1, user, svc, m("reason", "Invalid login or password"));
	}

	private boolean signIn(Session s, Ident me, String user, String pass, String status, String msg) {
		if (pass == null || pass.length() == 0 || (me.pass != null && !me.pass.equals(pass))) {
			refuse(s, user, me.svc);
			return false;
		}
		send(s, 20, user, me.svc, m("hash", Long.toString(Math.abs(random.nextLong()), 36)));
		me.pass = pass;
		if (me.session != null && me.session != s) {
			cmd(me, 1, "reason", "Signed in from another location");
			unbind(me, false);
		}
		me.user = user;
		me.session = s;
		me.lifestream = false;
		s.accounts.put(key(me), me);
		me.status = presence(status);
		if (msg != null) {
			me.cs = msg;
		}
		cmd(me, 0);
		self(me);
		for (Map.Entry<String, String> g : me.groups.entrySet()) {
			cmd(me, 13, "action", "add", "id", g.getKey(), "name", g.getValue());
		}
		for (Entry e : me.roster.values()) {
			send(s, 2, me.user, me.svc, buddy(me, e, "add"));
		}
		for (Map<String, String> o : me.offline) {
			send(s, 18, me.user, me.svc, o);
		}
		me.offline.clear();
		for (String p : me.pending.values()) {
			Ident from = ident(me.svc, p, false);
			cmd(me, 2, "action", "new", "user", p, "screen", from == null ? null : from.screen);
		}
		broadcast(me);
		return true;
	}

	private void unbind(Ident i, boolean broadcast) {
		if (i.session == null) {
			return;
		}
		i.session.accounts.remove(key(i));
		i.session = null;
		i.status = "offline";
		for (Room r : new ArrayList<Room>(rooms.values())) {
			leave(i, r);
		}
		if (broadcast) {
			broadcast(i);
		}
	}

	private void attach(Session s, Master m) {
		if (s.master != null && s.master != m) {
			for (Ident i : new ArrayList<Ident>(s.accounts.values())) {
				unbind(i, true);
			}
			s.master.session = null;
		}
		if (m.session != null && m.session != s) {
			Session old = m.session;
			named(old, "logout");
			end(old);
		}
		s.master = m;
		m.session = s;
		master(s, 20);
		master(s, 19, "email", m.email, "newsletter", m.newsletter ? "1" : "0");
		for (Link l : m.links.values()) {
			master(s, 23, "service", l.svc, "user", l.user, "signin", Boolean.toString(l.autosignin), "valid", Boolean.toString(l.valid));
		}
		master(s, 0);
		banner(s);
		if (System.getProperty("gateway.update") != null) {
			named(s, "alert", "text", "A new version is available", "close", "0", "url", System.getProperty("gateway.update"));
		}
	}

	/** Pushes the session's next banner as cmd 35. */
	private void banner(Session s) {
		String id = nextBanner(s);
		if (id != null) {
			master(s, 35, "status", "success", "type", "2", "banner_id", id, "link", base + "/ad/" + id,
					"content_base64", Base64.getEncoder().encodeToString(bannerImage(id)));
		}
	}

	private String nextBanner(Session s) {
		return banners.isEmpty() ? null : (String) banners.keySet().toArray()[s.banner++ % banners.size()];
	}

	byte[] bannerImage(String id) {
		byte[] png = files.get("banner" + id + ".png");
		if (png == null) {
			png = GatewayServer.drawBanner(banners.get(id)[0]);
			files.put("banner" + id + ".png", png);
		}
		return png;
	}

	// ---- requests

	synchronized void handle(Session s, Map<String, String> r) {
		String c = r.get("cmd");
		if (c == null || s.closed) {
			return;
		}
		s.lastSeen = System.currentTimeMillis();
		Master mst = s.master;
		Ident me = own(s, r);
		String svc = r.get("service"), user = r.get("user"), pass = r.get("pass");
		String peer = r.containsKey("to") ? r.get("to") : r.get("buddy");
		Ident other = me == null ? null : ident(me.svc, peer, false);
		String room = r.get("room");
		Room rm = me == null || room == null ? null : rooms.get(key(me.svc, room));
		Link link = mst == null || svc == null || user == null ? null : mst.links.get(key(svc, user));
		if ("services".equals(c)) {
			named(s, "services", "list", SERVICES);
		} else if ("poll".equals(c)) {
			// mode 1: the session's queued lines go back in this reply
		} else if ("ping".equals(c)) {
			named(s, "pong");
		} else if ("connect".equals(c)) {
			Ident i = ident(svc, user, true);
			if (i != null) {
				signIn(s, i, user, pass, r.get("status"), null);
			} else {
				refuse(s, user, svc);
			}
		} else if ("create".equals(c)) {
			if (user == null || masters.containsKey(low(user))) {
				named(s, "login_error", "code", "KO_MASTER_EXISTS");
				return;
			}
			Master m = new Master();
			m.login = user;
			m.pass = pass == null ? "" : pass;
			m.email = r.containsKey("email") ? r.get("email") : "";
			m.gender = r.get("gender");
			for (Ident i : s.accounts.values()) {
				Link l = new Link();
				l.svc = i.svc;
				l.user = i.user;
				l.pass = i.pass;
				m.links.put(key(i), l);
			}
			masters.put(low(user), m);
			s.master = m;
			master(s, 24, "operation", "create", "status", "OK");
			attach(s, m);
		} else if ("login".equals(c)) {
			Master m = masters.get(low(user));
			if (m == null || !m.pass.equals(pass)) {
				named(s, "login_error", "code", "KO_AUTH");
				return;
			}
			if (r.containsKey("status")) {
				m.status = presence(r.get("status"));
			}
			if (r.containsKey("msg")) {
				m.msg = r.get("msg");
			}
			attach(s, m);
			for (Link l : m.links.values()) {
				if (l.autosignin) {
					l.valid = signIn(s, ident(l.svc, l.user, true), l.user, l.pass, m.status, m.msg.length() > 0 ? m.msg : null);
				}
			}
		} else if ("logout".equals(c)) {
			Session t = r.containsKey("sid") ? sessions.get(r.get("sid")) : null;
			end(t != null ? t : s);
		} else if (mst != null && "sync".equals(c)) {
			master(s, 19, "email", mst.email, "newsletter", mst.newsletter ? "1" : "0");
		} else if (mst != null && "profile".equals(c)) {
			String d = r.containsKey("text") ? r.get("text") : r.containsKey("data") ? r.get("data") : "";
			mst.lang = r.containsKey("lang") ? r.get("lang") : d.startsWith("lang=") ? d.substring(5) : mst.lang;
		} else if (mst != null && "master_status".equals(c)) {
			mst.status = presence(r.get("status"));
			mst.msg = r.containsKey("msg") ? r.get("msg") : mst.msg;
		} else if (mst != null && "age_gender".equals(c)) {
			mst.age = r.get("age");
			mst.gender = r.get("gender");
			mst.rating = r.get("rating");
			master(s, 25, "targetid", "1:" + ("F".equalsIgnoreCase(mst.gender) ? "1" : "0") + ";2:" + mst.age + ";");
		} else if (mst != null && "update_ea".equals(c)) {
			if (pass != null && pass.length() > 0 && pass.length() < MIN_PASSWORD) {
				master(s, 24, "operation", "update_ea", "status", "FAIL", "msg", "PASSWORD_LENGTH");
				return;
			}
			if (pass != null && pass.length() > 0) {
				mst.pass = pass;
			}
			mst.email = r.containsKey("email") ? r.get("email") : mst.email;
			mst.newsletter = r.containsKey("newsletter") ? yes(r.get("newsletter")) : mst.newsletter;
			master(s, 24, "operation", "update_ea", "status", "OK");
			master(s, 19, "email", mst.email, "newsletter", mst.newsletter ? "1" : "0");
		} else if (mst != null && "add_login".equals(c)) {
			if (user == null || user.length() == 0 || !("," + SERVICES).toUpperCase().contains("," + low(svc).toUpperCase() + "|")) {
				master(s, 24, "operation", "add_login", "status", "FAIL", "msg", "INVALID_ACCOUNT", "user", user, "service", svc);
				return;
			}
			if (link == null) {
				link = new Link();
				mst.links.put(key(svc, user), link);
			}
			link.svc = svc.toUpperCase();
			link.user = user;
			link.pass = pass;
			link.autosignin = !r.containsKey("signin") || yes(r.get("signin"));
			master(s, 24, "operation", "add_login", "status", "OK", "user", user, "service", svc);
			link.valid = signIn(s, ident(svc, user, true), user, pass, r.containsKey("status") ? r.get("status") : mst.status, null);
		} else if (link != null && "remove_login".equals(c)) {
			if (me != null) {
				unbind(me, true);
			}
			mst.links.remove(key(svc, user));
			master(s, 24, "operation", "remove_login", "status", "OK", "user", user, "service", svc);
		} else if (link != null && "update_login".equals(c)) {
			if (pass != null && pass.length() > 0) {
				link.pass = pass;
			}
			if (r.containsKey("signin")) {
				link.autosignin = yes(r.get("signin"));
			}
			String nu = r.get("newuser");
			if (nu != null && nu.length() > 0 && !low(nu).equals(low(user))) {
				if (me != null) {
					unbind(me, true);
				}
				mst.links.remove(key(svc, user));
				link.user = nu;
				mst.links.put(key(svc, nu), link);
				master(s, 22, "user", user, "newuser", nu, "service", svc);
			}
		} else if ("signin".equals(c)) {
			Ident i = ident(svc, user, true);
			if (i != null) {
				String p = pass != null && pass.length() > 0 ? pass : link != null ? link.pass : null;
				boolean ok = signIn(s, i, user, p, r.containsKey("status") ? r.get("status") : mst != null ? mst.status : null, r.get("msg"));
				if (link != null) {
					link.valid = ok;
				}
			}
		} else if (me == null) {
			ownless(s, c, r);
		} else if ("signout".equals(c)) {
			unbind(me, true);
			send(s, 1, me.user, me.svc, m());
		} else if ("status".equals(c)) {
			me.status = r.containsKey("status") ? presence(r.get("status")) : me.status;
			if ("offline".equals(me.status)) {
				unbind(me, true);
				send(s, 1, me.user, me.svc, m());
				return;
			}
			String msg = r.get("msg");
			if (msg != null) {
				me.cs = msg;
			}
			self(me);
			if (msg != null) {
				cmd(me, 16, "user", me.user, "msg", msg);
			}
			broadcast(me);
			if (msg != null) {
				for (Ident w : idents.values()) {
					if (w.session != null && w.svc.equals(me.svc) && w.roster.containsKey(low(me.user)) && visible(me, w)) {
						cmd(w, 16, "user", me.user, "msg", msg);
					}
				}
			}
		} else if ("nick".equals(c)) {
			me.screen = r.containsKey("nick") ? r.get("nick") : r.get("screen");
			self(me);
			broadcast(me);
		} else if ("msg".equals(c) || "typing".equals(c) || "nudge".equals(c)) {
			String text = r.containsKey("msg") ? r.get("msg") : r.get("text");
			int n = "msg".equals(c) ? 3 : "typing".equals(c) ? 4 : 12;
			Map<String, String> body = m("from", me.user, "msg", n == 3 ? text : null, "mode", n == 4 ? r.get("mode") : null, "room", room);
			if (room != null) {
				if (rm == null && n == 3) {
					rm = new Room();
					rm.id = room;
					rm.svc = me.svc;
					rm.members.add(key(me));
					rooms.put(key(me.svc, room), rm);
				}
				for (String k : rm == null ? new HashSet<String>() : rm.members) {
					Ident t = idents.get(k);
					if (t != me && t.session != null && !t.blocked.contains(low(me.user))) {
						send(t.session, n, t.user, t.svc, body);
					}
				}
			} else if (other != null && other.pass != null && !other.blocked.contains(low(me.user))) {
				if (other.session != null) {
					send(other.session, n, other.user, other.svc, body);
				} else if (n == 3) {
					body.put("time", Long.toString(System.currentTimeMillis()));
					other.offline.add(body);
				}
			}
		} else if ("close".equals(c)) {
			if (rm != null) {
				leave(me, rm);
			}
		} else if ("invite".equals(c)) {
			if (rm == null) {
				rm = new Room();
				rm.id = room != null ? room : next("room");
				rm.svc = me.svc;
				rooms.put(key(me.svc, rm.id), rm);
			}
			rm.members.add(key(me));
			String users = r.containsKey("users") ? r.get("users") : peer;
			for (String u : (users == null ? "" : users).split(",")) {
				Ident t = ident(me.svc, u.trim(), false);
				if (t != null && t.session != null && t != me && !t.blocked.contains(low(me.user))) {
					cmd(t, 17, "user", me.user, "room", rm.id, "msg", r.containsKey("msg") ? r.get("msg") : "");
				}
			}
		} else if ("join".equals(c) && room != null) {
			if (rm == null) {
				rm = new Room();
				rm.id = room;
				rm.svc = me.svc;
				rooms.put(key(me.svc, room), rm);
			}
			if (rm.members.add(key(me))) {
				for (String k : rm.members) {
					Ident t = idents.get(k);
					if (t != me) {
						cmd(t, 10, "user", me.user, "room", rm.id, "action", "joined");
						cmd(me, 10, "user", t.user, "room", rm.id, "action", "joined");
					}
				}
			}
		} else if ("decline".equals(c)) {
			// nothing to undo: the invitee never joined
		} else if ("add_buddy".equals(c)) {
			if (other == null || other.pass == null || other == me) {
				named(s, "buddy_error", "text", "Unknown user: " + peer);
				return;
			}
			String group = r.containsKey("group") ? r.get("group") : "";
			if (group.length() > 0 && !me.groups.containsKey(group)) {
				me.groups.put(group, group);
				cmd(me, 13, "action", "add", "id", group, "name", group);
			}
			Entry e = me.roster.get(low(peer));
			if (e == null) {
				e = new Entry();
				e.user = other.user;
				me.roster.put(low(peer), e);
			}
			e.group = group;
			Entry back = other.roster.get(low(me.user));
			e.authorized |= back != null;
			send(s, 2, me.user, me.svc, buddy(me, e, "add"));
			if (back != null) {
				back.authorized = true;
				if (other.session != null) {
					send(other.session, 2, other.user, other.svc, buddy(other, back, "update"));
				}
			} else if (!e.authorized) {
				other.pending.put(low(me.user), me.user);
				cmd(other, 2, "action", "new", "user", me.user, "screen", me.screen);
			}
		} else if ("auth".equals(c) && other != null) {
			me.pending.remove(low(peer));
			if (yes(r.get("accept"))) {
				Entry theirs = other.roster.get(low(me.user));
				if (theirs != null) {
					theirs.authorized = true;
					if (other.session != null) {
						send(other.session, 2, other.user, other.svc, buddy(other, theirs, "update"));
					}
				}
				Entry mine = me.roster.get(low(peer));
				String action = mine == null ? "add" : "update";
				if (mine == null) {
					mine = new Entry();
					mine.user = other.user;
					me.roster.put(low(peer), mine);
				}
				mine.authorized |= theirs != null;
				send(s, 2, me.user, me.svc, buddy(me, mine, action));
			}
		} else if ("del_buddy".equals(c)) {
			if (me.roster.remove(low(peer)) != null) {
				cmd(me, 2, "action", "del", "user", peer);
			}
		} else if ("block".equals(c) && peer != null) {
			if (!r.containsKey("blocked") || yes(r.get("blocked"))) {
				me.blocked.add(low(peer));
			} else {
				me.blocked.remove(low(peer));
			}
			Entry e = me.roster.get(low(peer));
			if (e != null) {
				send(s, 2, me.user, me.svc, buddy(me, e, "update"));
			}
			Entry theirs = other == null ? null : other.roster.get(low(me.user));
			if (theirs != null && other.session != null) {
				send(other.session, 2, other.user, other.svc, buddy(other, theirs, "update"));
			}
		} else if ("get_dp".equals(c)) {
			if (other != null && other.dp != null) {
				cmd(me, 14, "type", "3", "user", other.user, "file", other.dp);
			}
		} else {
			ownless(s, c, r);
		}
	}

	/** Requests that need no own account (or may name one): files, pictures, ads, lifestream. */
	private void ownless(Session s, String c, Map<String, String> r) {
		Ident me = own(s, r);
		Map<String, String> echo = new LinkedHashMap<String, String>(r);
		echo.remove("sid");
		echo.remove("data");
		if ("upload".equals(c) || "set_dp".equals(c)) {
			String data = r.get("data");
			if (data == null) {
				named(s, "upload", "status", "error", "error", "no data");
				return;
			}
			byte[] bytes = Base64.getMimeDecoder().decode(data);
			String url = store(bytes, bytes.length > 0 && bytes[0] == (byte) 0x89 ? "png" : "jpg");
			if ("set_dp".equals(c)) {
				for (Ident i : me != null ? java.util.Collections.singletonList(me) : new ArrayList<Ident>(s.accounts.values())) {
					i.dp = url;
					cmd(i, 14, "type", "3", "user", i.user, "file", url);
					broadcast(i);
				}
				return;
			}
			Ident to = me == null ? null : ident(me.svc, r.get("to"), false);
			if (to != null && to.pass != null && !to.blocked.contains(low(me.user))) {
				Map<String, String> body = m("from", me.user, "msg", url);
				if (to.session != null) {
					send(to.session, 3, to.user, to.svc, body);
				} else {
					body.put("time", Long.toString(System.currentTimeMillis()));
					to.offline.add(body);
				}
			}
			named(s, "upload", "status", "ok", "url", url);
		} else if ("retrieve_file".equals(c) || "proxy".equals(c) || "get_banner".equals(c)) {
			String url = r.get("url");
			byte[] data;
			if ("get_banner".equals(c)) {
				String id = nextBanner(s);
				if (id == null) {
					return;
				}
				data = bannerImage(id);
				echo.putAll(m("url", base + "/f/banner" + id + ".png", "type", "2", "link", base + "/ad/" + id, "banner_id", id));
			} else {
				data = GatewayServer.fetch(this, url);
			}
			if (data == null) {
				echo.put("failed", "1");
			} else {
				echo.put("data", Base64.getEncoder().encodeToString(data));
			}
			put(s, echo);
		} else if (me != null && "lifestream".equals(c)) {
			me.lifestream = yes(r.get("on"));
			if (me.lifestream) {
				for (Post p : posts) {
					if (p.author == me || me.roster.containsKey(low(p.author.user))) {
						entry(me, p);
					}
				}
			}
		} else if (me != null && "ls_post".equals(c)) {
			Post p = new Post();
			p.id = next("post");
			p.author = me;
			p.text = r.containsKey("msg") ? r.get("msg") : r.get("text");
			p.date = System.currentTimeMillis();
			posts.add(p);
			fanOut(p);
		} else if (me != null && ("ls_comment".equals(c) || "ls_like".equals(c))) {
			for (Post p : posts) {
				if (p.id.equals(r.get("id"))) {
					String name = me.screen != null && me.screen.length() > 0 ? me.screen : me.user;
					if ("ls_comment".equals(c)) {
						p.comments.add(new String[] {name, r.containsKey("text") ? r.get("text") : r.get("msg"), Long.toString(System.currentTimeMillis())});
					} else if (yes(r.get("like"))) {
						p.likes.put(key(me), name);
					} else {
						p.likes.remove(key(me));
					}
					fanOut(p);
				}
			}
		} else if ("track".equals(c)) {
			String ev = String.valueOf(r.get("event"));
			tracked.put(ev, tracked.containsKey(ev) ? tracked.get(ev) + 1 : 1);
			System.out.println("gateway: tracked " + tracked);
		} else if ("upload_cancel".equals(c)) {
			named(s, "upload", "status", "cancel");
		} else {
			System.out.println("gateway: ignored " + Wire.format(echo).trim());
		}
	}

	private void leave(Ident i, Room r) {
		if (r.members.remove(key(i))) {
			for (String k : r.members) {
				cmd(idents.get(k), 10, "user", i.user, "room", r.id, "action", "left");
			}
			if (r.members.isEmpty()) {
				rooms.remove(key(r.svc, r.id));
			}
		}
	}

	private String store(byte[] data, String ext) {
		String name = next("u") + "_" + Integer.toString(random.nextInt(1 << 20), 36) + "." + ext;
		files.put(name, data);
		return base + "/f/" + name;
	}

	// ---- lifestream

	private void fanOut(Post p) {
		for (Ident w : idents.values()) {
			if (w.session != null && w.lifestream && w.svc.equals(p.author.svc) && (w == p.author || w.roster.containsKey(low(p.author.user)))) {
				entry(w, p);
			}
		}
	}

	/** Entry text: the client's XmlReader decodes only {@code &lt;}. */
	private static String xml(String s) {
		return s == null ? "" : s.replace("<", "&lt;");
	}

	private void entry(Ident to, Post p) {
		StringBuilder x = new StringBuilder("<entry><id>").append(p.id).append("</id><date>").append(p.date).append("</date><message>")
				.append(xml(p.text)).append("</message><from><name>")
				.append(xml(p.author.screen != null && p.author.screen.length() > 0 ? p.author.screen : p.author.user))
				.append("</name></from><user_likes>").append(p.likes.containsKey(key(to))).append("</user_likes><comments_count>")
				.append(p.comments.size()).append("</comments_count><comments>");
		for (String[] cm : p.comments) {
			x.append("<comment><body>").append(xml(cm[1])).append("</body><date>").append(cm[2])
					.append("</date><from><name>").append(xml(cm[0])).append("</name></from></comment>");
		}
		x.append("</comments><likes_count>").append(p.likes.size()).append("</likes_count><likes>");
		for (Iterator<String> it = p.likes.values().iterator(); it.hasNext();) {
			x.append("<from><name>").append(xml(it.next())).append("</name></from>");
		}
		cmd(to, 27, "type", "xml", "from", p.author.user, "content", x.append("</likes></entry>").toString());
	}
}
