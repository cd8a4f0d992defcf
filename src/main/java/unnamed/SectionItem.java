package unnamed;

/**
 * A foldable section of rows (comments, likes) whose title shows the number of entries.
 */
public class SectionItem extends ExpandableText {
	private int count;

	public SectionItem(String name, String title, DisplayContext context) {
		this(name, title, true, context);
	}

	public SectionItem(String name, String title, boolean expanded, DisplayContext context) {
		super(name, title, expanded, context);
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
		// The title tail reads, for example, " (3)". A count of 0 still shows " (0)".
		setTitleTail(" (" + count + ")");
	}
}
