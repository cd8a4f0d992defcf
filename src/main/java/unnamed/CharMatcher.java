/*
 * Tests a single character; XmlReader uses it to decide where a read stops.
 */
package unnamed;

public interface CharMatcher {
	boolean matches(int character);
}
