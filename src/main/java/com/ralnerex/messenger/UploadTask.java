package com.ralnerex.messenger;

import unnamed.ConnectionManager;
import unnamed.ImageData;

/**
 * Uploads the user's own display picture, picked from a file, off the UI thread.
 */
public final class UploadTask extends Thread {
	private final ImageData data;

	public UploadTask(MessengerController controller, ImageData data) {
		// Only the picture data is kept; the controller is not.
		this.data = data;
	}

	public final void run() {
		ConnectionManager connection = MessengerApp.getInstance().getMessenger();
		// With no connection the picture is not sent and nothing is reported.
		if (connection != null) {
			connection.setDisplayPicture(data);
		}
	}
}
