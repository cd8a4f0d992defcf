package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The chat's inline input line (direct text input): typed characters go straight into it, the
 * clear key deletes the last one.
 */
public final class ConfigSource extends Form {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final StringBuffer text = new StringBuffer();

	public ConfigSource(String name, DisplayContext context) {
		super(name, context);
	}

	public final String getText() {
		return text.toString();
	}

	public final void setText(String s) {
		text.setLength(0);
		text.append(s);
	}

	/** Adds text at the end (an emoticon or a quick text). */
	public final void insert(String s) {
		text.append(s);
	}

	public final void deleteChar() {
		if (text.length() > 0) {
			text.setLength(text.length() - 1);
		}
	}

	public final boolean isEmpty() {
		return text.length() == 0;
	}

	/** Hides the line (while the participants are shown) or shows it again. */
	public final void setHidden(boolean hidden) {
		setVisible(!hidden);
		// Before the line is placed in a parent there is nothing to re-lay out.
		if (parent != null) {
			parent.relayout();
		}
	}

	public boolean handleKey(int keyCode, int action) {
		// Codes from 32 up are taken as the typed character itself; returning false marks the key
		// as taken.
		if (keyCode >= 32) {
			text.append((char) keyCode);
			return false;
		}
		// Both -8 and 8 delete the last character; deleting on an empty line does nothing.
		if (keyCode == -8 || keyCode == 8) {
			deleteChar();
			return false;
		}
		return super.handleKey(keyCode, action);
	}

	public void layout(int width) {
		setWidth(width);
		// Six pixels on top of the font height hold the frame and the 3-pixel text offset.
		height = FONT.getHeight() + 6;
	}

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x666666);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.setFont(FONT);
		String s = getText();
		int start = 0;
		// Drops leading characters until the rest fits in width - 10, so the end, where typing
		// happens, stays visible; for example, width 100 leaves 90 px for the text.
		while (start < s.length() && FONT.substringWidth(s, start, s.length() - start) > width - 10) {
			start++;
		}
		g.setColor(0);
		// The bar after the text marks the insertion point, which is always at the end.
		g.drawString(s.substring(start) + "|", x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
	}
}
