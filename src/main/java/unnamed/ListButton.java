package unnamed;

/**
 * One option of a SelectList: an ActionItem that posts to its list; its data is the data the
 * list keeps for its position.
 */
public class ListButton extends ActionItem {
	private final SelectList owner;

	public ListButton(String id, String label, SelectList owner) {
		super(id, label, owner);
		this.owner = owner;
		setFocusable(true);
	}

	/**
	 * A press or drag over the button selects it in its list; the list fires it on the release.
	 */
	public void handleInput(int px, int py, int type) {
		// Only press (1) and drag (2) are handled here; the release is left to the list.
		if (1 == type || 2 == type) {
			owner.handleEvent(new Event(this, 1, null));
		}
	}

	/**
	 * The data stored on the button, else the list's data at the button's position.
	 */
	public Object getData() {
		Object data = super.getData();
		if (null == data) {
			int index = owner.getItems().indexOf(this);
			// A button not in the list (index -1) or beyond the list's data gives null.
			if (index >= 0 && index < owner.getDataCount()) {
				data = owner.getData(index);
			}
		}
		return data;
	}
}
