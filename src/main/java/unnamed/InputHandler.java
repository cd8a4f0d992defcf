package unnamed;

/**
 * Checks a questionnaire field (gender, age, rating) as soon as the user leaves it after editing,
 * so its mark (valid or invalid with a hint) shows at once.
 */
public final class InputHandler {
	public static void submit(InputField field) {
		if (field instanceof GenderSetting) {
			Validator.validate((GenderSetting) field);
		} else if (field instanceof StarRatingItem) {
			Validator.validate((StarRatingItem) field);
		} else if (field instanceof TextItem && "age".equals(((TextItem) field).getName())) {
			Validator.validate((TextItem) field);
		}
	}
}
