package com.ralnerex.messenger;

import unnamed.Buddy;
import unnamed.ConnectionManager;
import unnamed.ImageData;
import unnamed.ProgressItem;

/**
 * Sends a picture to a buddy and moves the upload progress bar until the server answers; the bar
 * then reports success (the thumbnail goes into the chat) or failure (the alert closes).
 */
public final class FileUploadTask extends Thread {
	private final Buddy buddy;
	private final ImageData data;
	private final ProgressItem progress;

	public FileUploadTask(MessengerController controller, Buddy buddy, ImageData data, ProgressItem progress) {
		this.buddy = buddy;
		this.data = data;
		this.progress = progress;
	}

	public final void run() {
		MessengerApp app = MessengerApp.getInstance();
		ConnectionManager connection = app.getMessenger();
		// Without a connection nothing is sent, and the bar fails at once.
		int result = ImageData.FAILED;
		if (connection != null) {
			setProgress(app, 10);
			// The server's answer (sent, failed, cancelled) is told to this buddy.
			app.setPreviousScreen(buddy);
			connection.sendFile(buddy, data);
			// The bar creeps towards 90 % while the server stores the file, one step a second.
			for (int value = 20; (result = data.waitResult(1000)) == ImageData.PENDING; value += value < 90 ? 5 : 0) {
				// Values run 20, 25, ... and hold at 90 from the fifteenth pending answer on; the
				// bar shows no 100 here.
				setProgress(app, value);
			}
		}
		synchronized (app.getLock()) {
			// Any result other than DONE, a cancel included, ends as a failure.
			if (result == ImageData.DONE) {
				progress.finish();
			} else {
				progress.fail();
			}
		}
	}

	private void setProgress(MessengerApp app, int value) {
		// Progress changes are made under the application lock, like the final finish or fail.
		synchronized (app.getLock()) {
			progress.setValue(value);
		}
	}
}
