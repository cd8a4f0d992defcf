package com.ralnerex.messenger;

/**
 * Logs the gateway account in once the server's network list has arrived.
 */
final class SignInTask implements Runnable {
	private final MessengerController controller;
	private final Account master;

	SignInTask(MessengerController controller, Account master) {
		this.controller = controller;
		this.master = master;
	}

	public final void run() {
		// Logs in the account given at construction through the messenger of the controller's
		// core.
		MessengerController.accessCore(this.controller).getMessenger().login(this.master);
	}
}
