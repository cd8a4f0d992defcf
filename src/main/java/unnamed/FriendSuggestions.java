package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item that shows one picture centred in its row (the snapshot preview of the picture alerts,
 * the networks logo of the sign-in screen).
 */
public final class FriendSuggestions extends Form {
	private Image image;

	public FriendSuggestions(String name, Image image, DisplayContext context) {
		super(name, context);
		this.image = image;
	}

	public final void setImage(Image image) {
		this.image = image;
		if (parent != null) {
			// The row height follows the image, so the parent stacks again.
			parent.relayout();
		}
	}

	public final Image getImage() {
		return image;
	}

	public void layout(int width) {
		setWidth(width);
		// A 2 px margin above and below. No image gives height 0.
		height = image == null ? 0 : image.getHeight() + 4;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (image != null) {
			g.drawImage(image, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
