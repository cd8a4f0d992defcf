package com.ralnerex.messenger;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.IconRef;

/**
 * Text with backtick markup: "`iNAME`" (or "`iNAME.FRAMES/FRAME`") is an inline icon, "`cRRGGBB`"
 * a colour for the text after it, and unless the style is Network.SYSTEM the emoticon codes of
 * the loaded packs become pictures. Tokens are String runs, Paintable icons, Image emoticons and
 * Integer colours, as Resources measures and draws them.
 */
public class RichText {
	private final String text;
	private final Network style;

	/** Text in the gateway's own style. */
	public RichText(String text) {
		this(text, Network.DEFAULT);
	}

	public RichText(String text, Network style) {
		// A null text becomes "" so the other methods can read it without a check.
		this.text = text == null ? "" : text;
		this.style = style;
	}

	/** The tokens of the text; emoticons only when asked and the style allows them. */
	public Object[] toTokens(boolean emoticons) {
		// Passing SYSTEM turns emoticon matching off; backtick markup is still parsed.
		Vector atoms = atoms(text, emoticons ? style : Network.SYSTEM);
		Vector tokens = new Vector();
		StringBuffer run = new StringBuffer();
		for (int i = 0; i < atoms.size(); i++) {
			Object a = atoms.elementAt(i);
			// Plain atoms are joined into one run, and the run is flushed before each markup or
			// emoticon token so the order is kept.
			if (a instanceof String) {
				run.append((String) a);
				continue;
			}
			if (run.length() > 0) {
				tokens.addElement(run.toString());
				run.setLength(0);
			}
			tokens.addElement(token(a));
		}
		if (run.length() > 0) {
			tokens.addElement(run.toString());
		}
		Object[] result = new Object[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/**
	 * Splits text into atoms: plain Strings, String[] {markup} for "`...`" pieces and
	 * String[] {code, null} for emoticons.
	 */
	private static Vector atoms(String text, Network style) {
		Vector atoms = new Vector();
		// With a null or SYSTEM style no emoticon codes are tried.
		String[] codes = style == null || style == Network.SYSTEM ? new String[0] : EmoticonPacks.getCodes();
		int len = text.length();
		int start = 0;
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			int end = -1;
			String code = null;
			if (c == '`') {
				// A backtick without a closing one gives -1, so it stays plain text.
				end = text.indexOf('`', i + 1);
			} else {
				for (int k = 0; k < codes.length; k++) {
					// The first matching code in pack order wins, not the longest. Empty codes are
					// skipped because they would match at every position.
					if (codes[k].length() > 0 && text.startsWith(codes[k], i)) {
						code = codes[k];
						break;
					}
				}
			}
			if ((end > i || code != null) && i > start) {
				atoms.addElement(text.substring(start, i));
				start = i;
			}
			// "``" gives an empty markup atom, which becomes the token "".
			if (end > i) {
				atoms.addElement(new String[] {text.substring(i + 1, end)});
				i = start = end + 1;
			} else if (code != null) {
				atoms.addElement(new String[] {code, null});
				i = start = i + code.length();
			} else {
				i++;
			}
		}
		if (start < len) {
			atoms.addElement(text.substring(start));
		}
		return atoms;
	}

	/** The token of a markup or emoticon atom. */
	private static Object token(Object atom) {
		String[] a = (String[]) atom;
		// Two elements mark an emoticon. Without a loaded picture, its code is shown as text.
		if (a.length == 2) {
			Image image = EmoticonPacks.getImage(a[0]);
			return image == null ? (Object) a[0] : image;
		}
		String m = a[0];
		// This needs exactly six hex digits after "c": "cFF0000" gives Integer 0xFF0000. Any other
		// markup gives "".
		if (m.startsWith("c") && m.length() == 7) {
			try {
				return new Integer(Integer.parseInt(m.substring(1), 16));
			} catch (NumberFormatException e) {
			}
		} else if (m.startsWith("i")) {
			String name = m.substring(1);
			int dot = name.indexOf('.');
			int slash = name.indexOf('/');
			// "iNAME.3/1" gives IconRef("NAME", 3, 1). Without both parts, or with bad numbers,
			// the whole rest is the name, with 1.
			if (dot > 0 && slash > dot) {
				try {
					return new IconRef(name.substring(0, dot), Integer.parseInt(name.substring(dot + 1, slash)), Integer.parseInt(name.substring(slash + 1)));
				} catch (NumberFormatException e) {
				}
			}
			return new IconRef(name, 1);
		}
		return "";
	}

	/** The tokens of the first line of text cut to width, with "..." if anything was cut. */
	public static Object[] fitTokens(int font, Resources renderer, int width, String text, Network style) {
		String[] lines = renderer.wrap(text, width, style, font);
		Object[] tokens = new RichText(lines.length == 0 ? "" : lines[0], style).toTokens(true);
		// Only the first wrapped line is kept; "..." is added as an extra token when the wrap made
		// more lines.
		if (lines.length < 2) {
			return tokens;
		}
		Object[] cut = new Object[tokens.length + 1];
		System.arraycopy(tokens, 0, cut, 0, tokens.length);
		cut[tokens.length] = "...";
		return cut;
	}
}
