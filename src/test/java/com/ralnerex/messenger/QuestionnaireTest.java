package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Event;
import unnamed.Form;
import unnamed.GenderSetting;
import unnamed.ScreenId;
import unnamed.StarRatingItem;
import unnamed.TextItem;

/** The age / gender / rating questionnaire, its reminder rule, its checks and the answer sent to the server. */
public class QuestionnaireTest {

	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 86400000L;

	/** Signs out, sets the reminder state, presses Sign in: true when the questionnaire comes up. */
	static boolean signInAsks(UserSettings s, long ago, int counter) throws Exception {
		Phone.post(Event.SIGN_OUT, null);
		Phone.waitForScreen(ScreenId.MENU);
		// Moves the last reminder time back by ago ms and sets the counter before signing in
		// again.
		s.setAgeGenderTime(System.currentTimeMillis() - ago);
		s.setAgeCounter((byte) counter);
		Phone.post(Event.SIGN_IN, null);
		Phone.waitFor("questionnaire or contacts", 15000, new Phone.Check() {
			public boolean ok() {
				ScreenId id = Phone.screens().getCurrentScreen();
				return id == ScreenId.CHANGE || id == ScreenId.CONTACTS;
			}
		});
		return Phone.screens().getCurrentScreen() == ScreenId.CHANGE;
	}

	static void cancel() throws Exception {
		Phone.key(-7);
		Phone.waitForScreen(ScreenId.CONTACTS);
	}

	@Test
	public void reminderRuleChecksAndAnswer() throws Exception {
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		final UserSettings s = Phone.app().getSettings();
		assertTrue(s.getAgeGenderTime() > 0);
		assertEquals(0, s.getAgeCounter());

		// First reminder two days after the first sign-in, then one a day, ten at most.
		assertFalse(signInAsks(s, DAY + DAY / 2, 0));
		// Counter 0: no reminder 1.5 days after the first sign-in, a reminder after 2 days and a
		// minute. Asking raises the counter to 1 and resets the time to now.
		assertTrue(signInAsks(s, 2 * DAY + 60000, 0));
		assertEquals(1, s.getAgeCounter());
		assertTrue(System.currentTimeMillis() - s.getAgeGenderTime() < 60000);
		cancel();
		// Counter 3: not asked a minute short of a day, asked a minute past it, and the counter
		// becomes 4.
		assertFalse(signInAsks(s, DAY - 60000, 3));
		assertTrue(signInAsks(s, DAY + 60000, 3));
		assertEquals(4, s.getAgeCounter());
		cancel();
		// At counter 10 the questionnaire still shows, but the counter stays at 10 and the time is
		// not reset.
		assertTrue(signInAsks(s, DAY + 60000, 10));
		Form form = (Form) Phone.screens().getScreenState(ScreenId.CHANGE).getContent();
		assertEquals(new Integer(2), form.getAttribute("age_gender"));
		assertEquals(10, s.getAgeCounter());
		assertTrue(System.currentTimeMillis() - s.getAgeGenderTime() > DAY);

		// Nothing chosen: all three marked invalid; an age of 100 is refused.
		GenderSetting gender = (GenderSetting) form.findItem("gender");
		TextItem age = (TextItem) form.findItem("age");
		StarRatingItem rating = (StarRatingItem) form.findItem("ratings");
		Phone.post(Event.OK_DIALOG, null);
		assertEquals(ScreenId.CHANGE, Phone.screens().getCurrentScreen());
		// Level 1 marks an item invalid. All three are marked when nothing is chosen.
		assertEquals(1, gender.getLevel());
		assertEquals(1, age.getLevel());
		assertEquals(1, rating.getLevel());
		gender.setSelectedIndex(1);
		rating.setSelectedIndex(3);
		age.setText("100");
		Phone.post(Event.OK_DIALOG, null);
		assertEquals(ScreenId.CHANGE, Phone.screens().getCurrentScreen());
		assertEquals(1, age.getLevel());
		// gender has a choice now and shows level 2, while the age of 100 stays at 1.
		assertEquals(2, gender.getLevel());

		// The answer is kept and sent at sign-in; the server's command 25 ends the reminders.
		age.setText("30");
		Phone.post(Event.OK_DIALOG, null);
		Phone.waitForScreen(ScreenId.CONTACTS);
		Phone.waitFor("command 25", 5000, new Phone.Check() {
			public boolean ok() {
				// A counter of -1 is what command 25 leaves; from then on no reminder is asked,
				// even after three days.
				return s.getAgeCounter() == -1;
			}
		});
		assertEquals(30, s.getAge());
		// Gender index 1 is stored as "F", and rating index 3 as 4.
		assertEquals("F", s.getGender());
		assertEquals(4, s.getRating());
		assertFalse(signInAsks(s, 3 * DAY, -1));
	}
}
