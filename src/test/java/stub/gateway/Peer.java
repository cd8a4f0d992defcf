package stub.gateway;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: a second person, a plain wire client of the gateway stand-in signed in on one IM network. */
public final class Peer {

	private final Socket socket;
	private final Writer out;
	private final LinkedBlockingQueue<Map<String, String>> in = new LinkedBlockingQueue<Map<String, String>>();
	public final String service;
	public final String user;

	/** Connects and signs in service/user with the password. */
	public Peer(int port, String service, String user, String pass) throws Exception {
		this.service = service;
		this.user = user;
		socket = new Socket("127.0.0.1", port);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		final Reader r = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		// Queues every parsed element so expect can skip unrelated ones; a daemon thread, so it
		// never keeps the JVM alive.
		Thread t = new Thread() {
			public void run() {
				try {
					String el;
					while ((el = Wire.readElement(r)) != null) {
						in.add(Wire.parse(el));
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
		send("connect", "pass", pass, "status", "online");
		// The gateway answers a good sign-in with cmd 0; a refusal sends only 20 and 1, so this
		// throws after 15 s.
		expect("0", null, null);
	}

	/** Sends a request for this account; keys and values alternate. */
	public void send(String cmd, String... kv) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("cmd", cmd);
		m.put("service", service);
		m.put("user", user);
		// A trailing key without a value is dropped.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		// Serialises writes so requests from several threads don't interleave on the socket.
		synchronized (out) {
			out.write(Wire.format(m));
			out.flush();
		}
	}

	/** Waits for a message with this cmd (and key=value when given), skipping the others. */
	public Map<String, String> expect(String cmd, String key, String value) throws Exception {
		// Polling in 200 ms steps lets the 15 s deadline end the wait even when nothing arrives.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Map<String, String> m = in.poll(200, TimeUnit.MILLISECONDS);
			// Non-matching messages are taken off the queue and lost. When key is given, value
			// must not be null.
			if (m != null && cmd.equals(m.get("cmd")) && (key == null || value.equals(m.get(key)))) {
				return m;
			}
		}
		throw new AssertionError("peer " + user + " got no " + cmd + (key == null ? "" : " " + key + "=" + value));
	}

	public void close() throws Exception {
		socket.close();
	}
}
