package stub.gateway;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The wire format: one self-closing {@code <m .../>} element per message, its attributes the message. */
final class Wire {
	private Wire() {
	}

	static String format(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("<m");
		for (Map.Entry<String, String> e : m.entrySet()) {
			if (e.getValue() != null) {
				sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
			}
		}
		return sb.append("/>\n").toString();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String unescape(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Reads the next element's text ({@code <...>}, quotes respected); null at end of stream. */
	static String readElement(Reader r) throws IOException {
		int c;
		while ((c = r.read()) != '<') {
			if (c < 0) {
				return null;
			}
		}
		StringBuilder sb = new StringBuilder("<");
		char quote = 0;
		while ((c = r.read()) >= 0) {
			sb.append((char) c);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = (char) c;
			} else if (c == '>') {
				return sb.toString();
			}
		}
		return null;
	}

	/** The attributes of one element; skips {@code <?..?>} and closing tags (null). */
	static Map<String, String> parse(String el) {
		if (el.length() < 2 || el.charAt(1) == '?' || el.charAt(1) == '/' || el.charAt(1) == '!') {
			return null;
		}
		Map<String, String> m = new LinkedHashMap<String, String>();
		int i = 1, n = el.length();
		while (i < n && " \t\r\n/>".indexOf(el.charAt(i)) < 0) {
			i++;
		}
		while (i < n) {
			char c = el.charAt(i);
			if (" \t\r\n/>".indexOf(c) >= 0) {
				i++;
				continue;
			}
			int eq = el.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = el.substring(i, eq).trim();
			int q = eq + 1;
			while (q < n && el.charAt(q) != '"' && el.charAt(q) != '\'') {
				q++;
			}
			if (q >= n) {
				break;
			}
			int end = el.indexOf(el.charAt(q), q + 1);
			if (end < 0) {
				break;
			}
			m.put(name, unescape(el.substring(q + 1, end)));
			i = end + 1;
		}
		return m;
	}

	/** All messages in a text (an HTTP body). */
	static List<Map<String, String>> parseAll(String text) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		java.io.StringReader r = new java.io.StringReader(text);
		try {
			String el;
			while ((el = readElement(r)) != null) {
				Map<String, String> m = parse(el);
				if (m != null) {
					list.add(m);
				}
			}
		} catch (IOException e) {
			// a StringReader does not fail
		}
		return list;
	}
}
