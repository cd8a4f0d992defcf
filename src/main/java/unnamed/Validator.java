package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

/**
 * Checks form fields and sets their level: 2 valid, 1 invalid with a hint.
 */
public final class Validator {
	private Validator() {
	}

	/**
	 * A gender must be chosen.
	 */
	public static void validate(GenderSetting gender) {
		// A null gender counts as not chosen, so the field gets level 1 and the hint.
		check(gender, null != gender.getGender(), "%TXT_SELECT_GENDER%");
	}

	/**
	 * An age is a whole number from 1 to 99.
	 */
	public static void validate(TextItem age) {
		boolean ok;
		try {
			int a = Integer.parseInt(age.getText().trim());
			// Only 1 to 99 pass: "0", "100" and negatives fail. trim() lets surrounding spaces
			// through, and empty or non-numeric text lands in the catch.
			ok = a > 0 && a < 100;
		} catch (NumberFormatException e) {
			ok = false;
		}
		check(age, ok, "%TXT_INVALID_AGE%");
	}

	/**
	 * A rating needs at least one star.
	 */
	public static void validate(StarRatingItem rating) {
		check(rating, !rating.isUnrated() && rating.getRating() > 0, "%TXT_SELECT_RATING%");
	}

	private static void check(InputField field, boolean ok, String hintKey) {
		// The hint is set only on failure and is never cleared here.
		field.setLevel(ok ? 2 : 1);
		if (!ok) {
			field.setHint(Resources.getInstance().translate(hintKey));
		}
	}

	/**
	 * An e-mail address: one '@' with text before it, and a dot inside the domain after it.
	 */
	public static boolean isEmail(String s) {
		int at = s.indexOf('@');
		int dot = s.lastIndexOf('.');
		return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1 && s.indexOf(' ') < 0;
	}

	/**
	 * With no account to connect, the way on is the sign-in screen.
	 */
	public static void showSignIn() {
		MessengerApp.getInstance().getNavigator().showScreen(ScreenId.MENU, true);
	}
}
