package unnamed;

/**
 * Fixed soft keys of a screen: three slots (left, middle, right), each null or
 * {String label, Integer eventId or null, Event[] submenu or null, Object payload or null}.
 */
public final class SoftKeys {
	private final Object[][] slots;

	public SoftKeys(Object[] left, Object[] middle, Object[] right) {
		this.slots = new Object[][] { left, middle, right };
	}

	/**
	 * Puts every non-null slot into the bar.
	 */
	public final void apply(CommandBar bar) {
		// The slot index is the bar position: 0 left, 1 middle, 2 right.
		for (int i = 0; i < 3; i++) {
			Object[] slot = this.slots[i];
			if (slot != null) {
				// A null event id is passed on as -1. Each slot needs all four entries of the
				// listed types, or the casts fail.
				int id = slot[1] == null ? -1 : ((Integer) slot[1]).intValue();
				bar.setCommand(i, (String) slot[0], id, (Event[]) slot[2], slot[3]);
			}
		}
	}
}
