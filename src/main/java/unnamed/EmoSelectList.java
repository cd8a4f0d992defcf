/*
 * Shows the loaded emoticons as a grid of 24 px cells, followed by one text row for each pack
 * named in the emopacks property and not yet in the settings' packs. A single selected index runs
 * over both parts: values below codes.length are grid cells, the rest are pack rows. Keys and taps
 * move that index. Choosing a cell posts EMOTICON_SELECT with its code to the context. Choosing a
 * pack row starts an asynchronous load unless a download is marked as running, and a type 2 event
 * reloads the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.EmoticonPacks;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Resources;

/**
 * The emoticon chooser ("emoselect"): the loaded emoticons in a grid, then the packs still to download.
 */
public final class EmoSelectList extends Form implements DisplayContext {
	private static final int CELL = 24;
	private String[] codes = new String[0];
	private String[] packs = new String[0];
	private int selected;
	private boolean downloading;
	private Network network;
	/**
	 * The conversation the chosen emoticon is meant for, kept only for callers to read back.
	 */
	private Conversation target;

	public EmoSelectList(String name, DisplayContext ctx) {
		super(name, ctx);
		setFocusable(true);
	}

	/** Reads the emoticons and the packs not yet downloaded again. */
	public final void reload() {
		codes = EmoticonPacks.getCodes();
		String list = Resources.getInstance().getProperty("emopacks");
		Vector names = new Vector();
		int start = 0;
		// Splits the comma list and trims each name; "a, b,,c" yields a, b and c, minus packs
		// already installed.
		while (list != null && start < list.length()) {
			int end = list.indexOf(',', start);
			end = end < 0 ? list.length() : end;
			String pack = list.substring(start, end).trim();
			if (pack.length() > 0 && !MessengerApp.getInstance().getSettings().getEmoPacks().contains(pack)) {
				names.addElement(pack);
			}
			start = end + 1;
		}
		packs = new String[names.size()];
		names.copyInto(packs);
		// Keeps the index in range after the lists shrink; with nothing listed it becomes 0.
		selected = Math.min(selected, Math.max(0, codes.length + packs.length - 1));
		updateLayout();
	}

	public final void setTarget(Network network, Conversation target) {
		this.network = network;
		this.target = target;
	}

	public final Conversation getTarget() {
		return target;
	}

	public final Network getNetwork() {
		return network;
	}

	/** True when the selected row is a pack to download. */
	public final boolean needsDownload() {
		// Also true when there are no emoticons, even if there are no packs either;
		// getSelectedPack then returns null.
		return selected >= codes.length;
	}

	/** The selected emoticon text, or null on a pack row. */
	public final String getSelectedText() {
		return needsDownload() ? null : codes[selected];
	}

	/** The file name of the selected pack, or null on an emoticon. */
	public final String getSelectedPack() {
		return needsDownload() && packs.length > 0 ? packs[selected - codes.length] : null;
	}

	public final void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	/** Event 2 (a pack was added) reloads the list. */
	public final void handleEvent(Event e) {
		if (e.getType() == 2) {
			reload();
		}
	}

	private int columns() {
		// Whole cells only and at least one, e.g. width 100 gives 4 columns, and 10 codes then
		// take 3 grid rows.
		return Math.max(1, width / CELL);
	}

	private int gridRows() {
		return (codes.length + columns() - 1) / columns();
	}

	protected final void updateLayout() {
		// Packs' rows are the font height plus 4, the same step used by showSelected, paint and
		// handlePointer.
		contentHeight = gridRows() * CELL + packs.length * (fonts[0].getHeight() + 4);
		if (viewport) {
			scrollTo(scrollY);
		} else {
			height = contentHeight;
		}
	}

	/** As the page of its group: the grid scrolls inside the height it is given. */
	protected final void layout() {
		viewport = true;
		reload();
	}

	public final void layout(int width) {
		viewport = false;
		setWidth(width);
		reload();
	}

	/** Scrolls so the selected cell or row shows. */
	private void showSelected() {
		int rowHeight = fonts[0].getHeight() + 4;
		// A cell's top is its grid row times 24; a pack row's top starts below the whole grid.
		int top = selected < codes.length ? (selected / columns()) * CELL : gridRows() * CELL + (selected - codes.length) * rowHeight;
		int bottom = top + (selected < codes.length ? CELL : rowHeight);
		if (top < scrollY) {
			scrollTo(top);
		} else if (bottom > scrollY + height) {
			scrollTo(bottom - height);
		}
	}

