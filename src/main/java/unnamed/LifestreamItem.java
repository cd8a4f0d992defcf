/*
 * Shows one lifestream entry as a focusable row. layout wraps the entry's "message" into lines and
 * sets the height, then paint draws author, age and lines, so layout must run before any text
 * shows and setDetailed shows only after the next layout.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One lifestream entry on screen: the author, how long ago, and the text (cut to a few lines in
 * the feed, whole in the detailed view). Firing it posts Event(this, 1, entry).
 */
public final class LifestreamItem extends Form {
	private static final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final LifestreamEntry entry;
	private final int maxLines;
	private boolean detailed;
	private Vector lines = new Vector();

	/** maxLines: how many text lines the feed shows, -1 for all. */
	public LifestreamItem(LifestreamEntry entry, DisplayContext context, int maxLines) {
		super(entry.getId(), context);
		this.entry = entry;
		this.maxLines = maxLines;
		setFocusable(true);
	}

	public final LifestreamEntry getEntry() {
		return entry;
	}

	public final void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	private String getAuthor() {
		String name = entry.getProperty("from.name");
		if (name == null && entry.getBuddy() != null) {
			name = entry.getBuddy().getDisplayName();
		}
		return name == null ? "" : name;
	}

	private String getAge() {
		// Age in whole minutes from the server clock, clamped at 0, shown in the largest fitting
		// unit: 45 gives "45m", 150 gives "2h", 3000 gives "2d".
		long age = Long.parseLong(MessengerApp.getInstance().getServerClock().getServerTime()) - entry.getTimestamp();
		age = age < 0 ? 0 : age / 60000;
		return age < 60 ? age + "m" : age < 24 * 60 ? age / 60 + "h" : age / (24 * 60) + "d";
	}

	public void layout(int width) {
		setWidth(width);
		String text = entry.getProperty("message");
		// The 8 pixels match the 4-pixel insets in paint; detailed passes -1, keeping every line.
		lines = wrap(text == null ? "" : text, width - 8, detailed ? -1 : maxLines);
		// 3 pixels above the author line and 3 below the last text line.
		height = 6 + BOLD.getHeight() + lines.size() * PLAIN.getHeight();
	}

	/** Breaks the text into lines at spaces (or anywhere in a word too long for a line). */
	private static Vector wrap(String text, int w, int max) {
		Vector out = new Vector();
		int start = 0;
		while (start < text.length() && (max < 0 || out.size() < max)) {
			int end = start, fit = -1;
			// Grows the line while it fits; fit keeps the last end at a space or the text's end.
			while (end < text.length() && text.charAt(end) != '\n' && PLAIN.substringWidth(text, start, end + 1 - start) <= w) {
				end++;
				if (end == text.length() || text.charAt(end) == ' ') {
					fit = end;
				}
			}
			// Stopped mid-word by the width, the line falls back to the last word end; a word with
			// no earlier break stays cut where it overflowed.
			if (end < text.length() && text.charAt(end) != '\n' && fit > start) {
				end = fit;
			}
			// A character wider than w still takes a line, so the loop always advances.
			if (end == start) {
				end++;
			}
			out.addElement(text.substring(start, end));
			start = end;
			// Dropping leading spaces and newlines means repeated breaks make no empty lines.
			while (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
				start++;
			}
		}
		return out;
	}

	public void paint(Graphics g) {
		super.paint(g);
		int ty = y + 3;
		String age = getAge();
		g.setColor(isFocused() ? 0xffffff : 0x000000);
		g.setFont(BOLD);
		g.drawString(getAuthor(), x + 4, ty, Graphics.TOP | Graphics.LEFT);
		g.setFont(PLAIN);
		g.setColor(isFocused() ? 0xffffff : 0x888888);
		g.drawString(age, x + width - 4, ty, Graphics.TOP | Graphics.RIGHT);
		ty += BOLD.getHeight();
		g.setColor(isFocused() ? 0xffffff : 0x333333);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x + 4, ty, Graphics.TOP | Graphics.LEFT);
			ty += PLAIN.getHeight();
		}
	}

	public boolean handleKey(int keyCode, int action) {
		if (action == 8 && context != null) {
			context.handleEvent(new Event(this, 1, entry));
			return false;
		}
		return super.handleKey(keyCode, action);
	}
}
