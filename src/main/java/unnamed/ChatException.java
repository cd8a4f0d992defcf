/*
 * Checked exception with no message or cause of its own.
 */
package unnamed;

public final class ChatException
extends Exception {
    public ChatException() {
    }
}
