package unnamed;

/**
 * A sub-panel with a title row above its items (the file explorer and the send-SMS panels).
 */
public final class FileExplorer extends Form {
	private final ActionItem title;

	public FileExplorer(String name, String titleText, DisplayContext context) {
		super(name, context);
		title = new ActionItem("title", titleText, context);
		title.setBold(true);
		add(title);
	}

	public final ActionItem getTitle() {
		return title;
	}

	/** Sets the title text; the title row comes back first if the panel was cleared. */
	public final void setTitle(String text) {
		title.setText(text);
		// Clearing the panel removes the title row too, so it is put back at the top.
		if (!items.contains(title)) {
			insert(title, 0);
		}
		relayout();
	}
}
