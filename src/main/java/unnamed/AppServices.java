package unnamed;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message (SMS) on a worker thread and reports the result as Event.SMS_SENT (sent) or
 * Event.SMS_FAILED (failed), carrying the caller's tag, to the display context.
 */
public final class AppServices implements Runnable {
	private final String to;
	private final String text;
	private final MainScreen screens;
	private final DisplayContext context;
	private final Integer tag;

	private AppServices(String to, String text, MainScreen screens, DisplayContext context, Integer tag) {
		this.to = to;
		this.text = text;
		this.screens = screens;
		this.context = context;
		this.tag = tag;
	}

	/**
	 * Returns at once; the caller learns the outcome only from the event later posted to context.
	 */
	public static void sendSms(String to, String text, MainScreen screens, DisplayContext context, Integer tag) {
		new Thread(new AppServices(to, text, screens, context, tag)).start();
	}

	public final void run() {
		boolean sent = false;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + to);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress("sms://" + to);
			message.setPayloadText(text);
			connection.send(message);
			// Reached only when send returned normally; any Throwable before it, including a
			// failed open or cast, leaves sent false.
			sent = true;
		} catch (Throwable t) {
		} finally {
			// Stays null when Connector.open threw. Close errors are swallowed so they cannot
			// change the result already decided.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		}
		// handleEvent runs on this worker thread, so it takes the same application lock that
		// ClickableItem.run holds for its UI updates.
		synchronized (MessengerApp.getInstance().getLock()) {
			context.handleEvent(new Event(screens, sent ? Event.SMS_SENT : Event.SMS_FAILED, tag));
		}
	}
}
