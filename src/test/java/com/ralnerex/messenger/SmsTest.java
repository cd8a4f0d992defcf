/*
 * Each test step posts an event to the phone, then checks either the alert shown or the tail of
 * the log that the SMS connection appends to. An empty number is refused and nothing is written. A
 * padded number is sent trimmed, together with the invite text. The send-text path removes the
 * invite row and sends what the user typed.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

import unnamed.Event;
import unnamed.Form;
import unnamed.TextItem;

/** Text a friend, and an offline contact, by SMS; the phone's SMS stand-in logs what it sends. Empty fields are refused. */
public class SmsTest {

	@Test
	public void smsAFriendIsSentAndEmptyFieldsAreRefused() throws Exception {
		final File log = File.createTempFile("sms", ".log");
		// The temp file is deleted so the log starts absent, and the property points sends at it
		// before any SMS goes out.
		log.delete();
		System.setProperty("sms.log", log.getPath());
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		Phone.post(Event.SMS_A_FRIEND, null);
		Form form = Phone.screens().findContactsPanel("send_sms");
		assertEquals("invite_friend_instructions", Phone.screens().getFocusedPanel().getName());
		String invite = ((TextItem) form.findItem("textmessage")).getText();

		Phone.post(Event.SEND_SMS, null);
		assertEquals("smsfailed", Phone.screens().getAlertQueue().getCurrentId());
		// This also holds if the file was never created, since File.length gives 0 for a missing
		// file.
		assertEquals(0, log.length());
		Phone.screens().getAlertQueue().clear(true);

		((TextItem) form.findItem("phonenumber")).setText(" +4412345 ");
		Phone.post(Event.SEND_SMS, null);
		// The result alert comes from the send finishing, so it is polled for up to 5 s rather
		// than read at once.
		Phone.waitFor("the sent notice", 5000, new Phone.Check() {
			public boolean ok() {
				return "smsok".equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
		// Each log line is date, tab, number, tab, text. The number must arrive trimmed, and the
		// text must be the invite text, trimmed.
		assertTrue(read(log).endsWith("\t+4412345\t" + invite.trim() + "\n"));

		// Texting an offline contact (its Chat submenu): the invite row goes, the text is the user's own.
		Phone.screens().getAlertQueue().clear(true);
		Phone.post(Event.SEND_TEXT_MESSAGE, null);
		assertEquals(null, form.findItem("invite_friend_instructions"));
		((TextItem) form.findItem("phonenumber")).setText("555");
		((TextItem) form.findItem("textmessage")).setText("call me");
		Phone.post(Event.SEND_SMS, null);
		Phone.waitFor("the second SMS", 5000, new Phone.Check() {
			public boolean ok() throws Exception {
				return read(log).endsWith("\t555\tcall me\n");
			}
		});
	}

	static String read(File log) throws Exception {
		// The buffer is sized from the file's current length, so each call from the waitFor loops
		// sees whatever has been appended so far.
		byte[] b = new byte[(int) log.length()];
		FileInputStream in = new FileInputStream(log);
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}
}
