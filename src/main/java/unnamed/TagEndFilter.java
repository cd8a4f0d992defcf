package unnamed;

/**
 * Matcher that ends a tag segment at a space or '>' outside double quotes.
 */
final class TagEndFilter implements CharMatcher {
	private boolean quoted;

	public final boolean matches(int ch) {
		if (ch == '"') {
			// The quote state lasts across calls, so each tag needs a new matcher. In a="x y"> the
			// space inside the quotes does not match; the '>' does.
			quoted = !quoted;
		}
		return !quoted && (ch == ' ' || ch == '>');
	}
}
