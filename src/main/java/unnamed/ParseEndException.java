package unnamed;

/**
 * Thrown inside XmlReader to end parsing: at the end of the stream or when the root element closes.
 */
final class ParseEndException extends Exception {
}
