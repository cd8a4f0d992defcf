package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Resources;

/**
 * A popup list over the screen (options menus, choices): a framed, scrolling column of items
 * with an optional title, anchored at the bottom left, centre or bottom right of the screen.
 * It is placed in screen coordinates, so pointer events reach it in screen coordinates too.
 */
public class ListPanel extends Form {
	/** The most height the popup takes; updateLayout starts from defaultExtent. */
	protected int extent;
	protected int defaultExtent;
	protected int margin = 3;
	protected boolean hasFrame = true;
	private final String title;
	private final MainScreen screen;
	private int anchor;
	private int topColor = 0xffffff, bottomColor = 0xffffff, frameColor = 0x666666, shadowColor = 0;
	private int titleBack = 0x333333, titleColor = 0xffffff, titleStyle = -1;

	public ListPanel(String title, DisplayContext context, MainScreen screen) {
		super(title, context);
		this.title = title;
		this.screen = screen;
	}

	/**
	 * Background gradient top and bottom, frame, shadow, title background and text, and the title
	 * style (-1 shows no title bar).
	 */
	public final void setColors(int top, int bottom, int frame, int shadow, int titleBack, int titleColor, int titleStyle) {
		this.topColor = top;
		this.bottomColor = bottom;
		this.frameColor = frame;
		this.shadowColor = shadow;
		this.titleBack = titleBack;
		this.titleColor = titleColor;
		this.titleStyle = titleStyle;
	}

	public final void setFramed(boolean framed) {
		hasFrame = framed;
	}

	/** 0 bottom left, 1 centre, 2 bottom right. */
	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	private int titleHeight() {
		return titleStyle == -1 || title == null || title.length() == 0 ? 0 : fonts[1].getHeight() + 4;
	}

	/** Stacks the items, keeps the height within extent and places the popup on the screen. */
	protected void updateLayout() {
		int sw = MainCanvas.getScreenWidth();
		int bottom = MainCanvas.getScreenHeight() - (screen != null ? screen.getCommandBar().getHeight() : 0);
		if (defaultExtent <= 0) {
			// The first layout caps the popup at 4/5 of the space above the command bar: a 320 px
			// screen with a 40 px bar gives 224.
			defaultExtent = bottom * 4 / 5;
		}
		// An extent of 0 or less falls back to the default at every layout.
		if (extent <= 0) {
			extent = defaultExtent;
		}
		if (titleHeight() > 0) {
			// Wide enough for the title plus a margin on each side.
			width = Math.max(width, fonts[1].stringWidth(title) + 2 * margin);
		}
		// 0 means full width; the popup stays 4 px in from each screen edge: a 240 px screen gives
		// 232.
		if (width <= 0 || width > sw - 8) {
			width = sw - 8;
		}
		// Viewport mode lets the items scroll inside height; paddingTop keeps the first item below
		// the title bar.
		viewport = true;
		paddingLeft = margin;
		paddingTop = titleHeight() + margin;
		setWidth(width);
		super.updateLayout();
		// The stacked height ends with one spacing after the last item; it is swapped for the
		// bottom margin.
		contentHeight = layoutHeight - spacing + margin;
		height = Math.min(contentHeight, extent);
		// Applies the scroll again against the new height.
		setScroll(scrollY);
		// Centred, or 2 px in from the left or right edge; vertically centred above the bar, or 2
		// px above it.
		setX(anchor == 1 ? (sw - width) / 2 : anchor == 2 ? sw - width - 2 : 2);
		setY(anchor == 1 ? (bottom - height) / 2 : bottom - height - 2);
	}

	public void relayout() {
		updateLayout();
	}

	public void paint(Graphics g) {
		if (hasFrame) {
			g.setColor(shadowColor);
			// Drawn first and offset 3 px, so the body covers it except along the right and
			// bottom.
			g.fillRect(x + 3, y + 3, width, height);
		}
		Resources.fillGradient(g, x, y, width, height, topColor, bottomColor);
		paintItems(g);
		int th = titleHeight();
		// Painted after the items so scrolled items never show over the title.
		if (th > 0) {
			g.setColor(titleBack);
			g.fillRect(x, y, width, th);
			g.setColor(titleColor);
			g.setFont(fonts[1]);
			g.drawString(title, x + margin, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (hasFrame) {
			g.setColor(frameColor);
			g.drawRect(x, y, width - 1, height - 1);
		}
		if (contentHeight > height) {
			// The thumb length follows the visible share, at least 8 px: height 100 over content
			// 400 gives 25. It only shows when the content is taller, so the division never has a
			// zero divisor.
			int bh = Math.max(8, height * height / contentHeight);
			g.setColor(frameColor);
			g.fillRect(x + width - 3, y + (height - bh) * scrollY / (contentHeight - height), 2, bh);
		}
	}

	/** Brings the content y into view, in the middle when the list has to scroll. */
	public void scrollTo(int contentY) {
		// A target already in view leaves the scroll alone.
		if (contentY < scrollY || contentY >= scrollY + height) {
			setScroll(contentY - height / 2);
		}
	}
}
