package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Helpers for server data: HTTP download, percent-decoding, splitting and flattening XML into a
 * Hashtable.
 */
public final class MessageUtils {
	private MessageUtils() {
	}

	/**
	 * The body of an HTTP GET of url, or null when the answer is not 200; with followRedirects a
	 * 301/302/303/307 answer is followed to its Location.
	 */
	public static byte[] download(String url, boolean followRedirects) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			c.setRequestMethod(HttpConnection.GET);
			int code = c.getResponseCode();
			// Only one hop: the follow-up call passes false, so a second redirect is not followed.
			// Location is used as it stands.
			if (followRedirects && (code == 301 || code == 302 || code == 303 || code == 307) && c.getHeaderField("Location") != null) {
				return download(c.getHeaderField("Location"), false);
			}
			if (code != HttpConnection.HTTP_OK) {
				// Any other code gives null, unlike an empty body, which gives an empty array.
				return null;
			}
			in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			if (in != null) {
				in.close();
			}
			c.close();
		}
	}

	/** Undoes percent-encoding (%XX bytes of UTF-8); other text is returned as it is. */
	public static String decode(String s) {
		// Text without '%' is returned as the same object.
		if (s.indexOf('%') < 0) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Hex is read only when two characters follow, so a trailing "%4" or a "%zz" is copied
			// literally.
			int hex = i + 2 < s.length() ? hexValue(s.charAt(i + 1), s.charAt(i + 2)) : -1;
			if (ch == '%' && hex >= 0) {
				out.write(hex);
				i += 2;
			} else if (ch < 0x80) {
				out.write(ch);
			} else {
				try {
					byte[] b = String.valueOf(ch).getBytes("UTF-8");
					out.write(b, 0, b.length);
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding.
			return new String(out.toByteArray());
		}
	}

	private static int hexValue(char c1, char c2) {
		int h = Character.digit(c1, 16);
		int l = Character.digit(c2, 16);
		return h < 0 || l < 0 ? -1 : h * 16 + l;
	}

	/** Splits s at every separator; empty parts are kept. */
	public static String[] split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int pos;
		// split("a,,b", ",") gives "a", "", "b"; an empty s gives one empty part.
		while ((pos = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, pos));
			start = pos + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Flattens the elements below root into path keys ("from.name") with the trimmed leaf text as
	 * value; children of an element whose name ends in 's' or that holds several children of one
	 * name are numbered from 0: "comments.comment[0].body".
	 */
	public static Hashtable toHashtable(XmlElement root) {
		Hashtable values = new Hashtable();
		flatten(root, "", values);
		return values;
	}

	private static void flatten(XmlElement element, String prefix, Hashtable values) {
		Vector children = element.getChildren();
		// The root itself never counts as a list (empty prefix), and its name is not part of any
		// key.
		boolean list = element.getName().endsWith("s") && prefix.length() > 0;
		Hashtable counts = new Hashtable();
		for (int i = 0; i < children.size(); i++) {
			String name = ((XmlElement) children.elementAt(i)).getName();
			// The table serves as a set here; one repeated name numbers the whole level, including
			// names that appear once: children a, b, b give a[0], b[0], b[1].
			if (counts.put(name, name) != null) {
				list = true;
			}
		}
		// Reused as a running count per name.
		counts.clear();
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.elementAt(i);
			String key = prefix + child.getName();
			if (list) {
				Integer n = (Integer) counts.get(child.getName());
				int index = n == null ? 0 : n.intValue();
				counts.put(child.getName(), new Integer(index + 1));
				key = key + "[" + index + "]";
			}
			// Only childless elements give a value; the text of an element with children is
			// dropped.
			if (child.getChildren().isEmpty()) {
				values.put(key, child.getText().trim());
			} else {
				flatten(child, key + ".", values);
			}
		}
	}
}
