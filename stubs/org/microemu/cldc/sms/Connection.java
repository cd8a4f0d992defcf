package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Device stand-in for SMS: MicroEmulator has no WMA, so Connector.open("sms://number") lands here
 * (it looks up org.microemu.cldc.&lt;scheme&gt;.Connection) and every message "sent" is appended to
 * a log file (system property sms.log, default sms.log in the working directory).
 */
public class Connection implements ClosedConnection, MessageConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		Text m = new Text();
		m.address = address;
		return m;
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress() != null ? message.getAddress() : address;
		if (to == null || !to.startsWith("sms://") || to.length() <= 6) {
			throw new IllegalArgumentException("no address");
		}
		String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
		Writer w = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log", "sms.log"), true), "UTF-8");
		try {
			w.write(new Date() + "\t" + to.substring(6) + "\t" + (text == null ? "" : text.replace('\n', ' ')) + "\n");
		} finally {
			w.close();
		}
	}

	/**
	 * Here close does nothing, so send still works afterwards. A closed GCF connection instead
	 * throws IOException from its I/O methods.
	 */
	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
