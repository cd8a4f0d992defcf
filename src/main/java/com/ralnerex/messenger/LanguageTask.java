package com.ralnerex.messenger;

import unnamed.Event;

/**
 * Downloads and installs a language file, then posts event 21 (done), 22 (failed) or 23 (no room).
 */
final class LanguageTask extends Thread {
	private final MessengerController controller;
	private final String url;

	LanguageTask(MessengerController controller, UserProfile profile, String url) {
		this.controller = controller;
		this.url = url;
	}

	public final void run() {
		int result;
		try {
			// A false install gives 23. Any exception, a failed download included, gives 22.
			result = Resources.getInstance().installLanguage(UserProfile.get(this.url, null)) ? 21 : 23;
		} catch (Exception e) {
			result = 22;
		}
		this.controller.handleEvent(new Event(null, result, null));
	}
}
