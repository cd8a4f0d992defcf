package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handler / ad SDK that AppMIDlet hands itself to: it reads the SDK settings from the
 * JAD, shows the application's start screen at once, has a handler menu of its own (a title and Back)
 * and leaves URLs unchanged.
 */
public final class AppSettings implements CommandListener {
	/**
	 * SDK settings: [3] capture mode (0 = screen capture off, n = keep every n-th pixel), [4] capture
	 * target (a file:/// folder ending in '/' or an http:// URL), [5] "1" = send captures at once
	 * instead of showing them, [6] "1" = key 9 also captures. The JAD property Handler-Settings gives
	 * all seven, comma-separated (e.g. 0,0,0,1,file:///c/,1,1); without it these defaults stay.
	 */
	public static String[] values = { "0", "0", "0", "0", "", "0", "0" };
	/** The running engine. */
	public static AppSettings a;
	private final HandlerUIIFace midlet;

	public AppSettings(HandlerUIIFace midlet) {
		this.midlet = midlet;
		a = this;
		String s = ((MIDlet) midlet).getAppProperty("Handler-Settings");
		for (int i = 0, at = 0; s != null && i < values.length && at <= s.length(); i++) {
			int end = s.indexOf(',', at) < 0 ? s.length() : s.indexOf(',', at);
			values[i] = s.substring(at, end).trim();
			at = end + 1;
		}
		midlet.showStartScreen();
	}

	/** The handler menu: a screen of the SDK's own; its Back returns through showStartScreen(). */
	public final void b() {
		Form menu = new Form("Handler Menu");
		menu.addCommand(new Command("Back", Command.BACK, 1));
		menu.setCommandListener(this);
		Display.getDisplay((MIDlet) midlet).setCurrent(menu);
	}

	public final void commandAction(Command c, Displayable d) {
		midlet.showStartScreen();
	}

	/** The URL to open for url: unchanged. */
	public static String a(String url) {
		return url;
	}
}
