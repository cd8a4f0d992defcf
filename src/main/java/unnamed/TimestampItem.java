/*
 * A focusable form holds a bold title, an optional status line inserted between the two and a
 * small grey age line worked out from the messenger's server time. The age text is set at
 * construction and refreshed in paint at most once per 60 s of canvas time, and paint also copies
 * focus into the children's selection. layout makes the form end 2 px below the age line.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Contains two actionItems, one is the title
 * one is the timestamp.
 * 
 * An optional status item can be placed between them.
 */
public class TimestampItem extends Form  {
	private Node content;
	/**
	 * Starts at 0, so the first refresh in paint waits until elapsed canvas time passes 60000 ms.
	 */
	private long lastRefresh;
	private DisplayContext context;
	private final long time; // timestamp in millis
	private final ActionItem titleItem;
	private final ActionItem timeItem;

	public TimestampItem(String title, long time, DisplayContext l) {
		super("", l);
		this.time = time;
		this.context = l;
		
		// create ui
		titleItem = new ActionItem("", "", l);
		titleItem.setFontIndex(Resources.BOLD_FONT);
		titleItem.setFocusable(false);
		add(titleItem);
		timeItem = new ActionItem("", formatAge(), l);
		timeItem.setFocusable(false);
		timeItem.setFontIndex(Resources.SMALL_FONT);
		timeItem.setForeground(0x666666);
		add(timeItem);
		titleItem.setText(title);
		opaque = false;
		setLayoutMode(3);
		setFocusable(true);
	}
	
	public final void setSpinner(IconRef spinner) {
		titleItem.setIcon(spinner);
	}
	
	private String formatAge() {
		String value;
		// Server time is parsed as a decimal millisecond count; the age rounds down to the largest
		// unit, e.g. 7,500,000 ms is 7500 s, under 86400, giving 2 hours.
		long elapsed = Long.parseLong(MessengerApp.getInstance().getMessenger().getServerTime()) - time;
		long secs = elapsed / 1000l;
		if (secs < 60 /* ONE MINUTE = 60 SECONDS */) {
			value = " " + Resources.getInstance().translate("%TXT_JUST_NOW%");
		} else if (secs < 3600) {
			value = (secs / 60) + " " + Resources.getInstance().translate("%TXT_MINUTES_AGO%");
		} else if (secs < 86400) {
			value = (secs / 3600) + " " + Resources.getInstance().translate("%TXT_HOURS_AGO%");
		} else {
			value = (secs / 86400) + " " + Resources.getInstance().translate("%TXT_DAYS_AGO%");
		}
		
		return value;
	}
	
	public void paint(Graphics g) {
		long now = MainCanvas.getElapsedMillis();
		// Refreshes when more than 60 s have passed since the last refresh.
		if (now - lastRefresh > 60000) {
			timeItem.setText(formatAge());
			lastRefresh = now;
		}
		if (!isInactive()) {
			titleItem.setSelected(this.isFocused());
			timeItem.setSelected(this.isFocused());
			if (content instanceof ActionItem)
				((ActionItem)content).setSelected(isFocused());
		}
		
		super.paint(g);
	}
	
	public void handleAction(int key, int keyCode, int action) {
		if (isFocusable()) {
			MessengerApp.getInstance().getNavigator().setFocus(this);
		}
		// Action 3 is replayed as handleKey with action 8, after focus has been taken.
		if (action == 3) {
			handleKey(-1, 8);
		}
	}
	
	public final void layout(int width) {
		super.layout(width);
		updateLayout();
        // Sizes from the age line's bottom, which stays last because status lines are inserted at
        // index 1.
        contentHeight = timeItem.getY() + timeItem.getHeight() + 2;
        height = contentHeight + 4;
	}
	
	private void setContent(Node item) {
		if (this.content != null) {
			remove(content);
		}
		this.content = item;
		if (item != null) {
			// Index 1 places the status between the title and the age line.
			insert(item, 1);
		}
	}
	
	
	public final void addStatus(String content, int alignment) {
		// Null or whitespace-only content removes any existing status.
		if (content != null && !"".equals(content.trim())) {
			ActionItem status = new ActionItem("", "", context);
			status.setBold(false);
			status.setFocusable(false);
			status.setAlignment(alignment);
			setContent(status);
			status.setText(content);
		} else {
			setContent((Node) null);
		}
	}
}
