/*
 * Matches only '<', which ends a text run in XmlReader and begins a tag.
 */
package unnamed;

final class LessThanFilter implements CharMatcher {
	public final boolean matches(int ch) {
		if (ch == '<') {
			return true;
		}
		return false;
	}
}
