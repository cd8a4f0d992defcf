package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MainCanvas;
import unnamed.Paintable;
import unnamed.Storage;

/**
 * The text, property, theme and drawing singleton: translations, device properties, colours,
 * fonts, images and the drawing of rich-text lines.
 */
public final class Resources {
	/** Theme value indices: 0..2 are the heights of the fonts, the rest are colours. */
	public static final int BACKGROUND_COLOR = 3;
	public static final int HEADER_COLOR = 4;
	public static final int TEXT_COLOR = 5;
	public static final int focusTopColor = 6;
	public static final int focusBottomColor = 7;
	public static final int menuColor = 8;
	public static final int BOTTOM_COLOR = 9;
	/** Font indices: main, bold, small. */
	public static final int MAIN_FONT_SIZE = 0;
	public static final int BOLD_FONT = 1;
	public static final int SMALL_FONT = 2;
	/** Colour schemes for indices 3..9 (background, header, text, focus top, focus bottom, menu, bottom). */
	private static final int[][] SCHEMES = {
		{ 0xFFFFFF, 0x2E6DB4, 0x000000, 0x6FA3E0, 0x2E6DB4, 0xDDE8F5, 0xA8C6EA },
		{ 0xFFFFFF, 0x3C8D2F, 0x000000, 0x8CCB7E, 0x3C8D2F, 0xE2F2DE, 0xB5DBAD },
		{ 0xF2F2F2, 0x444444, 0x000000, 0x9A9A9A, 0x555555, 0xE0E0E0, 0xBBBBBB } };
	/** Labels by index for getLabel. */
	private static final String[] LABELS = { "%TXT_CANCEL%" };
	public static final Font[] fonts = new Font[3];
	/** Width reserved for an ellipsis, per font. */
	public static final int[] INDENTS = new int[3];
	private static Resources instance;
	private static String language;

	private final Hashtable texts = new Hashtable();
	private final Hashtable properties = new Hashtable();
	private final Hashtable icons = new Hashtable();
	/**
	 * Three font heights followed by seven colours.
	 */
	private final int[] theme = new int[10];
	private int customColor;
	private int color;
	private int font;
	private boolean languageSupported = true;

	private Resources() {
		// Fonts fill theme 0..2 and the scheme fills 3..9; together they leave no slot unset.
		setFonts(Font.SIZE_MEDIUM);
		setCustomColor(0);
	}

	public static synchronized Resources getInstance() {
		if (instance == null) {
			instance = new Resources();
		}
		return instance;
	}

	/** The device locale such as "en-GB"; "en-GB" when the device gives none. */
	public static String getLocale() {
		String locale = System.getProperty("microedition.locale");
		// A value shorter than two characters is replaced, so the substring(0, 2) calls in
		// getLanguage and reset cannot throw.
		return locale == null || locale.length() < 2 ? "en-GB" : locale;
	}

	/** The code of the language in use: the downloaded one, else the first two letters of the locale. */
	public static String getLanguage() {
		// A downloaded "lang" value is returned whole, for example "de_DE". The locale gives only
		// two letters, for example "en" from "en-GB".
		return language != null ? language : getLocale().substring(0, 2);
	}

