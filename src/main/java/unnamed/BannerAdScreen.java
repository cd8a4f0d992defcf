/*
 * A focusable form item that draws an ad image from an AdSource and passes the ad to
 * AdManager.visit when the item is activated. Activation comes from the select action (8) or from
 * a pointer release (type 3). Its height follows the image: the image height at construction, and
 * the image height plus 4 after each setWidth. As an item source it has no parent group, has level
 * 0 and ignores observers.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BannerAdScreen extends Form implements ItemSource {
	private AdSource adSource;
	public BannerAdScreen(AdSource adSource) {
		this(adSource, MessengerApp.getInstance().getDisplayManager());
	}
	private BannerAdScreen(AdSource adSource, DisplayContext context) {
		super("BannerAd", context);
		this.adSource = adSource;
		setFocusable(true);
		setHeight(adSource.getImage().getHeight());
	}
	public final void paintAd(Graphics g) {
		if (isFocused() && !isPressed()) {
			// The focus gradient is drawn only while the item is focused and not pressed, and it
			// reaches 4 pixels left of the item.
			Resources.fillGradient(g, left - 4, top, width + 4, height, ColorTable.lookup(Resources.focusTopColor), ColorTable.lookup(Resources.focusBottomColor));
		}
		Image image = adSource.getImage();
		// center the banner inside the item bounds when there is room
		int imageX = width > image.getWidth() ? left + (width - image.getWidth()) / 2 : left;
		int imageY = height > image.getHeight() ? top + (height - image.getHeight()) / 2 : top;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so imageX and imageY give the top-left
		// corner.
		g.drawImage(image, imageX, imageY, 20);
	}
	public final void paint(Graphics g) {
		paintAd(g);
	}
	public final void onPointerEvent(int x, int y, int type) {
		if (type == 3) {
			onKeyPressed(-1, 8);
		}
	}
	public final boolean onKeyPressed(int keyCode, int action) {
		if (action == 8) {
			closeAd();
			return false;
		}
		return true;
	}
	public final void handleEvent(Visitor event) {
	}
	public final void setWidth(int width) {
		super.setWidth(width);
		setHeight(adSource.getImage().getHeight() + 4);
	}
	public final ChatGroup getParentGroup() {
		return null;
	}
	public final boolean isDisabled() {
		return false;
	}
	public final int getLevel() {
		return 0;
	}
	public final void closeAd() {
		MessengerApp.getInstance();
		AdManager.visit(adSource);
	}

	public final int getDepth() { return getLevel(); }
	public final boolean isHighlighted() { return isDisabled(); }
	public final void setObserver(Visitor v) { handleEvent(v); }
}
