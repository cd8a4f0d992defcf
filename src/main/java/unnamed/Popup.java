package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The banner popup the server sends (text or image with a link), shown above the soft keys.
 * A tap opens the link; a banner goes away after it has been up for a minute.
 */
public final class Popup {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int maxWidth;
	private int maxHeight;
	private String text;
	private Image image;
	private String link;
	private String shownId;
	private int age;

	public final void setMaxSize(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public final void showTextBanner(Hashtable banner) {
		// The same banner already up is not restarted, so its age keeps counting.
		if (this.isShown(banner)) {
			return;
		}
		this.image = null;
		this.text = (String) banner.get("text");
		this.show(banner);
	}

	/**
	 * The picture also becomes the ad of the contact list and exit slots.
	 */
	public final void showImageBanner(byte[] data, Hashtable banner) {
		// The ad is set before the shown check, so even a repeated banner updates it.
		AdManager.getInstance().setBanner(data, banner);
		if (this.isShown(banner)) {
			return;
		}
		this.text = null;
		Image image = Image.createImage(data, 0, data.length);
		// A picture wider than the popup is scaled down to its width.
		if (image.getWidth() > this.maxWidth) {
			// Height scales with the width to keep the aspect: 240x60 into 176 becomes 176x44.
			image = Resources.scaleImage(image, this.maxWidth, image.getHeight() * this.maxWidth / image.getWidth());
		}
		this.image = image;
		this.show(banner);
	}

	/**
	 * The banner marked shown last is not shown again while it is still up.
	 */
	private boolean isShown(Hashtable banner) {
		// shownId comes only from markShown; show does not set it.
		return this.isShowing() && this.shownId != null && this.shownId.equals(banner.get("banner_id"));
	}

	private void show(Hashtable banner) {
		this.link = (String) banner.get("link");
		// Each new banner starts its lifetime of four updates.
		this.age = 0;
		MessengerApp.getInstance().getNavigator().showAlert(this);
	}

	public final void clear() {
		this.text = null;
		this.image = null;
		this.link = null;
	}

	public final void markShown(String id) {
		this.shownId = id;
	}

	/**
	 * Called every 15 s: a banner shown four times in a row is taken down.
	 */
	public final void update() {
		// The fourth update after showing clears it, about a minute at 15 s each.
		if (this.isShowing() && ++this.age >= 4) {
			this.clear();
		}
	}

	/**
	 * A forced refresh drops the banner, e.g. after the language changed.
	 */
	public final void refresh(boolean force) {
		if (force) {
			this.clear();
		}
	}

	final boolean isShowing() {
		return this.text != null || this.image != null;
	}

	final int getHeight() {
		// A text banner is two small-font lines plus 4 px; the height never passes maxHeight.
		int h = this.image != null ? this.image.getHeight() : FONT.getHeight() * 2 + 4;
		return Math.min(h, this.maxHeight);
	}

	/**
	 * A release inside the banner opens its link. True = consumed.
	 */
	final boolean handlePointer(int x, int y, int type, int bottom) {
		int top = bottom - this.getHeight();
		// The banner is centered across the screen.
		int left = (MainCanvas.getScreenWidth() - this.maxWidth) / 2;
		if (!this.isShowing() || y < top || y >= bottom || x < left || x >= left + this.maxWidth) {
			return false;
		}
		// Presses and drags on the banner are consumed, but only a release opens the link.
		if (type == 3 && this.link != null) {
			try {
				AppMIDlet.getInstance().platformRequest(this.link);
			} catch (Exception e) {
			}
			// A failed request is ignored; the banner closes anyway.
			this.clear();
		}
		return true;
	}

	final void paint(Graphics g, int bottom) {
		int h = this.getHeight();
		int top = bottom - h;
		int left = (MainCanvas.getScreenWidth() - this.maxWidth) / 2;
		// The clip keeps a tall image inside the banner box.
		g.setClip(left, top, this.maxWidth, h);
		g.setColor(0xFFFFE0);
		g.fillRect(left, top, this.maxWidth, h);
		if (this.image != null) {
			g.drawImage(this.image, left + this.maxWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0x000000);
			g.setFont(FONT);
			g.drawString(this.text, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x808080);
		g.drawRect(left, top, this.maxWidth - 1, h - 1);
		// The clip is reset to the whole screen, not to the caller's clip.
		g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
	}
}
