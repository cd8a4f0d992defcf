/*
 * Turns app actions into requests (Hashtables of string pairs with a "cmd" key), queues them, and
 * carries them to the gateway on a transport thread. Mode 2 keeps a socket with a separate writer
 * thread, and mode 1 POSTs the queue in batches over HTTP. Each reply is parsed into XML elements
 * that dispatch() routes by "cmd" to the ServerResponseHandler. The queue doubles as the lock for
 * socket, out and the thread field, and the thread field decides which loop is still current. A
 * mode 0 instance such as CLOCK never sends; it only reads the clock offset that every instance
 * shares.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.PresenceState;
import com.ralnerex.messenger.ServerResponseHandler;

/**
 * The link to the gateway (mode 2 socket, mode 1 HTTP polling): requests out, server messages to the ServerResponseHandler.
 */
public final class ConnectionManager implements Runnable {
	/** A clock-only instance for the server time when there is no connection. */
	public static final ConnectionManager CLOCK = new ConnectionManager(null, 0, null);
	/**
	 * After three failed reconnects in a row, the fourth failure gives up (++failures > 3); any
	 * success resets the count to 0.
	 */
	private static final int RETRIES = 3;
	/**
	 * Static, so CLOCK and every connection share it; dispatch() sets it from a message's "time"
	 * attribute.
	 */
	private static long offset;

	private final MessengerApp app;
	private final int mode;
	private final ServerResponseHandler handler;
	/**
	 * Requests waiting to go out; it is also the monitor that guards socket, out and thread, and
	 * that the writer and poll loops wait on.
	 */
	private final Vector queue = new Vector();
	/**
	 * The thread that owns the transport loop; disconnect() sets it to null, so an older loop sees
	 * running() turn false and exits.
	 */
	private Thread thread;
	private StreamConnection socket;
	private OutputStream out;
	/**
	 * Written by transport threads and read by the UI, hence volatile; the values are those listed
	 * at getState().
	 */
	private volatile int state;
	private volatile boolean active = true;
	/**
	 * Set through setConnectionLost(); it makes the next failure final, and a later send() reopens
	 * the link.
	 */
	private volatile boolean lost;
	/**
	 * Tells the next transport thread that it resumes a lost link, so success calls onOffline()
	 * and, in mode 2, onRelogged().
	 */
	private boolean resumed;
	private String sid;
	private String updateUrl;
	/**
	 * Mode 1 only: the request most recently passed to send().
	 */
	private Hashtable pending;
	/**
	 * Image waiting for the server's "upload" answer; it is read and written only while holding
	 * this.
	 */
	private ImageData upload;

	public ConnectionManager(MessengerApp app, int mode, ServerResponseHandler handler) {
		this.app = app;
		this.mode = mode;
		this.handler = handler;
	}

	// ---- transport

	/** Queues a request; the transport starts with the first one. */
	public final void send(Hashtable request) {
		// Mode 0 (CLOCK) and null requests are dropped silently.
		if (request == null || this.mode == 0) {
			return;
		}
		synchronized (this.queue) {
			// Only a link that was given up (lost and closed) is reopened here; the cleared thread
			// field lets the block below start a new thread.
			if (this.lost && this.state == 3) {
				// A request after the connection was given up opens it again, as a reconnect does.
				this.lost = false;
				this.active = true;
				this.thread = null;
				this.resumed = true;
			}
			if (this.mode == 1) {
				this.pending = request;
			}
			this.queue.addElement(request);
			this.queue.notifyAll();
			// A thread starts only if none is recorded and the link is active; otherwise the
			// request just waits in the queue.
			if (this.thread == null && this.active) {
				this.state = 1;
				this.thread = new Thread(this);
				this.thread.start();
			}
		}
	}

	private Hashtable request(String cmd) {
		Hashtable h = new Hashtable();
		h.put("cmd", cmd);
		return h;
	}