	/**
	 * Reads a resource of "key=value" lines (UTF-8, '#' starts a comment, "\n" in a value is a line
	 * break) into the property table or the text table; false if the resource is absent.
	 */
	public final boolean loadFile(String name, boolean isProperties) {
		// The leading '/' makes the name resolve at the jar root rather than in this class's
		// package.
		InputStream in = getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null) {
			return false;
		}
		try {
			read(in, isProperties ? properties : texts);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	private static void read(InputStream in, Hashtable table) throws IOException {
		// The reader is not closed here; the caller closes the stream.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer line = new StringBuffer();
		int ch;
		do {
			ch = reader.read();
			// End of input also ends a line, so a last line without '\n' is still read.
			if (ch == '\n' || ch == -1) {
				String s = line.toString().trim();
				int eq = s.indexOf('=');
				// For example, "a = b" stores "b" under "a". A line starting with '=' or '#' is
				// dropped, and a later duplicate key replaces the earlier one.
				if (eq > 0 && !s.startsWith("#")) {
					table.put(s.substring(0, eq).trim(), unescape(s.substring(eq + 1).trim()));
				}
				line.setLength(0);
			} else if (ch != '\r' && ch != 0xFEFF) {
				line.append((char) ch);
			}
		} while (ch != -1);
	}

	private static String unescape(String s) {
		int i;
		// "\n" is the only escape; other backslashes stay as they are.
		while ((i = s.indexOf("\\n")) >= 0) {
			s = s.substring(0, i) + "\n" + s.substring(i + 2);
		}
		return s;
	}

	/** Applies the loaded properties (font size, colour scheme) and drops the cached icons. */
	public final void flush() {
		String size = getProperty("fontsize");
		// "1" gives small fonts and "3" large; any other value, absent included, gives medium.
		setFonts("1".equals(size) ? Font.SIZE_SMALL : "3".equals(size) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
		setCustomColor(customColor);
		icons.clear();
	}

	/** Drops all texts and properties and loads the bundled files and the downloaded language again. */
	public final void reset() {
		texts.clear();
		properties.clear();
		// Bundled texts for the locale, for example "de.txt", else "en.txt".
		if (!loadFile(getLocale().substring(0, 2).toLowerCase() + ".txt", false)) {
			loadFile("en.txt", false);
		}
		loadFile("language.txt", true);
		// The downloaded language is read after the bundled texts, so its keys replace theirs.
		// flush runs last so the reloaded fontsize takes effect.
		load();
		flush();
	}

	/**
	 * Loads the language downloaded earlier and kept in Storage over the bundled texts; its "lang"
	 * line (e.g. lang=de_DE) names it. False if there is none.
	 */
	public final boolean load() {
		byte[] data = Storage.read("language");
		if (data == null) {
			return false;
		}
		try {
			read(new ByteArrayInputStream(data), texts);
		} catch (IOException e) {
			return false;
		}
		// Without a "lang" line, language becomes null and getLanguage falls back to the locale.
		language = (String) texts.get("lang");
		return true;
	}

	/** Keeps a downloaded language file (same format as the bundled ones) in Storage and uses it; false when storage is full. */
	public final boolean installLanguage(byte[] data) {
		// load is not tried when the write fails. A stored file that cannot be read also gives
		// false.
		return Storage.write("language", data) && load();
	}

	public final String getProperty(String key) {
		return (String) properties.get(key);
	}

	/** The translation of key, or key itself when there is none. */
	public final String translate(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	/** A "%TXT_...%" key is translated, any other key is read as a property. */
	public final String getString(String key) {
		return key.startsWith("%") ? translate(key) : getProperty(key);
	}

	public final String getLabel(int index) {
		return translate(LABELS[index]);
	}

	public final void setLanguageSupported(boolean supported) {
		languageSupported = supported;
	}

	public final boolean isLanguageSupported() {
		return languageSupported;
	}

	/* Theme */

	public final void setCustomColor(int scheme) {
		customColor = scheme;
		// An out-of-range scheme draws scheme 0, yet getCustomColor still returns the value given.
		int[] colors = SCHEMES[scheme >= 0 && scheme < SCHEMES.length ? scheme : 0];
		// The seven colours land in theme indices 3..9.
		System.arraycopy(colors, 0, theme, BACKGROUND_COLOR, colors.length);
	}

	public final int getCustomColor() {
		return customColor;
	}

	/** Index 0..2: height of that font; from 3: a colour of the current scheme. */
	public final int getThemeValue(int index) {
		return theme[index];
	}

	public final int getColor(int index) {
		return theme[index];
	}

	/** Colour of the text drawn by drawLine. */
	public final void setColor(int rgb) {
		color = rgb;
	}

	/* Fonts and text */

	private void setFonts(int size) {
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
		// The small font stays small whatever size is chosen.
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < fonts.length; i++) {
			theme[i] = fonts[i].getHeight();
			INDENTS[i] = fonts[i].stringWidth("...");
		}
	}

	/** Selects the font drawLine uses when it is given a negative font index. */
	public final void setFont(int index) {
		font = index;
	}

	public final Font getFont(int index) {
		// A negative index means the font chosen by setFont.
		return fonts[index < 0 ? font : index];
	}

	/** Width of text; backtick markup takes no room except "`iNAME`" icons. */
	public final int getTextWidth(String text, Network style, int fontIndex) {
		Font f = getFont(fontIndex);
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '`') {
				int end = text.indexOf('`', i + 1);
				// An unclosed backtick makes the rest of the text markup, taking no width.
				if (end < 0) {
					end = text.length();
				}
				// Only "`iNAME`" takes room, the icon's width; other markup and "``" take none.
				if (end > i + 1 && text.charAt(i + 1) == 'i') {
					width += getIcon(text.substring(i + 2, end)).getWidth();
				}
				// The loop's i++ then steps over the closing backtick.
				i = end;
			} else {
				width += f.charWidth(ch);
			}
		}
		return width;
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where possible and at '\n'; markup is
	 * never split and a colour in effect at a break is repeated at the start of the next line.
	 * A space after nothing but markup is no break: markup is not text, and a line of markup alone
	 * would lose the end of its markup where ActionItem cuts a last kept line to "...".
	 * A width of 0 or less breaks only at '\n'.
	 */
	public final String[] wrap(String text, int width, Network style, int fontIndex) {
		Vector lines = new Vector();
		int start = 0;
		do {
			// An empty text gives one empty line, and a trailing '\n' adds an empty last line:
			// "a\n" gives "a" and "".
			int nl = text.indexOf('\n', start);
			if (nl < 0) {
				nl = text.length();
			}
			wrapParagraph(text.substring(start, nl), width, style, fontIndex, lines);
			start = nl + 1;
		} while (start <= text.length());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private void wrapParagraph(String p, int width, Network style, int fontIndex, Vector lines) {
		if (width <= 0) {
			lines.addElement(p);
			return;
		}
		int n = p.length();
		int lineStart = 0;
		int lastBreak = -1;
		boolean text = false;
		int w = 0;
		String prefix = "";
		String colour = "";
		int i = 0;
		while (i < n) {
			char ch = p.charAt(i);
			int end = i + 1;
			if (ch == '`') {
				// A markup token runs to its closing backtick, or to the paragraph's end when
				// unclosed.
				end = p.indexOf('`', i + 1) + 1;
				if (end == 0) {
					end = n;
				}
			}
			int cw = getTextWidth(p.substring(i, end), style, fontIndex);
			// The i > lineStart check puts a token wider than the whole width on a line of its own
			// instead of looping forever.
			if (w + cw > width && i > lineStart) {
				// Cuts at the last space after text, else just before the token that overflowed.
				int cut = lastBreak > lineStart ? lastBreak : i;
				lines.addElement(prefix + p.substring(lineStart, cut));
				// The next line opens with the last colour markup seen.
				prefix = colour;
				lineStart = cut;
				// Spaces at the start of a new line are dropped.
				while (lineStart < n && p.charAt(lineStart) == ' ') {
					lineStart++;
				}
				lastBreak = -1;
				text = false;
				i = lineStart;
				// The scan restarts at the new line, counting the prefix width, which is 0 for
				// colour markup.
				w = getTextWidth(prefix, style, fontIndex);
				continue;
			}
			if (ch == ' ' && text) {
				lastBreak = i;
			} else if (ch == '`' && end - i > 2 && p.charAt(i + 1) == 'c') {
				colour = p.substring(i, end);
			} else if (ch != '`' && ch != ' ') {
				text = true;
			}
			w += cw;
			i = end;
		}
		lines.addElement(prefix + p.substring(lineStart));
	}

	/** wrap for callers that give a font only; indent is taken off the width. */
	public final String[] wrapText(String text, int width, int fontIndex, int indent, boolean markup) {
		// For example, width 120 with indent 8 wraps to 112.
		return wrap(text, width - indent, null, fontIndex);
	}

	public final int getTokenWidth(Object token, int fontIndex) {
		if (token instanceof String) {
			// Text tokens are measured as plain strings; backtick markup is not read here.
			return getFont(fontIndex).stringWidth((String) token);
		} else if (token instanceof Image) {
			return ((Image) token).getWidth();
		} else if (token instanceof Paintable) {
			return ((Paintable) token).getWidth();
		}
		// Integer colour tokens and unknown tokens take no width.
		return 0;
	}

	private int getTokenHeight(Object token, int fontIndex) {
		if (token instanceof Image) {
			return ((Image) token).getHeight();
		} else if (token instanceof Paintable) {
			return ((Paintable) token).getHeight();
		}
		// Text, colour and unknown tokens count as one font height.
		return getFont(fontIndex).getHeight();
	}

	public final int getLineWidth(Object[] tokens, int fontIndex) {
		int width = 0;
		for (int i = 0; i < tokens.length; i++) {
			width += getTokenWidth(tokens[i], fontIndex);
		}
		return width;
	}

	public final int getLineHeight(Object[] tokens, int fontIndex) {
		// A line is at least one font high, even with no tokens.
		int height = getFont(fontIndex).getHeight();
		for (int i = 0; i < tokens.length; i++) {
			height = Math.max(height, getTokenHeight(tokens[i], fontIndex));
		}
		return height;
	}

	/**
	 * Draws one line of tokens (String text, Integer colour, Image, Paintable) at x, y (its centre
	 * when centered / vcentre) and returns the line height.
	 */
	public final int drawLine(Graphics g, Object[] tokens, int x, int y, boolean centered, boolean vcentre, int fontIndex) {
		Font f = getFont(fontIndex);
		int height = getLineHeight(tokens, fontIndex);
		if (centered) {
			x -= getLineWidth(tokens, fontIndex) / 2;
		}
		if (vcentre) {
			y -= height / 2;
		}
		g.setFont(f);
		// Each line starts in the setColor colour; an Integer token changes it for the rest of the
		// line.
		g.setColor(color);
		for (int i = 0; i < tokens.length; i++) {
			Object token = tokens[i];
			int h = getTokenHeight(token, fontIndex);
			if (token instanceof Integer) {
				g.setColor(((Integer) token).intValue());
			} else if (token instanceof String) {
				// Tokens are centred vertically in the line. For example, 12-high text in a
				// 20-high line is drawn 4 below y.
				g.drawString((String) token, x, y + (height - h) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (token instanceof Image) {
				g.drawImage((Image) token, x, y + (height - h) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (token instanceof Paintable) {
				((Paintable) token).paint(g, x, y + (height - h) / 2, Graphics.TOP | Graphics.LEFT);
			}
			x += getTokenWidth(token, fontIndex);
		}
		return height;
	}

	/* Images */

	/** The image at path (a leading '/' is added, then ".png" is tried too); a blank 16x16 image when missing. */
	public final Image loadImage(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		try {
			return Image.createImage(path);
		} catch (IOException e) {
		}
		try {
			return Image.createImage(path + ".png");
		} catch (IOException e) {
		}
		// Every pixel is 0 with alpha kept, so the blank image is fully transparent.
		return Image.createRGBImage(new int[16 * 16], 16, 16, true);
	}

	/** The icon "/NAME.png", cached until flush(). */
	public final Image getIcon(String name) {
		Image icon = (Image) icons.get(name);
		if (icon == null) {
			// A missing icon caches the blank image too, so it is not looked up again until flush.
			icons.put(name, icon = loadImage("/" + name + ".png"));
		}
		return icon;
	}

	/** A copy of image scaled to width x height (nearest pixel, transparency kept). */
	public static Image scaleImage(Image image, int width, int height) {
		if (image == null || width <= 0 || height <= 0) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] src = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Nearest pixel: target row y takes source row y * h / height. Halving a 100-wide
			// image reads source column 2x for column x.
			int row = (y * h / height) * w;
			for (int x = 0; x < width; x++) {
				dst[y * width + x] = src[row + x * w / width];
			}
		}
		return Image.createRGBImage(dst, width, height, true);
	}

	/** A picture preview: image scaled down, keeping its shape, to half the screen width and height. */
	public static Image fitToScreen(Image image) {
		// Both limits are at least 16, even on a tiny screen.
		int maxW = Math.max(MainCanvas.getScreenWidth() / 2, 16);
		int maxH = Math.max(MainCanvas.getScreenHeight() / 2, 16);
		int w = image.getWidth();
		int h = image.getHeight();
		if (w <= maxW && h <= maxH) {
			return image;
		}
		// Compares shapes without division: a wider shape is bound by width. For example, 400x200
		// into 120x160 gives 120x60.
		if (w * maxH > h * maxW) {
			return scaleImage(image, maxW, Math.max(1, h * maxW / w));
		}
		return scaleImage(image, Math.max(1, w * maxH / h), maxH);
	}

	/** Fills x, y, w, h with a vertical gradient from top to bottom colour. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
		// A height of 0 or less draws nothing.
		for (int i = 0; i < h; i++) {
			g.setColor(blend(top, bottom, i, h));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	private static int blend(int c1, int c2, int step, int steps) {
		// The last row is at step h - 1, so the bottom colour is only approached. Black to
		// 0x0000FF over 4 rows gives blues 0, 63, 127, 191.
		int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * step / steps;
		int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * step / steps;
		int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * step / steps;
		return (r << 16) | (gr << 8) | b;
	}

	/* Other names of the same members, used by the callers. */

	/** The property, "" when absent. */
	public final String getOption(String key) {
		String value = getProperty(key);
		// Returns "" rather than null, so callers need no null check.
		return value == null ? "" : value;
	}
}
