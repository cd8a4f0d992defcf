package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;

import unnamed.AppConfig;
import unnamed.Storage;

/**
 * The device registration and the language list, fetched over HTTP from the resource server at start-up.
 */
public final class UserProfile {
	private final Vector names = new Vector();
	private final Vector codes = new Vector();
	private final Vector urls = new Vector();

	public final boolean isRegistered() {
		// Registered means a "registration" record exists; its content is not checked.
		return Storage.read("registration") != null;
	}

	/** Registers the device; the id the server answers is kept in the record store. A failure leaves it unregistered. */
	public final void register(String device, String version, String left, String right) {
		String url = new StringBuffer().append(AppConfig.getInstance().getResourceUrl()).append("/register?device=").append(encode(device)).append("&version=")
				.append(encode(version)).append("&left=").append(encode(left)).append("&right=").append(encode(right)).toString();
		// An HTTP or network failure is swallowed, so start-up goes on unregistered.
		try {
			String id = new String(get(url, null), "UTF-8").trim();
			// The trimmed reply body is the id; an empty reply stores nothing.
			if (id.length() > 0) {
				Storage.write("registration", id.getBytes());
			}
		} catch (IOException e) {
		}
	}

	/** Loads the language list ("code|name|url" per line), moving the gauge from 10 to 90. */
	public final void load(Gauge gauge) throws IOException {
		if (gauge != null) {
			gauge.setValue(10);
		}
		String text = new String(get(AppConfig.getInstance().getResourceUrl() + "/languages", gauge), "UTF-8");
		// The lists are cleared and refilled under the same lock reset takes, so a concurrent
		// reset waits for the refill.
		synchronized (this) {
			reset();
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				start = end + 1;
				int bar1 = line.indexOf('|');
				int bar2 = bar1 == -1 ? -1 : line.indexOf('|', bar1 + 1);
				// Lines without two bars, blank ones included, are skipped. The url is everything
				// after the second bar.
				if (bar2 == -1) {
					continue;
				}
				String url = line.substring(bar2 + 1);
				this.codes.addElement(line.substring(0, bar1));
				this.names.addElement(line.substring(bar1 + 1, bar2));
				// Relative urls are joined to the resource url: "fr.txt" gives the resource url +
				// "/fr.txt". Urls starting "http" are kept.
				this.urls.addElement(url.startsWith("http") ? url : AppConfig.getInstance().getResourceUrl() + (url.startsWith("/") ? "" : "/") + url);
			}
		}
		if (gauge != null) {
			gauge.setValue(90);
		}
	}

	/** The loaded entries (the language codes); empty when nothing was loaded. */
	public final Vector getAccounts() {
		// This is the same live Vector getLanguageCodes returns.
		return this.codes;
	}

	public final Vector getLanguageNames() {
		return this.names;
	}

	public final Vector getLanguageCodes() {
		return this.codes;
	}

	public final Vector getLanguageUrls() {
		return this.urls;
	}

	/** Forgets the loaded lists. */
	public final synchronized void reset() {
		this.names.removeAllElements();
		this.codes.removeAllElements();
		this.urls.removeAllElements();
	}

	/** Reads a URL with GET; moves the gauge between 10 and 90 when the length is known. */
	static byte[] get(String url, Gauge gauge) throws IOException {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			// Any status other than 200 becomes an IOException.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			// When the length is unknown (-1) or 0, the gauge is not moved while reading.
			long length = c.getLength();
			in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				if (gauge != null && length > 0) {
					// Maps the bytes read onto 10..90: 512 of 1024 bytes gives 50.
					gauge.setValue(10 + (int) (80 * out.size() / length));
				}
			}
			return out.toByteArray();
		} finally {
			// The stream and connection are closed even after an HTTP error.
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/** Percent-encodes a query value. */
	static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		// A null value encodes as "".
		if (s == null) {
			return "";
		}
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || "-_.~".indexOf(ch) != -1) {
				sb.append(ch);
			} else {
				// A char is encoded by its low eight bits: a space gives "%20", and '/' gives
				// "%2F".
				String hex = Integer.toHexString(ch & 0xFF).toUpperCase();
				sb.append('%').append(hex.length() == 1 ? "0" : "").append(hex);
			}
		}
		return sb.toString();
	}
}
