package unnamed;

/**
 * The sound volume, 0 to 10, shown as a row of ticks; select, left and right change it. A press
 * on it while unfocused posts Event(this, 1) to ask for focus.
 */
public class VolumeSetting extends ValueSelector {
	public VolumeSetting(String name, String title, DisplayContext context) {
		this(name, title, 0, context);
	}

	public VolumeSetting(String name, String title, int value, DisplayContext context) {
		super(title, name, context);
		setValue(value);
	}

	protected final int getMaxValue() {
		// There are 11 values, and the index is the volume itself, 0 to 10.
		return 11;
	}

	protected final String buildStars() {
		StringBuffer b = new StringBuffer("`c2AAD27`");
		for (int i = 1; i <= 10; i++) {
			// The grey colour starts before tick volume + 1. Volume 3 gives 3 coloured ticks and 7
			// grey, volume 0 all grey, and volume 10 all coloured.
			if (i == getSelectedIndex() + 1) {
				b.append("`cBBBBBB`");
			}
			b.append('|');
		}
		return b.append("`c000000`  ").append(getSelectedIndex()).toString();
	}

	/**
	 * The level as an Integer; getSelectedIndex() gives it as an int.
	 */
	public Object getValue() {
		return new Integer(getSelectedIndex());
	}

	public final void setValue(int value) {
		// A negative volume becomes 0, not -1 (none). Values above 10 are clamped by
		// setSelectedIndex.
		setSelectedIndex(value < 0 ? 0 : value);
	}

	public boolean handleKey(int keyCode, int action) {
		// Action 8 is treated as 5, so select steps the volume forward like right.
		return super.handleKey(keyCode, 8 == action ? 5 : action);
	}

	public void handleAction(int px, int py, int type) {
		if (1 == type && !isFocused() && isEnabled()) {
			if (null != context) {
				// The row does not take focus itself here; the context decides.
				context.handleEvent(new Event(this, 1, null));
			}
		} else {
			super.handleAction(px, py, type);
		}
	}
}
