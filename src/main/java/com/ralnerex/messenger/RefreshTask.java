package com.ralnerex.messenger;

import unnamed.FileBrowser;
import unnamed.FileNode;

/**
 * Opens the file browser at the last used picture directory, or at the file system roots, off the
 * UI thread (JSR-75 may ask the user for permission).
 */
public final class RefreshTask extends Thread {
	public RefreshTask(MessengerController controller) {
	}

	public final void run() {
		String path = MessengerApp.getInstance().getSettings().getDefaultFileExplorerPath();
		// A saved path that no longer resolves falls back to the roots, as does having no path.
		FileNode dir = path == null ? null : FileNode.find(path);
		FileBrowser.getInstance().open(dir == null ? FileNode.getRoot() : dir);
	}
}
