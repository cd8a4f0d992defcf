/*
 * Holds one parsed XML element as a tree node: a name, a parent link, an attribute table created
 * only when first needed, ordered children and decoded text. Text comes in through appendText,
 * which decodes entities, and toString walks the tree depth first, escaping text and attribute
 * values again. So "a &amp; b" is stored as "a & b" and written back as "a &amp; b".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element: name, attributes, children and text; toString writes it back in the form
 * XmlReader reads.
 */
public final class XmlElement {
	private final String name;
	private final XmlElement parent;
	/**
	 * Null until setAttribute first needs it, unless the constructor was given a table;
	 * getAttribute and write both handle the null case.
	 */
	private Hashtable attributes;
	private final Vector children = new Vector();
	/**
	 * Null until the first appendText; getText then reports "".
	 */
	private StringBuffer text;

	public XmlElement(String name, XmlElement parent, Hashtable attributes) {
		this.name = name;
		this.parent = parent;
		this.attributes = attributes;
	}

	public final String getName() {
		return name;
	}

	public final XmlElement getParentElement() {
		return parent;
	}

	/** A null value removes the attribute. */
	public final void setAttribute(String key, String value) {
		if (attributes == null) {
			attributes = new Hashtable();
		}
		if (value == null) {
			// Removing from a table that lacks the key does nothing, so clearing an unset
			// attribute is harmless.
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public final String getAttribute(String key) {
		return attributes == null ? null : (String) attributes.get(key);
	}

	/** The attribute table, null when there are none. */
	public final Hashtable getAttributes() {
		return attributes;
	}

	public final void addChild(XmlElement child) {
		children.addElement(child);
	}

	/** The first child named name, or null. */
	public final XmlElement getChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.elementAt(i);
			// Matching is exact and case-sensitive, and the first child in insertion order wins
			// when several share a name.
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public final Vector getChildren() {
		return children;
	}

	/** Adds text read between tags (entities are decoded). */
	public final void appendText(String s) {
		if (text == null) {
			text = new StringBuffer();
		}
		text.append(unescape(s));
	}

	public final String getText() {
		return text == null ? "" : text.toString();
	}

	public final String toString() {
		StringBuffer out = new StringBuffer();
		write(out);
		return out.toString();
	}

	private void write(StringBuffer out) {
		out.append('<').append(name);
		if (attributes != null) {
			Enumeration keys = attributes.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Attributes come out in Hashtable enumeration order, which need not match the
				// order they were set in.
				out.append(' ').append(key).append("=\"").append(escape((String) attributes.get(key))).append('"');
			}
		}
		// An element with no children and empty text is written self-closing, as <name/>.
		if (children.isEmpty() && (text == null || text.length() == 0)) {
			out.append("/>");
			return;
		}
		out.append('>');
		// All of the text is written before any child, whatever order it was read in.
		if (text != null) {
			out.append(escape(text.toString()));
		}
		for (int i = 0; i < children.size(); i++) {
			((XmlElement) children.elementAt(i)).write(out);
		}
		out.append("</").append(name).append('>');
	}

	/** Escapes & < > " as entities. */
	public static String escape(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				out.append("&amp;");
			} else if (ch == '<') {
				out.append("&lt;");
			} else if (ch == '>') {
				out.append("&gt;");
			} else if (ch == '"') {
				out.append("&quot;");
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}

	/** Turns &quot; &gt; &lt; &amp; back into characters. */
	public static String unescape(String s) {
		// Text with no '&' is returned as it is, without copying.
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				if (s.startsWith("&quot;", i)) {
					ch = '"';
					i += 5;
				} else if (s.startsWith("&gt;", i)) {
					ch = '>';
					i += 3;
				} else if (s.startsWith("&lt;", i)) {
					ch = '<';
					i += 3;
				} else if (s.startsWith("&amp;", i)) {
					// For &amp; the character stays '&' and only "amp;" is skipped, so a single
					// pass turns "&amp;lt;" into "&lt;", not "<". Any other '&' is kept literally.
					i += 4;
				}
			}
			out.append(ch);
		}
		return out.toString();
	}
}
