package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Commands of the out-of-memory alert: Exit quits, Download opens the download page (the
 * ResourceURL) and quits.
 */
public final class OutOfMemoryListener implements CommandListener {
	private final Command exit;
	private final Command download;

	/** canvas is the application's canvas, which the alert replaced. */
	public OutOfMemoryListener(MainCanvas canvas, Command exit, Command download) {
		this.exit = exit;
		this.download = download;
	}

	/**
	 * Download falls through to the exit below, so the app quits either way.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == download) {
			try {
				AppMIDlet.getInstance().platformRequest(AppConfig.getInstance().getResourceUrl());
			} catch (ConnectionNotFoundException e) {
			}
		}
		if (c == exit || c == download) {
			AppMIDlet.getInstance().exitApp();
		}
	}
}
