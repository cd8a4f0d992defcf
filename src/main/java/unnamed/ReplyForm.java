package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * A countdown line for an alert: shows its label and the seconds left, and posts Event(this, 1)
 * when they run out. It counts only while it is painted (the alert is up) and gives
 * up without an event once it has not been painted for a minute (the alert was closed).
 */
public class ReplyForm extends Form {
	private final ActionItem textItem;
	private String label = "";
	private int seconds;
	private Timer timer;
	/**
	 * painted starts at construction, so the first ticks count before the first paint.
	 */
	private long painted = System.currentTimeMillis();

	public ReplyForm(String name, int seconds, DisplayContext context) {
		super(name, context);
		this.seconds = seconds;
		textItem = new ActionItem("", " " + seconds, context);
		textItem.setFocusable(false);
		textItem.setCentered(true);
		add(textItem);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 1000, 1000);
	}

	public final void setLabel(String label) {
		this.label = null == label ? "" : label;
		show();
	}

	public final int getSeconds() {
		return seconds;
	}

	private void show() {
		textItem.setText(label + " " + seconds);
		if (null != getParent()) {
			// A longer text may change the height, so the parent restacks.
			getParent().updateLayout();
		}
		repaint();
	}

	private synchronized void tick() {
		long hidden = System.currentTimeMillis() - painted;
		// Unpainted for over a minute: it stops for good, with no event.
		if (hidden > 60000 && null != timer) {
			timer.cancel();
			timer = null;
		} else if (hidden < 2000 && seconds > 0) {
			seconds--;
			show();
			if (0 == seconds) {
				fire();
			}
		}
	}

	/**
	 * Stops the countdown and posts the event, once.
	 */
	private synchronized void fire() {
		// A null timer means stopped, fired or given up, so the event is posted at most once.
		if (null != timer) {
			timer.cancel();
			timer = null;
			seconds = 0;
			if (null != context) {
				context.handleEvent(new Event(this, 1, null));
			}
		}
	}

	public void paint(Graphics g) {
		painted = System.currentTimeMillis();
		super.paint(g);
	}
}
