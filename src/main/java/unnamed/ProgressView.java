package unnamed;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen content: a title line and a progress bar driven by a Gauge value (0-100).
 */
public class ProgressView extends Form {
	private final Bar gauge;
	private final ActionItem title;
	private final Node bar;

	public ProgressView(String name, DisplayContext context) {
		this(name, "", context);
	}

	public ProgressView(String name, String text, DisplayContext context) {
		super(name, context);
		paddingTop = 20;
		title = new ActionItem("", text, context);
		title.setFocusable(false);
		title.setCentered(true);
		add(title);
		bar = new Node("");
		bar.setHeight(24);
		add(bar);
		gauge = new Bar(this);
	}

	/**
	 * The value holder the loader advances; every change repaints this view.
	 */
	public final Bar getGauge() {
		return gauge;
	}

	public final void setText(String text) {
		title.setText(text);
		updateLayout();
	}

	/**
	 * Taps on the loading screen do nothing.
	 */
	public void handlePointer(int px, int py, int type) {
	}

	public void paint(Graphics g) {
		super.paint(g);
		int bw = bar.width - 40;
		int bx = x + bar.x + 20;
		int by = y + bar.y + 8;
		g.setColor(0x666666);
		g.drawRect(bx, by, bw, 9);
		g.setColor(0x2AAD27);
		// The fill scales by the gauge maximum: bw 160 at 25 fills 157 * 25 / 100 = 39 px.
		g.fillRect(bx + 2, by + 2, (bw - 3) * gauge.getValue() / gauge.getMaxValue(), 6);
	}

	/**
	 * A non-interactive Gauge that repaints its view on every change.
	 */
	public static final class Bar extends Gauge {
		private final ProgressView view;

		Bar(ProgressView view) {
			// No label, not interactive, maximum 100, starting at 0.
			super(null, false, 100, 0);
			this.view = view;
		}

		public void setValue(int value) {
			super.setValue(value);
			// view is set only after super() returns, so it can be null during construction.
			if (null != view) {
				view.repaint();
			}
		}
	}
}
