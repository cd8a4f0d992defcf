package unnamed;

/**
 * Invisible root of a contact tree; it does not count as a level for the rows below it.
 */
public class RootGroup extends ChatGroup {
}
