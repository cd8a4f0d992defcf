package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One ad: its picture, the link it opens and its id. Its kind follows the picture's shape: a
 * wide, low picture is a banner (1), anything else an interstitial (0).
 */
public final class AdSource {
	public static final int INTERSTITIAL = 0;
	public static final int BANNER = 1;

	private final Image image;
	private final String link;
	private final String id;

	public AdSource(Image image, String link, String id) {
		this.image = image;
		this.link = link;
		this.id = id;
	}

	public final int getKind() {
		// Banner when the width is at least three times the height: 240x80 is a banner, 240x81 an
		// interstitial.
		return image.getHeight() * 3 <= image.getWidth() ? BANNER : INTERSTITIAL;
	}

	public final Image getImage() {
		return image;
	}

	public final String getLink() {
		return link;
	}

	public final String getId() {
		return id;
	}
}
