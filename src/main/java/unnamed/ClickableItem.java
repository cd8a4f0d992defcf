package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture in a chat: either an image already at hand, or an http:// link whose picture
 * download() fetches and shows below the text.
 */
public class ClickableItem extends MessageItem implements Runnable {
	private final String link;
	private Image image;
	private boolean loading;

	public ClickableItem(DisplayContext context, Network style, int type, Object sender, long time, Image image) {
		super("", context, style, type, sender, time);
		this.link = null;
		// link stays null, so download() never starts a thread for this item.
		this.image = fit(image);
	}

	public ClickableItem(DisplayContext context, Network style, int type, Object sender, long time, String link) {
		super(link, context, style, type, sender, time);
		this.link = link;
	}

	/**
	 * True when text holds an http:// link to a picture (.jpg, .jpeg, .png or .gif) at its end.
	 */
	public static boolean containsImageLink(String text) {
		int start = text.indexOf("http://");
		if (start < 0) {
			return false;
		}
		String l = text.substring(start).toLowerCase();
		return l.indexOf(' ') < 0 && (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png") || l.endsWith(".gif"));
	}

	public final synchronized boolean isLoaded() {
		return null != image;
	}

	/**
	 * Starts fetching the picture of the link in the background, once at a time.
	 */
	public final synchronized void download() {
		// The loading flag stops a second call from starting another thread while one is still
		// running.
		if (null == image && null != link && !loading) {
			loading = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		Image loaded = null;
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(link);
			// Any answer other than 200 leaves loaded null.
			if (HttpConnection.HTTP_OK == c.getResponseCode()) {
				in = c.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				// read returns -1 at the end; a 0 would also stop the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				byte[] data = out.toByteArray();
				loaded = fit(Image.createImage(data, 0, data.length));
			}
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (null != c) {
					c.close();
				}
			} catch (IOException e) {
			}
		}
		// loading is cleared on failure too, so a later download() can try again.
		synchronized (this) {
			loading = false;
			image = loaded;
		}
		if (null != loaded) {
			MainScreen screen = MessengerApp.getInstance().getNavigator();
			// Layout and command changes happen under the application lock, the same lock
			// AppServices holds while delivering its events.
			synchronized (MessengerApp.getInstance().getLock()) {
				setText(getText());
				if (null != getParent()) {
					getParent().updateLayout();
				}
				// The middle key offered Download while the picture was missing.
				screen.refreshCommands();
			}
		}
		repaint();
	}

	/**
	 * Scales a picture wider than the screen allows down to that width (nearest pixel).
	 */
	private static Image fit(Image img) {
		// 24 pixels of margin, e.g. screen width 240 allows 216.
		int max = MainCanvas.getScreenWidth() - 24;
		if (null == img || max <= 0 || img.getWidth() <= max) {
			return img;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		// Height keeps the ratio, e.g. 432x300 at max 216 becomes 216x150.
		int nh = h * max / w;
		// The whole picture is read into one array of w*h ints.
		int[] src = new int[w * h];
		img.getRGB(src, 0, w, 0, 0, w, h);
		int[] dst = new int[max * nh];
		for (int j = 0; j < nh; j++) {
			for (int i = 0; i < max; i++) {
				// Nearest-pixel sampling: row j*h/nh, column i*w/max of the source.
				dst[j * max + i] = src[(j * h / nh) * w + i * w / max];
			}
		}
		return Image.createRGBImage(dst, max, nh, true);
	}

	/**
	 * The text height plus the picture below it.
	 */
	public void setHeight(int h) {
		// Copied once because run() may replace image on another thread.
		Image img = image;
		// The picture needs its height plus 4 pixels, matching the 3-pixel gap used in paint.
		super.setHeight(null == img ? h : h + img.getHeight() + 4);
	}

	public void paint(Graphics g) {
		super.paint(g);
		Image img = image;
		if (null != img) {
			g.drawImage(img, x + paddingLeft + leftMargin, y + paddingTop + wrappedHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
	}
}
