package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Resources;

/**
 * A container node that stacks its visible children in a column, paints a background and the
 * focus highlight, and scrolls when it is a screen or page (laid out by layout() at a given size).
 */
public class Form extends Node {
	public static final int FULL_WIDTH = 1;
	public static Font[] fonts = Resources.fonts;
	/** The canvas width at the last screen layout. */
	public static int screenWidth = Math.max(0, MainCanvas.getScreenWidth());
	protected int spacing;
	protected int layoutMode;
	protected int widthMode;
	protected int alignment;
	protected int fgColor;
	protected int bgColor = -1;
	protected boolean inverted;
	protected boolean centered;
	/** False for items that take focus without the focus highlight. */
	protected boolean focusLook = true;

	public Form(String name, DisplayContext ctx) {
		super(name);
		setCommandListener(ctx);
		// A background is painted only once bgColor is other than -1.
		opaque = true;
	}

	/** Lays the form out as a screen or page: its size is set, its content scrolls. */
	protected void layout() {
		// A viewport keeps the size its caller sets and scrolls its content.
		viewport = true;
		screenWidth = MainCanvas.getScreenWidth();
		setWidth(width);
		updateLayout();
	}

	/** Lays the form out as an item of the given width; its height follows its content. */
	public void layout(int width) {
		viewport = false;
		setWidth(width);
		updateLayout();
	}

	/**
	 * Stacks the visible children from the top; FULL_WIDTH children span the whole width. An item
	 * whose height changed asks its parent to stack again. A form without children keeps the
	 * height its subclass gives it. A screen or page scrolls its focused child into view, as it
	 * may have been focused before it had its place.
	 */
	protected void updateLayout() {
		if (items.isEmpty() && !viewport) {
			return;
		}
		// While set, a child whose height changes does not restack this form again.
		laying = true;
		int cy = paddingTop;
		Node focusedChild = null;
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			if (!n.isShown()) {
				continue;
			}
			// FULL_WIDTH children ignore the padding.
			boolean full = n instanceof Form && ((Form) n).widthMode == FULL_WIDTH;
			n.setX(full ? 0 : paddingLeft);
			n.setY(cy);
			n.layout(full ? width : contentWidth);
			// Spacing follows every child, the last one too.
			cy += n.getHeight() + spacing;
			if (n.isFocused()) {
				focusedChild = n;
			}
		}
		laying = false;
		layoutHeight = cy;
		// The bottom padding equals the top padding.
		contentHeight = cy + paddingTop;
		if (viewport) {
			// The scroll is applied again because the content height has changed.
			setScroll(scrollY);
			if (focusedChild != null) {
				focusedChild.scrollIntoView();
			}
		} else {
			int old = height;
			height = contentHeight;
			// A parent already stacking will read the new height itself.
			if (old != height && parent != null && !parent.laying) {
				parent.updateLayout();
			}
		}
	}

	public int getPreferredWidth() {
		return width;
	}

	// Appearance

	/** Kinds: 3 plain row, 4 row whose icon keeps its look, 5/6 single-line rows, 14 button. */
	public void setAppearance(int kind) {
		this.kind = kind;
	}

	public final int getAppearance() {
		return kind;
	}

	public void setLayoutMode(int mode) {
		layoutMode = mode;
	}

	public void setWidthMode(int mode) {
		widthMode = mode;
	}

	/** Graphics.HCENTER centres the text. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		setCentered((alignment & Graphics.HCENTER) != 0);
	}

	public void setCentered(boolean b) {
		centered = b;
	}

	/**
	 * Does nothing here. setBold passes 1 or 0.
	 */
	public void setFontIndex(int font) {
	}

	public void setBold(boolean b) {
		setFontIndex(b ? 1 : 0);
	}

	public void setForeground(int rgb) {
		fgColor = rgb;
	}

	public void setBackground(int rgb) {
		bgColor = rgb;
	}

	/** Fills the box with the colour (when opaque) and uses it for focused text. */
	public final void setBackgroundColor(int rgb) {
		bgColor = rgb;
		// bgColor is set even when setBackground is overridden.
		setBackground(rgb);
	}

	public final void setOpaque(boolean b) {
		opaque = b;
	}

	public void setPlain(boolean b) {
		inverted = b;
	}

	/** Draws the text in the focused colours without the focus highlight. */
	// Painting

	/** Background, focus highlight or button frame, the children, then a scroll bar if needed. */
	public void paint(Graphics g) {
		if (opaque && bgColor != -1) {
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
		}
		// The highlight needs focus, focusability and focusLook, and is skipped by setPlain(true).
		if (isFocused() && isFocusable() && focusLook && !inverted) {
			Resources.fillGradient(g, x, y, width, height, ColorTable.lookup(Resources.focusTopColor), ColorTable.lookup(Resources.focusBottomColor));
		} else if (kind == 14) {
			g.setColor(0x999999);
			g.drawRoundRect(x + 2, y + 1, width - 5, height - 3, 6, 6);
		}
		paintItems(g);
		// contentHeight > height keeps the divisor below above zero.
		if (viewport && contentHeight > height && height > 0) {
			// The thumb's length and place are the visible part of the content.
			int th = Math.max(8, height * height / contentHeight);
			int ty = y + (height - th) * scrollY / (contentHeight - height);
			g.setColor(0xcccccc);
			g.fillRect(x + width - 3, y, 3, height);
			g.setColor(0x666666);
			g.fillRect(x + width - 3, ty, 3, th);
		}
	}
}