	public final void paint(Graphics g) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// Drawing happens in content coordinates; the translation is undone and the clip restored
		// before returning.
		g.translate(0, -scrollY);
		int cols = columns();
		for (int i = 0; i < codes.length; i++) {
			int cx = x + (i % cols) * CELL;
			int cy = y + (i / cols) * CELL;
			if (i == selected && isFocused()) {
				Resources.fillGradient(g, cx, cy, CELL, CELL, ColorTable.lookup(Resources.focusTopColor), ColorTable.lookup(Resources.focusBottomColor));
			}
			Image image = EmoticonPacks.getImage(codes[i]);
			if (image != null) {
				g.drawImage(image, cx + CELL / 2, cy + CELL / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		int rowHeight = fonts[0].getHeight() + 4;
		int py = y + gridRows() * CELL;
		for (int i = 0; i < packs.length; i++, py += rowHeight) {
			if (codes.length + i == selected && isFocused()) {
				Resources.fillGradient(g, x, py, width, rowHeight, ColorTable.lookup(Resources.focusTopColor), ColorTable.lookup(Resources.focusBottomColor));
			}
			g.setFont(fonts[0]);
			g.setColor(0x000000);
			g.drawString(Resources.getInstance().translate("%TXT_DOWNLOAD%") + " " + packs[i], x + 4, py + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.translate(0, scrollY);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Arrows move through the grid; fire chooses the emoticon or asks to download the pack. */
	public final boolean handleKey(int keyCode, int action) {
		int count = codes.length + packs.length;
		int cols = columns();
		int next = selected;
		if (action == 2) {
			next = selected - 1;
		} else if (action == 5) {
			next = selected + 1;
		} else if (action == 1) {
			// UP moves back one pack row, from the first pack row to the last emoticon, and in the
			// grid one row up; a negative result is left to the caller.
			next = selected > codes.length ? selected - 1 : selected == codes.length ? codes.length - 1 : selected - cols;
		} else if (action == 6) {
			// DOWN in the grid moves one row down when a cell exists there, else to the first pack
			// row; with 10 codes and 4 columns, 5 goes to 9 and 7 goes to 10.
			next = selected >= codes.length || selected + cols < codes.length ? selected + Math.min(selected >= codes.length ? 1 : cols, count) : codes.length;
		} else if (action == 8) {
			select();
			return false;
		} else {
			return true;
		}
		// Moves off either end return true so the key can move focus elsewhere.
		if (next < 0 || next >= count) {
			return true;
		}
		selected = next;
		showSelected();
		MessengerApp.getInstance().getNavigator().refreshCommands();
		return false;
	}

	private void select() {
		if (needsDownload()) {
			// A pack row is ignored while a download is marked as running.
			if (!downloading && getSelectedPack() != null) {
				MessengerApp.getInstance().getPresence().loadEmoticonsAsync(context, getSelectedPack());
			}
		} else if (codes.length > 0) {
			context.handleEvent(new Event(this, Event.EMOTICON_SELECT, codes[selected]));
		}
	}

	/** A tap selects the cell under it; a tap on the selected cell chooses it. */
	public final void handlePointer(int px, int py, int type) {
		// Presses only take focus; selection and choosing happen on release (type 3).
		if (type != 3) {
			if (type == 1 && !isFocused()) {
				MessengerApp.getInstance().getNavigator().setFocus(this);
			}
			return;
		}
		int index;
		py += scrollY;
		if (py < gridRows() * CELL) {
			index = (py / CELL) * columns() + px / CELL;
			// Taps right of the last column or on an empty cell of the last grid row are ignored;
			// with 4 columns, py 30 and px 50 hit index 6.
			if (px / CELL >= columns() || index >= codes.length) {
				return;
			}
		} else {
			index = codes.length + (py - gridRows() * CELL) / (fonts[0].getHeight() + 4);
		}
		if (index == selected) {
			select();
		} else if (index < codes.length + packs.length) {
			selected = index;
			MessengerApp.getInstance().getNavigator().refreshCommands();
		}
	}
}
