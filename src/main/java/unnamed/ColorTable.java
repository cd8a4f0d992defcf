package unnamed;

import com.ralnerex.messenger.Resources;

/**
 * Turns a theme colour key (Resources.menuColor, focusTopColor, ...) into its RGB value.
 */
public final class ColorTable {
	private ColorTable() {
	}

	public static int lookup(int key) {
		// The colour is fetched from Resources on every call; nothing is cached here.
		return Resources.getInstance().getColor(key);
	}
}