	private Hashtable request(String cmd, Account account) {
		Hashtable h = request(cmd);
		h.put("service", account.getServiceName());
		h.put("user", account.getUsername());
		return h;
	}

	/**
	 * Hashtable rejects null values, so a null becomes "".
	 */
	private static void put(Hashtable h, String key, String value) {
		h.put(key, value == null ? "" : value);
	}

	/**
	 * send() never starts a thread in mode 0, so only modes 1 and 2 reach this.
	 */
	public final void run() {
		if (this.mode == 1) {
			poll();
		} else {
			stream();
		}
	}

	/** False once disconnect() handed the transport to a new thread, or the link is stopped. */
	private boolean running() {
		// An old loop finishes its current I/O and then exits once another thread is recorded or
		// active is false.
		return this.active && this.thread == Thread.currentThread();
	}

	/** Mode 2: connect, read until the link drops, reconnect a few times. */
	private void stream() {
		// connected records whether any socket opened in this thread; after a drop it chooses
		// between retrying and falling back to polling.
		boolean connected = false;
		boolean reconnecting = this.resumed;
		this.resumed = false;
		int failures = 0;
		StreamConnection s = null;
		while (running()) {
			try {
				// With true, the address is "host:port", which getPort() also parses.
				s = (StreamConnection) Connector.open("socket://" + AppConfig.getInstance().getServerAddress(true));
				// socket and out are published together under the queue lock, so the writer and
				// closeSocket() never see a mismatched pair.
				synchronized (this.queue) {
					this.socket = s;
					this.out = s.openOutputStream();
				}
				InputStream in = s.openInputStream();
				this.state = 2;
				connected = true;
				failures = 0;
				if (reconnecting) {
					reconnecting = false;
					this.handler.onOffline();
					if (this.app.getAccount() != null) {
						// A new connection is a new session: log in again before what was queued.
						Vector waiting = new Vector();
						synchronized (this.queue) {
							for (Enumeration q = this.queue.elements(); q.hasMoreElements();) {
								waiting.addElement(q.nextElement());
							}
							this.queue.removeAllElements();
						}
						this.handler.onRelogged();
						synchronized (this.queue) {
							for (int i = 0; i < waiting.size(); i++) {
								this.queue.addElement(waiting.elementAt(i));
							}
							this.queue.notifyAll();
						}
					}
				}
				// The writer is started only after the re-login ordering above, and it stays bound
				// to this socket s.
				startWriter(s);
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				XmlElement e;
				// Reads elements until XmlReader.parse returns null, dispatching each one on this
				// thread.
				while ((e = XmlReader.parse(reader)) != null) {
					dispatch(e);
				}
			} catch (IOException ex) {
			} catch (SecurityException ex) {
			}
			// Closes only if the socket is still this one; disconnect() or the writer may already
			// have cleared it.
			if (this.socket == s) {
				closeSocket();
			}
			if (!running()) {
				break;
			}
			this.state = 1;
			// next == this would put requests back into this dead instance, so they are forwarded
			// only to a different manager, and the queue is emptied either way.
			if (!connected) {
				// The socket never opened: fall back to HTTP polling, which re-sends the pending
				// list; what else was queued here goes over too.
				this.active = false;
				this.state = 3;
				this.handler.startSession();
				ConnectionManager next = this.app.getMessenger();
				synchronized (this.queue) {
					for (Enumeration q = this.queue.elements(); q.hasMoreElements();) {
						Hashtable h = (Hashtable) q.nextElement();
						if (next != this && !this.app.getPendingList().contains(h)) {
							next.send(h);
						}
					}
					this.queue.removeAllElements();
				}
				return;
			}
			// A link marked lost is never retried; otherwise up to RETRIES attempts follow, 3 s
			// apart.
			if (this.lost || ++failures > RETRIES) {
				this.active = false;
				this.state = 3;
				this.handler.onConnectionLost();
				return;
			}
			// onReconnecting() fires once per outage, not once per attempt.
			if (!reconnecting) {
				reconnecting = true;
				this.handler.onReconnecting();
			}
			pause(3000);
		}
		// A superseded thread leaves alone the state of the thread that replaced it.
		if (this.thread == Thread.currentThread() || this.thread == null) {
			this.state = 3;
		}
	}

