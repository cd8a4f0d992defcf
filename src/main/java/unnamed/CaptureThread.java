package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Sends a screenshot in the background: the picture, shrunk by the given factor, is encoded as a
 * BMP file and posted to the destination (an http:// URL) or written into it (a file:/// directory).
 */
public final class CaptureThread extends Thread {
	private final MainCanvas canvas;
	private final String destination;
	private final Image image;
	private final int scale;
	private final boolean repaint;

	/** scale: 1 keeps every pixel, 2 every second one, ...; repaint: redraw the canvas when done. */
	public CaptureThread(MainCanvas canvas, String destination, Image image, int scale, boolean repaint) {
		this.canvas = canvas;
		this.destination = destination;
		this.image = image;
		this.scale = scale;
		this.repaint = repaint;
	}

	public final void run() {
		// The send result is ignored; the repaint happens either way.
		send(destination, encode(image, scale));
		if (repaint) {
			canvas.repaint();
		}
	}

	/** The picture as a 24-bit BMP, every scale-th pixel of every scale-th row. */
	static byte[] encode(Image image, int scale) {
		// A scale below 1 is taken as 1.
		int s = scale < 1 ? 1 : scale;
		int w = image.getWidth() / s, h = image.getHeight() / s;
		// BMP rows are padded to a multiple of 4 bytes, e.g. width 5 needs 15 bytes and takes 16.
		int row = (w * 3 + 3) & ~3;
		// 54 bytes of headers: a 14-byte file header plus a 40-byte info header.
		byte[] b = new byte[54 + row * h];
		b[0] = 'B';
		b[1] = 'M';
		// All header fields are little-endian: 2 file size, 10 pixel offset, 14 info size, 18 and
		// 22 width and height, 26 planes, 28 bits per pixel, 34 pixel bytes.
		putInt(b, 2, b.length);
		putInt(b, 10, 54);
		putInt(b, 14, 40);
		putInt(b, 18, w);
		putInt(b, 22, h);
		b[26] = 1;
		b[28] = 24;
		putInt(b, 34, row * h);
		// A whole source row is read, and every s-th pixel of it is taken.
		int[] line = new int[image.getWidth()];
		for (int y = 0; y < h; y++) {
			image.getRGB(line, 0, line.length, 0, y * s, line.length, 1);
			// A positive height means rows are stored bottom-up, so the top screen row goes last.
			int o = 54 + (h - 1 - y) * row;
			for (int x = 0; x < w; x++) {
				int p = line[x * s];
				// Pixels are stored as blue, green, red, and alpha is dropped.
				b[o++] = (byte) p;
				b[o++] = (byte) (p >> 8);
				b[o++] = (byte) (p >> 16);
			}
		}
		return b;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	/** Posts the file to an http(s) URL or saves it in a file:/// directory; true when it worked. */
	static boolean send(String destination, byte[] data) {
		if (destination == null || destination.length() == 0) {
			return false;
		}
		try {
			OutputStream out;
			if (destination.startsWith("file:")) {
				// The file name is appended directly, so a directory URL needs its trailing slash.
				// create() fails if the file exists, which returns false.
				FileConnection fc = (FileConnection) Connector.open(destination + "capture" + System.currentTimeMillis() + ".bmp", Connector.READ_WRITE);
				fc.create();
				out = fc.openOutputStream();
				out.write(data);
				out.close();
				fc.close();
				return true;
			}
			HttpConnection http = (HttpConnection) Connector.open(destination);
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "image/bmp");
			out = http.openOutputStream();
			out.write(data);
			out.close();
			// Only a 200 response counts as success.
			boolean ok = http.getResponseCode() == HttpConnection.HTTP_OK;
			http.close();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
