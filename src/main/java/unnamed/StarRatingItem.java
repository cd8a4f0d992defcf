/*
 * A value selector shows a rating as a row of gold and silver star tags, with an optional red
 * error hint below it. The rating is stored as a zero-based selected index, so rating n is index
 * n-1 and an unrated item has no selection. Key and pointer input go to the superclass and then,
 * when interactive and rated, report a change through ChangeNotifier. setLevel and setHint keep
 * the hint and highlight in step.
 */
package unnamed;

import com.ralnerex.messenger.Resources;

public final class StarRatingItem extends ValueSelector implements InputField {

	private final String upIconTag = "`istar_icon_gold`";
	private final String downIconTag = "`istar_silver_icon`";

	/**
	 * Set only in the constructor for ratings below 1 and cleared by buildStars once a star is
	 * selected; nothing sets it again.
	 */
	private boolean unrated = false;
	
	private boolean interactive;
	
	private ActionItem hintItem;
	
	private final int maxStars;
	/**
	 * any negative number go to zero
	 * any larger number gets capped at maxStars
	 * 
	 * @param title
	 * @param name
	 * @param maxStars
	 * @param root
	 * @param stars
	 */
	public StarRatingItem(String title, String name, int maxStars, DisplayContext root, int stars) {
		super(title, name, root);
		this.maxStars = maxStars;
		this.setFocusable(true);
		this.paddingLeft = 4;
		// Clamped first, e.g. -2 becomes 0 and 7 with maxStars 5 becomes 5; rating 0 maps to index
		// -1, which is then cleared as no selection.
		if (stars < 0)
			stars = 0;
		if (stars > maxStars)
			stars = maxStars;
		setSelectedIndex(stars - 1); // have to decrement
		
		if (getSelectedIndex() == -1)
			clearSelection();
		
		if (stars < 1) {
			unrated = true;
		}
	}
	
	protected final int getMaxValue() {
		return maxStars;
	}

	/** Use this public method for querying the rating value
	 *  
	 */
	public final int getRating() {
		// An index of -1 gives rating 0.
		return getSelectedIndex() + 1;
	}
	
	protected final String buildStars() {
		StarRatingItem that = this;
		
		int val = getSelectedIndex() + 1; 
		
		if (val > 0 && unrated) {
			unrated = false;
		}
		
		StringBuffer buf = new StringBuffer();
	
		// For rating 3 of 5: three gold tags then two silver, each followed by a space.
		for (int i = 1; i <= val; i++) {
			buf.append(upIconTag).append(" ");
		}
		for (int i = val + 1; i <= maxStars; i++) {
			buf.append(downIconTag).append(" ");
		}
		
		return buf.toString();
	}
	
	public final int getLevel() {
		return state.getLevel();
	}
	
	public final void setLevel(int level) {
		state.setLevel(level);
		if (hintItem != null) {
			// Only with a hint shown: level 1 highlights, any other level removes the hint and the
			// highlight.
			if (level == 1) {
				setHighlighted(true);
			} else {
				setHint((String) null);
				setHighlighted(false);
			}
		}
	}
	
	public final boolean isInteractive() {
		return interactive;
	}
	
	public final void setInteractive(boolean b) {
		interactive = b;
	}
	
	public final void updateLayout() {
		super.updateLayout();

		if (hintItem != null) {
			// The hint height joins the layout height, and content height adds half a hint more,
			// e.g. layout 20 and hint 14 give 34 and 41.
			layoutHeight += hintItem.getHeight();
			contentHeight = layoutHeight + (hintItem.getHeight() / 2);
			height = contentHeight;
			hintItem.paddingLeft = 2;
		}
	}

	public final void setHint(String hint) {
		if (hint != null && hint.length() > 0) {
			// The hint item is made once and then retitled; getParent() is dereferenced, so a
			// parent must be set.
			if (hintItem == null) {
				hintItem = new ActionItem("error", hint, displayContext);
				hintItem.setFocusable(false);
				hintItem.setForeground(0x9E0B0F);
				hintItem.setFontIndex(Resources.BOLD_FONT);
				add(hintItem);
			} else {
				hintItem.setText(hint);
			}
			getParent().updateLayout();
		} else {
			if (hintItem != null) {
				remove(hintItem);
				hintItem = null;
				getParent().updateLayout();
			}
		}
	}
	
	public final boolean isUnrated() {
		return unrated;
	}
	
	public final boolean handleKey(int key, int keyCode) {
		boolean consume = super.handleKey(key, keyCode);
		
		// When the superclass consumes a call whose second argument is 8, the same key is handled
		// again with 5.
		if (consume && keyCode == 8) {
			consume = super.handleKey(key, 5);
		}
		StarRatingItem that = this;
		// Changes are reported after any key once interactive and rated, even if the key was not
		// consumed.
		if (interactive && !unrated)
			ChangeNotifier.notifyChanged(this);
		return consume;
	}
	
	public final void handleAction(int key, int keyCode, int action) {
		super.handleAction(key, keyCode, action);
		StarRatingItem that = this;
		if (interactive && !unrated)
			ChangeNotifier.notifyChanged(this);
	}
}
