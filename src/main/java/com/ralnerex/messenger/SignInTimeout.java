package com.ralnerex.messenger;

import java.util.TimerTask;

/**
 * Ends a sign-in that got no answer in time (scheduled for 90 s).
 */
final class SignInTimeout extends TimerTask {
	private final MessengerController controller;

	SignInTimeout(MessengerController controller) {
		this.controller = controller;
	}

	public final void run() {
		// Reports the sign-in as failed; cancelling the task before it fires prevents this.
		MessengerController.accessSignInFailed(this.controller);
	}
}
