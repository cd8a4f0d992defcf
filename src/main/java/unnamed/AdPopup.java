package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-width ad picture placed in an alert (the exit question); it is not focusable, the
 * alert's "visit" button opens it.
 */
public final class AdPopup extends Form {
	private final AdSource ad;

	public AdPopup(AdSource ad) {
		super("AdPopup", null);
		this.ad = ad;
		// Two pixels of margin above and below the picture.
		setHeight(ad.getImage().getHeight() + 4);
	}

	public void setWidth(int width) {
		super.setWidth(width);
		// Sets the height again to the picture's height plus the margins after the width changes.
		setHeight(ad.getImage().getHeight() + 4);
	}

	public void paint(Graphics g) {
		Image image = ad.getImage();
		// Centred when the area is wider than the picture, otherwise drawn from the left edge.
		g.drawImage(image, x + (width > image.getWidth() ? (width - image.getWidth()) / 2 : 0), y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
