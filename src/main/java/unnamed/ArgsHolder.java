/*
 * Holds the tokens of a rich-text string, parsed once in the constructor, as a leaf item under a
 * ChatGroup parent. Its level and depth are the parent's depth, so setParent must be called before
 * getLevel or getDepth. It is never disabled or highlighted, and it ignores observers.
 */
package unnamed;

import com.ralnerex.messenger.RichText;

public final class ArgsHolder implements ItemSource {
	private ChatGroup owner;
	private final Object[] values;
	public ArgsHolder(String input) {
		RichText args = new RichText(input);
		Object[] datas = args.toTokens(true);
		values = datas;
	}
	public final Object[] getValues() {
		return values;
	}
	public final void handleEvent(Visitor event) {
	}
	public final ChatGroup getParent() {
		return owner;
	}
	public final void setParent(ChatGroup parent) {
		owner = parent;
	}
	public final int getLevel() {
		return owner.getDepth();
	}
	public final boolean isDisabled() {
		return false;
	}
	public final boolean isHighlighted() {
		return isDisabled();
	}
	public final int getDepth() {
		return getLevel();
	}
	public final void setObserver(Visitor observer) {
		handleEvent(observer);
	}
}
