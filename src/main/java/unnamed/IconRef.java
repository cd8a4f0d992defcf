package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.ralnerex.messenger.Resources;

/**
 * An icon from a horizontal strip of equal frames in the image of that name. A two-frame icon
 * shows its second frame when focused; a longer strip animates unless a frame is fixed.
 */
public class IconRef implements Paintable, Focusable {
	/**
	 * Icons share their images by name. A missing image is not cached, so it is asked for again.
	 */
	private static final Hashtable images = new Hashtable();
	private final String name;
	private final int frames;
	private int frame = -1;
	private int focus;
	private Image image;

	public IconRef(String name, int frames) {
		this.name = name;
		// At least one frame, so the width division never divides by zero.
		this.frames = frames < 1 ? 1 : frames;
	}

	/** An icon that always shows one frame of the strip. */
	public IconRef(String name, int frames, int frame) {
		this(name, frames);
		this.frame = frame;
	}

	public final String getName() {
		return name;
	}

	private Image image() {
		if (image == null) {
			synchronized (images) {
				image = (Image) images.get(name);
				if (image == null) {
					image = Resources.getInstance().getIcon(name);
					if (image != null) {
						images.put(name, image);
					}
				}
			}
		}
		return image;
	}

	public int getWidth() {
		Image img = image();
		return img == null ? 0 : img.getWidth() / frames;
	}

	public int getHeight() {
		Image img = image();
		return img == null ? 0 : img.getHeight();
	}

	public void setFocused(int state) {
		focus = state;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	/** The fixed frame, else the focus frame of a pair, else one frame per 100 ms of canvas time. */
	public final int getFrame() {
		if (frame >= 0) {
			// A fixed frame wraps: frame 5 of 4 shows frame 1.
			return frame % frames;
		}
		if (frames == 2) {
			return focus;
		}
		// With 8 frames, 2350 ms gives 23 % 8 = 7.
		return frames == 1 ? 0 : MainCanvas.getElapsedMillis() / 100 % frames;
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		Image img = image();
		if (img == null) {
			return;
		}
		// A strip 96 px wide with 4 frames gives frames of 24 px.
		int w = img.getWidth() / frames;
		g.drawRegion(img, getFrame() * w, 0, w, img.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
	}

	public String toString() {
		return name;
	}
}
