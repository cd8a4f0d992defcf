package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.UserSettings;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * The picture browser over JSR-75: lists a directory or reads a picture file on a worker thread
 * (file access may ask the user for permission) and hands the result to the controller.
 */
public final class FileBrowser implements Runnable {
	private static FileBrowser instance;
	private FileNode current;
	private FileNode job;
	private boolean read;

	public static synchronized FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}

	public static boolean isSupported() {
		return FileExplorerSupport.isSupported();
	}

	/** Lists the directory and shows it in the file explorer panel. */
	public final void open(FileNode dir) {
		start(dir, false);
	}

	/** Reads the picture file and passes its bytes and a preview to the controller. */
	public final void load(FileNode file) {
		start(file, true);
	}

	public final FileNode getCurrent() {
		return current;
	}

	/**
	 * Each worker thread takes the request pending when it runs. A newer start before then
	 * replaces it.
	 */
	private synchronized void start(FileNode node, boolean file) {
		job = node;
		read = file;
		if (!file) {
			// Only directory requests move the browsed place, so loading a picture keeps the
			// current directory.
			current = node;
		}
		new Thread(this).start();
	}

	public final void run() {
		FileNode node;
		boolean file;
		synchronized (this) {
			node = job;
			file = read;
		}
		MessengerApp app = MessengerApp.getInstance();
		MessengerController controller = app.getDisplayManager();
		if (!file) {
			// The file system is read here, off the lock, so the controller only gets a listing
			// that is already cached.
			node.getChildren();
			synchronized (app.getLock()) {
				controller.loadFileTree(node);
			}
			return;
		}
		byte[] data = null;
		Image preview = null;
		try {
			FileConnection fc = (FileConnection) Connector.open(node.getUrl(), Connector.READ);
			try {
				// The whole file is read into memory at once.
				data = new byte[(int) fc.fileSize()];
				DataInputStream in = fc.openDataInputStream();
				in.readFully(data);
				in.close();
			} finally {
				fc.close();
			}
			// The picture's directory becomes the default path only after the read has succeeded.
			if (node.getParent() != null) {
				UserSettings settings = app.getSettings();
				settings.setDefaultFileExplorerPath(node.getParent().getUrl());
				settings.save();
			}
		} catch (Throwable t) {
			data = null;
		}
		if (data != null) {
			try {
				// Bytes that do not decode still go to the controller, with a null preview.
				preview = Image.createImage(data, 0, data.length);
			} catch (Throwable t) {
				preview = null;
			}
		}
		synchronized (app.getLock()) {
			controller.onImageLoaded(data, preview);
		}
	}
}
