package unnamed;

/**
 * Drags a viewport's scroll bar: MainScreen hands it every drag and release after the press that
 * set it, scaled from screen y to the scroll offset that puts the thumb under the finger.
 */
public class DragHandler {
	private final Node target;

	public DragHandler(Node target) {
		this.target = target;
	}

	public int scaleX(int x) {
		return x;
	}

	public int scaleY(int y) {
		// Screen rows to content rows, e.g. height 200 and content 1000 turn y = 50 into 250. A
		// zero height gives 0.
		return target.height == 0 ? 0 : y * target.contentHeight / target.height;
	}

	public int offsetX() {
		return 0;
	}

	/** Moves the origin to the viewport's top, less half a screen so the thumb centres. */
	public int offsetY() {
		// The viewport's screen top in content units, plus half a viewport, e.g. top 20 with
		// height 200 and content 1000 gives -200.
		return target.height == 0 ? 0 : -(target.getScreenY() * target.contentHeight / target.height) - target.height / 2;
	}

	public void handlePointer(int x, int y, int type) {
		// y arrives already scaled and offset, so it is the scroll offset itself.
		target.setScroll(y);
	}
}
