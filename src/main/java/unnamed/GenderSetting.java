/*
 * A gender field of the questionnaire: selected index -1 means none, 0 male and 1 female, drawn as
 * two tick boxes by buildStars and turned into "M", "F" or null by getGender. Level 1 highlights
 * the field; any other level clears its error hint.
 */
package unnamed;

import com.ralnerex.messenger.Resources;

/**
 * The gender choice of the questionnaire: none, male or female; getGender() gives "M", "F" or null.
 */
public class GenderSetting extends ValueSelector implements InputField {
	private ActionItem hintItem;

	public GenderSetting(String name, String title, DisplayContext context) {
		super(title, name, context);
		// Nothing is ticked at first, so getGender() gives null until the user picks a choice.
		setSelectedIndex(-1);
	}

	protected final int getMaxValue() {
		return 2;
	}

	protected final String buildStars() {
		Resources r = Resources.getInstance();
		return (0 == getSelectedIndex() ? "[x] " : "[ ] ") + r.translate("%TXT_MALE%") + "    " + (1 == getSelectedIndex() ? "[x] " : "[ ] ") + r.translate("%TXT_FEMALE%");
	}

	public final String getGender() {
		return 0 == getSelectedIndex() ? "M" : 1 == getSelectedIndex() ? "F" : null;
	}

	/**
	 * Select moves to the next choice, like right.
	 */
	public boolean handleKey(int keyCode, int action) {
		return super.handleKey(keyCode, 8 == action ? 5 : action);
	}

	public final int getLevel() {
		return state.getLevel();
	}

	public final void setLevel(int level) {
		state.setLevel(level);
		setHighlighted(1 == level);
		// Leaving level 1 drops the hint so an old error message does not stay under the field.
		if (1 != level) {
			setHint(null);
		}
	}

	public final void setHint(String hint) {
		// The row that showHint returns is kept for the next call, and the parent stacks its rows
		// again because a hint row changes this field's height.
		hintItem = TextItem.showHint(this, hintItem, "error", hint);
		if (null != getParent()) {
			getParent().updateLayout();
		}
	}
}