	/** Writes the queued lines of mode 2; sends a ping after a minute of silence. */
	private void startWriter(final StreamConnection s) {
		// One writer per socket; it exits as soon as socket no longer refers to s.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					Hashtable line;
					synchronized (ConnectionManager.this.queue) {
						if (ConnectionManager.this.socket != s) {
							return;
						}
						if (ConnectionManager.this.queue.isEmpty()) {
							// wait() ends early on any notify (new request, close, setActive), so
							// the elapsed time tells a real minute of silence apart from an early
							// wake. Example: woken after 20 s with an empty queue, it loops and
							// waits a full 60 s again.
							long start = System.currentTimeMillis();
							try {
								ConnectionManager.this.queue.wait(60000);
							} catch (InterruptedException e) {
							}
							if (ConnectionManager.this.socket != s) {
								return;
							}
							if (ConnectionManager.this.queue.isEmpty()) {
								if (System.currentTimeMillis() - start < 59000) {
									continue;
								}
								ConnectionManager.this.queue.addElement(request("ping"));
							}
						}
						// The head is taken under the lock but written outside it, so send() is
						// not blocked by slow output.
						line = (Hashtable) ConnectionManager.this.queue.firstElement();
						ConnectionManager.this.queue.removeElementAt(0);
					}
					try {
						write(line);
					} catch (IOException e) {
						// Closes the shared socket and ends this writer.
						closeSocket();
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * Each request becomes one newline-terminated element "m" whose attributes are the request's
	 * pairs; both modes use this framing.
	 */
	private static String line(Hashtable request) {
		return new XmlElement("m", null, request).toString() + "\n";
	}

	/**
	 * Synchronized on this, so disconnect() and the writer never interleave the bytes of two
	 * lines.
	 */
	private synchronized void write(Hashtable request) throws IOException {
		OutputStream o;
		synchronized (this.queue) {
			o = this.out;
		}
		if (o == null) {
			throw new IOException("closed");
		}
		o.write(line(request).getBytes("UTF-8"));
		o.flush();
	}

	/**
	 * The fields are cleared under the lock first, so others see null at once, and notifyAll wakes
	 * the writer to notice and exit; the close happens outside the lock and its errors are
	 * ignored.
	 */
	private void closeSocket() {
		StreamConnection s;
		OutputStream o;
		synchronized (this.queue) {
			s = this.socket;
			o = this.out;
			this.socket = null;
			this.out = null;
			this.queue.notifyAll();
		}
		try {
			if (o != null) {
				o.close();
			}
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
		}
	}

	/** Mode 1: POST the queued lines with the session id every 2 s and handle the answer. */
	private void poll() {
		// Each round drains the whole queue into a single POST.
		int failures = 0;
		boolean reconnecting = this.resumed;
		this.resumed = false;
		while (running()) {
			Vector lines = new Vector();
			synchronized (this.queue) {
				for (Enumeration e = this.queue.elements(); e.hasMoreElements();) {
					lines.addElement(e.nextElement());
				}
				this.queue.removeAllElements();
			}
			try {
				// post() always leads with a poll line, so an empty round still fetches what the
				// server has waiting.
				post(lines);
				this.state = 2;
				failures = 0;
				if (reconnecting) {
					reconnecting = false;
					this.handler.onOffline();
				}
			} catch (IOException ex) {
				// Failed lines go back to the head in their original order. Example: lines [a, b]
				// and queue [c]: inserting b at 0 gives [b, c], then a gives [a, b, c].
				synchronized (this.queue) {
					for (int i = lines.size() - 1; i >= 0; i--) {
						this.queue.insertElementAt(lines.elementAt(i), 0);
					}
				}
				if (!running()) {
					break;
				}
				if (this.lost || ++failures > RETRIES) {
					this.active = false;
					this.handler.onConnectionLost();
					break;
				}
				if (!reconnecting) {
					reconnecting = true;
					this.handler.onReconnecting();
				}
				pause(3000);
			} catch (SecurityException ex) {
				this.active = false;
				this.handler.onConnectionLost();
				break;
			}
			// Waits up to 2 s only when there is no work; the notifyAll in send() cuts the wait
			// short, so a new request leaves at once.
			synchronized (this.queue) {
				if (this.active && this.queue.isEmpty()) {
					try {
						this.queue.wait(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		if (this.thread == Thread.currentThread() || this.thread == null) {
			this.state = 3;
		}
	}

	/**
	 * One POST whose body is a poll line carrying the session id (when known) followed by the
	 * given lines. Content-Length is the byte count of the UTF-8 body. A status other than 200
	 * becomes an IOException, which makes poll() put the lines back. The reply is dispatched
	 * element by element, as on the socket.
	 */
	private void post(Vector lines) throws IOException {
		HttpConnection c = null;
		OutputStream o = null;
		InputStream in = null;
		try {
			StringBuffer body = new StringBuffer();
			Hashtable poll = request("poll");
			if (this.sid != null) {
				poll.put("sid", this.sid);
			}
			body.append(line(poll));
			for (int i = 0; i < lines.size(); i++) {
				body.append(line((Hashtable) lines.elementAt(i)));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			// With false, the address is "host/path", which getHost() splits at '/'.
			c = (HttpConnection) Connector.open("http://" + AppConfig.getInstance().getServerAddress(false));
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			c.setRequestProperty("Content-Length", Integer.toString(data.length));
			o = c.openOutputStream();
			o.write(data);
			o.flush();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			in = c.openInputStream();
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			XmlElement e;
			while ((e = XmlReader.parse(reader)) != null) {
				dispatch(e);
			}
		} finally {
			if (o != null) {
				o.close();
			}
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Sends what is still queued (and a logout when asked), then drops the transport; a later request opens a new one. */
	public final void disconnect(boolean logout) {
		// Queued requests, plus a final logout when asked, are flushed only while connected (state
		// 2); otherwise they are discarded. Clearing thread stops the running loop. Sending
		// happens on the caller's thread outside the lock, and its errors are ignored.
		Vector lines = new Vector();
		synchronized (this.queue) {
			if (logout && this.state == 2) {
				loggingOut();
				this.queue.addElement(request("logout"));
			}
			if (this.state == 2) {
				for (Enumeration e = this.queue.elements(); e.hasMoreElements();) {
					lines.addElement(e.nextElement());
				}
			}
			this.queue.removeAllElements();
			this.thread = null;
		}
		try {
			if (this.mode == 1) {
				if (!lines.isEmpty()) {
					post(lines);
				}
			} else {
				for (int i = 0; i < lines.size(); i++) {
					write((Hashtable) lines.elementAt(i));
				}
			}
		} catch (IOException e) {
		}
		// State 3 is set before closing, and the closed socket also ends the writer.
		this.state = 3;
		closeSocket();
	}

	public final void disconnect() {
		disconnect(false);
	}

	public final void close() {
		disconnect(false);
	}

	/** False stops reconnecting and polling. */
	public final void setActive(boolean active) {
		// The notify wakes waiting loops so they see the new value promptly.
		this.active = active;
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
	}

	public final void stopPolling() {
		if (this.mode == 1) {
			setActive(false);
		}
	}

	/** Stops the reconnect attempts once the connection is given up. */
	public final void setConnectionLost(boolean lost) {
		// Closing the socket makes a blocked read fail now rather than at the next timeout.
		this.lost = lost;
		if (lost) {
			setActive(false);
			closeSocket();
		}
	}

	public final boolean isConnected() {
		return this.state == 2;
	}

	public final boolean isClosed() {
		return this.state == 3;
	}

	/** 0 idle, 1 connecting, 2 connected, 3 closed. */
	public final int getState() {
		return this.state;
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getType() {
		return this.mode;
	}

	/**
	 * Mode 1 cuts the address at the first '/', the others at ':'; an address without the
	 * separator is returned whole. Example: "gw:5222" gives "gw".
	 */
	public final String getHost() {
		String a = AppConfig.getInstance().getServerAddress(this.mode != 1);
		int end = a.indexOf(this.mode == 1 ? '/' : ':');
		return end == -1 ? a : a.substring(0, end);
	}

	/**
	 * Mode 1 is fixed at 80. Otherwise the digits after ':' are parsed; with no ':', indexOf gives
	 * -1 + 1 = 0 and the whole address is parsed.
	 */
	public final int getPort() {
		if (this.mode == 1) {
			return 80;
		}
		String a = AppConfig.getInstance().getServerAddress(true);
		return Integer.parseInt(a.substring(a.indexOf(':') + 1));
	}

	/** The last request of mode 1 (re-sent after a re-login). */
	public final Hashtable getPendingRequests() {
		return this.pending;
	}

	/** Forgets the session and the queued requests. */
	public final void reset() {
		synchronized (this.queue) {
			this.queue.removeAllElements();
			this.sid = null;
			this.pending = null;
		}
	}

	/** The server's time in ms as a decimal string. */
	public final String getServerTime() {
		// The offset stays 0 until a message carrying "time" arrives.
		return Long.toString(System.currentTimeMillis() + offset);
	}

	/** The address the last update notice pointed at. */
	public final String getUpdateUrl() {
		return this.updateUrl;
	}

	// ---- server messages

	private void dispatch(XmlElement e) {
		Hashtable h = e.getAttributes();
		if (h == null) {
			return;
		}
		// "cmd" is removed, so the attributes handed on hold only the payload.
		String cmd = (String) h.remove("cmd");
		if (cmd == null) {
			return;
		}
		try {
			String time = (String) h.get("time");
			// Offline messages (18) and recent chats (32) carry the message's own time.
			if (time != null && !cmd.equals("18") && !cmd.equals("32")) {
				// Example: server time 1000500 with local time 1000000 gives offset 500, so
				// getServerTime() later returns local + 500.
				offset = Long.parseLong(time) - System.currentTimeMillis();
			}
			// Numeric commands go to handleServerCommand() with "acc" and "svc" removed from the
			// map and defaulted to "".
			if (cmd.length() > 0 && Character.isDigit(cmd.charAt(0))) {
				String acc = (String) h.remove("acc");
				String svc = (String) h.remove("svc");
				this.handler.handleServerCommand(Integer.parseInt(cmd), acc == null ? "" : acc, svc == null ? "" : svc, h);
			} else if (cmd.equals("services")) {
				this.handler.onStatusChange((String) h.get("list"));
			} else if (cmd.equals("login_error")) {
				this.handler.onLoginError((String) h.get("code"));
			} else if (cmd.equals("session")) {
				this.sid = (String) h.get("sid");
				if (this.app.getAccount() != null) {
					this.app.getAccount().setSessionId(this.sid);
				}
			} else if (cmd.equals("retrieve_file") || cmd.equals("proxy") || cmd.equals("get_banner")) {
				// The command name is added so the handler can tell which request this answers;
				// "failed" = "1" or missing data takes the URL path, otherwise the Base64 data is
				// decoded.
				h.put("command", cmd);
				String data = (String) h.get("data");
				if ("1".equals(h.get("failed")) || data == null) {
					this.handler.dispatchFileUrl(h);
				} else {
					this.handler.dispatchFileData(Base64Codec.decode(data.getBytes()), h);
				}
			} else if (cmd.equals("alert")) {
				this.updateUrl = (String) h.get("url");
				this.app.setRefreshing(this.updateUrl != null);
				this.handler.showAlert((String) h.get("text"), "1".equals(h.get("close")));
			} else if (cmd.equals("tip")) {
				this.handler.showTip((String) h.get("text"));
			} else if (cmd.equals("relogin")) {
				this.sid = null;
				this.handler.onRelogged();
			} else if (cmd.equals("logout")) {
				this.handler.onLogout();
			} else if (cmd.equals("buddy_error")) {
				this.handler.onInvalidBuddy((String) h.get("text"));
			} else if (cmd.equals("upload")) {
				uploaded((String) h.get("status"), (String) h.get("error"));
			}
		} catch (RuntimeException ex) {
			// A bad message (for example a non-numeric time or command) is logged and skipped, so
			// the reading loop keeps running.
			ex.printStackTrace();
		}
	}

	private void uploaded(String status, String error) {
		ImageData data;
		synchronized (this) {
			// The image is taken and cleared together, so each image is settled at most once.
			data = this.upload;
			this.upload = null;
		}
		if ("ok".equals(status)) {
			if (data != null) {
				data.setResult(ImageData.DONE);
			}
			this.handler.onSendFinished();
		} else if ("cancel".equals(status)) {
			if (data != null) {
				data.setResult(ImageData.CANCELLED);
			}
			this.handler.onSendCancelled();
		} else {
			if (data != null) {
				data.setResult(ImageData.FAILED);
			}
			// A missing error text is passed on as "".
			this.handler.onSendError(error == null ? "" : error);
		}
	}

	// ---- gateway account and session

	/** Asks for the server's network list; the answer goes to onStatusChange. */
	public final Hashtable requestServices() {
		Hashtable h = request("services");
		send(h);
		return h;
	}

	/** The language changed: fetch the network labels again. */
	public final void login(com.ralnerex.messenger.Account master) {
		// Hands the current session id to the account, clears its logging-out mark, and queues a
		// login with credentials, protocol version, presence and personal message.
		master.setSessionId(this.sid);
		master.setLoggingOut(false);
		Hashtable h = request("login");
		put(h, "user", master.getUsername());
		put(h, "pass", master.getPassword());
		put(h, "version", master.getProtocolVersion());
		put(h, "status", master.getState().toString());
		put(h, "msg", master.getPmText(false));
		send(h);
	}

	/** Creates the gateway account; the server links the IM accounts signed in on this connection. */
	public final void register(com.ralnerex.messenger.Account master) {
		// The account gets the current session id before the create request is queued.
		master.setSessionId(this.sid);
		Hashtable h = request("create");
		put(h, "user", master.getUsername());
		put(h, "pass", master.getPassword());
		put(h, "email", master.getEmail());
		put(h, "gender", String.valueOf(master.getGender()));
		put(h, "version", master.getProtocolVersion());
		send(h);
	}

	public final void syncAccount(com.ralnerex.messenger.Account master) {
		Hashtable h = request("sync");
		put(h, "user", master.getUsername());
		send(h);
	}

	public final void sendAgeGender(int age, String gender, int rating) {
		Hashtable h = request("age_gender");
		put(h, "age", Integer.toString(age));
		put(h, "gender", gender);
		put(h, "rating", Integer.toString(rating));
		send(h);
	}

	public final void updateProfile(com.ralnerex.messenger.Account master, String text) {
		Hashtable h = request("profile");
		put(h, "text", text);
		send(h);
	}

	/** Sends the changed gateway account values. */
	public final void updateMaster(com.ralnerex.messenger.Account master, boolean email, boolean password, boolean newsletter) {
		// Only the flagged values are put in the request.
		Hashtable h = request("update_ea");
		if (email) {
			put(h, "email", master.getEmail());
		}
		if (password) {
			put(h, "pass", master.getPassword());
		}
		if (newsletter) {
			put(h, "newsletter", master.isNewsletter() ? "1" : "0");
		}
		send(h);
	}

	public final void publishStatus(com.ralnerex.messenger.Account master) {
		Hashtable h = request("master_status");
		put(h, "status", master.getState().toString());
		put(h, "msg", master.getPmText(false));
		send(h);
	}

	/** Tells the server the session ends now (time: the client's timestamp). */
	public final void sendSignOut(com.ralnerex.messenger.Account master, String time) {
		// The logging-out mark is set before the request is queued.
		master.setLoggingOut(true);
		Hashtable h = request("logout");
		put(h, "sid", master.getSessionId());
		put(h, "ts", time);
		send(h);
	}

	public final void logout() {
		loggingOut();
		send(request("logout"));
	}

	/** Marks the gateway account as logging out, so the server's disconnect raises no alert. */
	private void loggingOut() {
		if (this.app.getAccount() != null) {
			this.app.getAccount().setLoggingOut(true);
		}
	}

	// ---- IM accounts

	/** First use: signs one IM account in without a gateway account. */
	public final void connect(Account account, PresenceState status, boolean firstUse) {
		// Sends the account's credentials and the presence in one "connect" request.
		Hashtable h = request("connect", account);
		put(h, "pass", account.getPassword());
		put(h, "status", status.toString());
		send(h);
	}

	public final void addAccount(Account account, com.ralnerex.messenger.Account master) {
		Hashtable h = request("add_login", account);
		put(h, "pass", account.getPassword());
		put(h, "signin", account.isAutoSignIn() ? "true" : "false");
		send(h);
	}

	public final void removeAccount(Account account) {
		send(request("remove_login", account));
	}

	/** Stores the password ("" keeps it) and auto sign-in; newUser renames the login. */
	public final void updateAccount(Account account, com.ralnerex.messenger.Account master, String newUser) {
		// "newuser" is included only when newUser is non-null.
		Hashtable h = request("update_login", account);
		put(h, "pass", account.getPassword());
		put(h, "signin", account.isAutoSignIn() ? "true" : "false");
		if (newUser != null) {
			put(h, "newuser", newUser);
		}
		send(h);
	}

	/** Signs the account in with this presence. */
	public final void setStatus(Account account, PresenceState status) {
		Hashtable h = request("signin", account);
		put(h, "status", status.toString());
		send(h);
	}

	public final void signOut(Account account) {
		send(request("signout", account));
	}

	public final void setStatus(Account account, PresenceState status, String message) {
		Hashtable h = request("status", account);
		put(h, "status", status.toString());
		put(h, "msg", message);
		send(h);
	}

	public final void setNickname(Account account, String nick) {
		Hashtable h = request("nick", account);
		put(h, "nick", nick);
		send(h);
	}

	public final void setLifestream(Account account, boolean on, String token) {
		Hashtable h = request("lifestream", account);
		put(h, "on", on ? "1" : "0");
		put(h, "token", token);
		send(h);
	}

	public final void postLifestream(Account account, String msg) {
		Hashtable h = request("ls_post", account);
		put(h, "msg", msg);
		send(h);
	}

	public final void commentLifestream(Account account, String id, String text) {
		Hashtable h = request("ls_comment", account);
		put(h, "id", id);
		put(h, "text", text);
		send(h);
	}

	public final void likeLifestream(Account account, String id, boolean like) {
		Hashtable h = request("ls_like", account);
		put(h, "id", id);
		put(h, "like", like ? "1" : "0");
		send(h);
	}

	// ---- roster and chat

	private Hashtable request(String cmd, Buddy buddy) {
		// Adds the buddy name to the usual service and user pairs.
		Hashtable h = request(cmd, buddy.getAccount());
		put(h, "buddy", buddy.getName());
		return h;
	}

	/** Sends to a room when the chat has one, else to the buddy. */
	private Hashtable request(String cmd, ChatSession chat) {
		Hashtable h = request(cmd, chat.getAccount());
		if (chat.getRoomId() != null) {
			put(h, "room", chat.getRoomId());
		} else {
			put(h, "to", chat.getName());
		}
		return h;
	}

	public final void addBuddy(Account account, String user, String group) {
		Hashtable h = request("add_buddy", account);
		put(h, "buddy", user);
		put(h, "group", group);
		send(h);
	}

	public final void authorize(Account account, String user, boolean accept) {
		Hashtable h = request("auth", account);
		put(h, "buddy", user);
		put(h, "accept", accept ? "true" : "false");
		send(h);
	}

	public final void deleteBuddy(Buddy buddy) {
		send(request("del_buddy", buddy));
	}

	/** Sends the buddy's blocked flag. */
	public final void block(Buddy buddy) {
		Hashtable h = request("block", buddy);
		put(h, "blocked", buddy.isBlocked() ? "true" : "false");
		send(h);
	}

	public final void requestPicture(Buddy buddy) {
		send(request("get_dp", buddy));
	}

	public final void sendMessage(ChatSession chat, String msg) {
		Hashtable h = request("msg", chat);
		put(h, "msg", msg);
		send(h);
	}

	/** A plain text message to a buddy. */
	public final void notifyBuddy(Buddy buddy, String text) {
		// Unlike sendMessage(), this always addresses the buddy by name and never a room.
		Hashtable h = request("msg", buddy.getAccount());
		put(h, "to", buddy.getName());
		put(h, "msg", text);
		send(h);
	}

	public final void sendTyping(Buddy buddy, boolean on) {
		Hashtable h = request("typing", buddy.getAccount());
		put(h, "to", buddy.getName());
		put(h, "mode", on ? "on" : "off");
		send(h);
	}

	public final void sendTyping(ChatSession chat, boolean on) {
		Hashtable h = request("typing", chat);
		put(h, "mode", on ? "on" : "off");
		send(h);
	}

	public final void nudge(ChatSession chat) {
		send(request("nudge", chat));
	}

	public final void closeChat(ChatSession chat) {
		send(request("close", chat));
	}

	public final void invite(Account account, String room, String users, String msg) {
		Hashtable h = request("invite", account);
		put(h, "room", room);
		put(h, "users", users);
		put(h, "msg", msg);
		send(h);
	}

	public final void join(Account account, String room) {
		Hashtable h = request("join", account);
		put(h, "room", room);
		send(h);
	}

	public final void decline(Account account, String room) {
		Hashtable h = request("decline", account);
		put(h, "room", room);
		send(h);
	}

	// ---- pictures and files

	public final void setDisplayPicture(ImageData image) {
		Hashtable h = request("set_dp");
		// The picture travels Base64-encoded in the "data" attribute of one request.
		put(h, "data", Base64Codec.encode(image.getBytes()));
		send(h);
	}

	/** Uploads a picture for the buddy; the server's upload answer finishes it. */
	public final void sendFile(Buddy buddy, ImageData image) {
		synchronized (this) {
			// Stored before queuing so the "upload" answer finds it; a second sendFile() before
			// that answer replaces the stored image.
			this.upload = image;
		}
		Hashtable h = request("upload", buddy.getAccount());
		put(h, "to", buddy.getName());
		put(h, "data", Base64Codec.encode(image.getBytes()));
		send(h);
	}

	public final void cancelUpload() {
		send(request("upload_cancel"));
	}

	public final void requestFile(String url, String id, int size, String type) {
		// The answer returns as "retrieve_file" and reaches the handler through dispatch().
		Hashtable h = request("retrieve_file");
		put(h, "url", url);
		put(h, "id", id);
		put(h, "size", Integer.toString(size));
		put(h, "type", type);
		send(h);
	}

	public final void requestThroughProxy(String url) {
		Hashtable h = request("proxy");
		put(h, "url", url);
		send(h);
	}
}
