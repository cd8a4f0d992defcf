package unnamed;

import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;

/**
 * A progress bar with a text line, for a transfer shown in an alert. finish(true) posts
 * Event(this, 1), finish(false) posts Event(this, 2).
 */
public class ProgressItem extends Form {
	private final ActionItem textItem;
	private final Node bar;
	private int value;

	public ProgressItem(String name, DisplayContext context) {
		super(name, context);
		textItem = new ActionItem("", "", context);
		textItem.setFocusable(false);
		textItem.setFontIndex(Resources.SMALL_FONT);
		add(textItem);
		bar = new Node("");
		// Room for the 8 px bar with 3 px above it, drawn in paint.
		bar.setHeight(14);
		add(bar);
	}

	public final void setText(String text) {
		textItem.setText(text);
		updateLayout();
		repaint();
	}

	public final int getProgress() {
		return value;
	}

	/**
	 * The percentage done, 0 to 100.
	 */
	public final void setValue(int value) {
		// Clamped: -5 gives 0, 150 gives 100.
		this.value = value < 0 ? 0 : value > 100 ? 100 : value;
		repaint();
	}

	/**
	 * The transfer ended: ok fills the bar and posts 1, otherwise 2 is posted.
	 */
	public final void finish(boolean ok) {
		if (ok) {
			setValue(100);
		}
		// Without a context nothing is posted, though ok still fills the bar.
		if (null != context) {
			context.handleEvent(new Event(this, ok ? 1 : 2, null));
		}
	}

	/**
	 * Taps on the bar do nothing.
	 */
	public void handlePointer(int px, int py, int type) {
	}

	public void paint(Graphics g) {
		super.paint(g);
		// bar.x is relative to this form, so x is added; 8 px margin on each side.
		int bx = x + bar.x + 8;
		int bw = bar.width - 16;
		int by = y + bar.y + 3;
		g.setColor(0x666666);
		g.drawRect(bx, by, bw, 8);
		g.setColor(0x2AA8E7);
		// Multiplying before dividing keeps small values: bw 100 at 50 % fills 97 * 50 / 100 = 48
		// px.
		g.fillRect(bx + 2, by + 2, (bw - 3) * value / 100, 5);
	}

	public final void finish() {
		finish(true);
	}

	public final void fail() {
		finish(false);
	}
}
