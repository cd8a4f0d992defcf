/*
 * Reads a small XML document from a character stream into an XmlElement tree, without validation.
 * parse alternates between reading text up to the next '<' and reading the tag after it as
 * space-separated segments. Open tags start a new XmlElement whose parent is the current node.
 * Closing or self-closing tags attach the current node to its parent and step back up. Parsing
 * ends when a closing tag matches the first element's name, at end of input, or on any exception.
 * It returns the last completed element that had no parent, or null if there was none.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlReader {
	private Reader socketReader;
	private XmlElement resultNode;
	private XmlElement currentNode;
	/**
	 * Always refers to this same instance; parse reads the node fields through it.
	 */
	private XmlReader root;
	private int position;
	private String rootName = null;
	private LessThanFilter charFilter = new LessThanFilter();
	private final TagEndFilter tagFilter = new TagEndFilter();
	private XmlReader() {
		root = this;
	}
	public static XmlElement parse(InputStreamReader reader) {
		XmlReader stream = new XmlReader();
		try {
			stream.socketReader = reader;
			XmlReader delegate = stream.root;
			while (true) {
				String text = stream.readUntil(stream.charFilter);
				delegate = stream.root;
				// Text before a tag goes to the element being built; text outside any element is
				// dropped.
				if (delegate.currentNode != null) {
					delegate.currentNode.appendText(text);
				}
				boolean isOpenTag = true;
				boolean isCloseTag = false;
				String tagName = null;
				Hashtable attributes = null;
				// a tag is read in space separated segments: the name first, then the attributes
				while (true) {
					String segment = stream.readUntil(stream.tagFilter);
					int start = 0;
					int length = segment.length();
					// Only the name segment marks a closing tag; a lone "/" after a space ends an empty tag.
					if (tagName == null && segment.startsWith("/")) {
						isOpenTag = false;
						start++;
					}
					// A trailing '/' marks a self-closing tag: the segment "br/" gives the name
					// "br" with isCloseTag set.
					if (segment.endsWith("/")) {
						isCloseTag = true;
						length--;
					}
					// A segment that is just "/" both starts and ends with '/', so length falls to
					// start and the content is empty.
					if (segment.startsWith("/") && segment.endsWith("/")) {
						length = start;
					}
					boolean hasAttributes = false;
					// A trailing space, which readUntil keeps, means another segment follows.
					if (segment.endsWith(" ")) {
						hasAttributes = true;
						length--;
					}
					String content = segment.substring(start, length);
					if (tagName == null) {
						tagName = content;
					} else {
						if (attributes == null) {
							attributes = new Hashtable();
						}
						int contentLength = content.length();
						// Segments without '=' are ignored. Example: title='a&amp;b' (15 chars)
						// gives valStart 7 and valEnd 14, so "a&amp;b" goes to XmlElement.unescape
						// under the key "title".
						int equalsIndex = content.indexOf('=');
						if (equalsIndex != -1) {
							String key = content.substring(0, equalsIndex);
							int valStart = equalsIndex + 1;
							if (valStart >= content.length()) {
								attributes.put(key, "");
							} else {
								if (content.charAt(valStart) == '"' || content.charAt(valStart) == '\'') {
									valStart++;
								}
								int valEnd = contentLength;
								char last = content.charAt(valEnd - 1);
								// The closing quote is removed only when an opening quote was
								// removed and at least one character follows it.
								if (valEnd > valStart && valStart > equalsIndex + 1 && (last == '"' || last == '\'')) {
									valEnd--;
								}
								attributes.put(key, XmlElement.unescape(content.substring(valStart, valEnd)));
							}
						}
					}
					if (!hasAttributes) {
						break;
					}
				}
				// Tags whose name starts with '?', such as an XML declaration, are skipped.
				if (!tagName.startsWith("?")) {
					if (isOpenTag) {
						// The first opened tag's name becomes the root name that ends parsing when
						// it closes.
						if (stream.rootName == null) {
							stream.rootName = tagName;
						}
						delegate = stream.root;
						delegate.currentNode = new XmlElement(tagName, delegate.currentNode, attributes);
					}
					// closing and self-closing tags finish the current element
					if (isCloseTag || !isOpenTag) {
						XmlElement closingElement;
						delegate = stream.root;
						if (delegate.currentNode != null) {
							// Closing steps up to the parent whatever the close tag's name is; the
							// name is not checked against the open element.
							closingElement = delegate.currentNode.getParentElement();
							if (closingElement == null) {
								delegate.resultNode = delegate.currentNode;
							} else {
								closingElement.addChild(delegate.currentNode);
							}
							delegate.currentNode = closingElement;
						}
						if (stream.rootName != null && tagName.equals(stream.rootName)) {
							// Used as a normal exit once the root closes; by then the result is
							// already stored in resultNode.
							throw new ParseEndException();
						}
					}
				}
			}
		} catch (ParseEndException ignored) {
		} catch (Exception ignored) {
		}
		return stream.resultNode;
	}
	private String readUntil(CharMatcher filter) throws IOException, ParseEndException {
		StringBuffer result = new StringBuffer();
		// the "&lt;" entity is turned back into '<' while reading
		String entity = "&lt;";
		int match = 0;
		int next = socketReader.read();
		// End of input before any character ends the whole parse through ParseEndException.
		if (next == -1) {
			throw new ParseEndException();
		}
		while (true) {
			position++;
			if (next == -1) {
				break;
			}
			if (filter.matches(next)) {
				break;
			}
			result.append((char)next);
			// Tracks how much of "&lt;" the text ends with. On a full match those four characters
			// are replaced by a single '<'.
			if (entity.charAt(match) == (char)next) {
				match++;
				if (match == entity.length()) {
					result.delete(result.length() - entity.length(), result.length());
					result.append('<');
					match = 0;
				}
			} else {
				match = 0;
			}
			next = socketReader.read();
		}
		// The stop character is kept unless it is '<' or '>', so a space that ends a tag segment
		// stays on the end of the segment.
		if (next != '<' && next != '>') {
			result.append((char)next);
		}
		return result.toString();
	}
}
