package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera screen: shows the viewfinder, takes a JPEG snapshot and keeps it (with a preview)
 * until it is sent or discarded. The snapshot is reported as an Event from this node whose value
 * is the id given to snap ("imageok" own picture, "tp_ok" picture for a buddy) and whose data is
 * the preview image.
 */
public final class FileSender extends Form {
	private Player player;
	private VideoControl video;
	private Object target;
	private byte[] data;
	private Image preview;

	public FileSender(String name, DisplayContext context) {
		super(name, context);
		setFocusable(true);
	}

	/** Starts the viewfinder; a previous snapshot is dropped. Nothing shows without a camera. */
	public final void start() {
		// A new viewfinder never shows with an old snapshot.
		reset();
		try {
			// This is the MMAPI camera locator. Without a camera an exception leads to stop().
			player = Manager.createPlayer("capture://video");
			if (player != null) {
				player.realize();
				video = (VideoControl) player.getControl("VideoControl");
				// Direct video is drawn over the canvas, so its place follows this node's screen
				// box.
				video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MessengerApp.getInstance().getDisplay());
				placeVideo();
				video.setVisible(true);
				player.start();
			}
		} catch (Exception e) {
			stop();
		}
	}

	public final void setTarget(Buddy buddy) {
		target = buddy;
	}

	public final Object getTarget() {
		return target;
	}

	/** Takes the snapshot, stops the viewfinder and reports it under the given id. */
	public final void snap(String id) {
		if (video == null) {
			return;
		}
		try {
			// Null asks for the platform's default snapshot encoding.
			data = video.getSnapshot(null);
			// If decoding fails, nothing is kept and the viewfinder keeps running.
			preview = Resources.fitToScreen(Image.createImage(data, 0, data.length));
		} catch (Exception e) {
			data = null;
			preview = null;
			return;
		}
		// The camera is released before the handlers of the event run.
		stop();
		context.handleEvent(new Event(this, 1, id, preview));
	}

	/** Stops the viewfinder and releases the camera. */
	public final void stop() {
		if (player != null) {
			player.close();
		}
		player = null;
		video = null;
	}

	/** Stops the camera and drops the snapshot. */
	public final void reset() {
		stop();
		data = null;
		preview = null;
	}

	public final byte[] getData() {
		return data;
	}

	public final int getSize() {
		return data == null ? 0 : data.length;
	}

	public final Image getPreview() {
		return preview;
	}

	private void placeVideo() {
		try {
			video.setDisplayLocation(getScreenX(), getScreenY());
			video.setDisplaySize(width, height);
		} catch (Exception e) {
		}
	}

	public void layout(int width) {
		setWidth(width);
		// A 4:3 box: 240 wide gives 180 high.
		height = width * 3 / 4;
		if (video != null) {
			// The overlay does not follow layout on its own, so it is moved on every layout.
			placeVideo();
		}
	}

	public void paint(Graphics g) {
		// Black fill under the video overlay.
		g.setColor(0);
		g.fillRect(x, y, width, height);
	}
}
