/*
 * Displays a captured screen image centred on a dark canvas and lets the user send it or go back.
 * The constructor offers Send only when a non-empty destination is given, while Back is always
 * present. Choosing Send hands the destination, image, scale and repaint flag unchanged to a new
 * CaptureThread. Both commands then make the application canvas current again.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screenshot viewer: shows the captured screen with Send (to the capture destination) and
 * Back, then returns to the application canvas.
 */
public final class Strings extends Canvas implements CommandListener {
	private final MainCanvas canvas;
	/**
	 * Null or empty means there is nowhere to send, so no Send command is added.
	 */
	private final String destination;
	private final Image image;
	private final int scale;
	private final boolean repaint;
	private final Command send;
	private final Command back;

	public Strings(MainCanvas canvas, String destination, Image image, int scale, boolean repaint) {
		this.canvas = canvas;
		this.destination = destination;
		this.image = image;
		this.scale = scale;
		this.repaint = repaint;
		Resources texts = Resources.getInstance();
		send = new Command(texts.translate("%TXT_SEND%"), Command.OK, 1);
		back = new Command(texts.translate("%TXT_BACK%"), Command.BACK, 2);
		if (destination != null && destination.length() > 0) {
			addCommand(send);
		}
		addCommand(back);
		setCommandListener(this);
	}

	public final void show() {
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0x333333);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Centred on both axes, so an image larger than the canvas is cut off equally on opposite
		// sides.
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == send) {
			// The thread is started and not waited for, so the display switches back to the canvas
			// at once.
			new CaptureThread(canvas, destination, image, scale, repaint).start();
		}
		// Reached for Send and Back alike, so the viewer never stays on screen after a command.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(canvas);
	}
}
