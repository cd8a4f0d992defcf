package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.MessengerApp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The bar at the top of the screen: the screen title or the signed-in user, a status text and a
 * progress spinner. On the contact list it can take the focus (expanded) to edit the own status.
 */
public final class StatusBar {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private final MainScreen screen;
	private Account user;
	private String accountsName;
	private String title;
	private String text;
	private int textColor;
	private boolean expanded;
	private boolean progress;
	private int frame;
	private int height;

	public StatusBar(MainScreen screen) {
		this.screen = screen;
		this.update();
	}

	public final void update() {
		// Two rows of the small bold font plus 6 px. With a 14 px font the bar is 34 px.
		this.height = FONT.getHeight() * 2 + 6;
	}

	public final void reset() {
		this.title = null;
		// Also resets the text colour to white.
		this.setText(null);
		this.expanded = false;
		this.progress = false;
		this.update();
	}

	public final int getHeight() {
		return this.height;
	}

	public final boolean isActive() {
		// Active as soon as anything is set that the bar can show.
		return this.user != null || this.title != null || this.text != null;
	}

	/**
	 * Expanded means the bar holds the focus instead of the contact list.
	 */
	public final boolean isVisible() {
		return this.expanded;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A leading "`cRRGGBB`" sets the colour of the text.
	 */
	public final void setText(String text) {
		// Reset on every call, so a text without the prefix goes back to white.
		this.textColor = 0xFFFFFF;
		if (text != null && text.startsWith("`c")) {
			// Example: "`cFF0000`Busy" gives colour 0xFF0000 and text "Busy". The digits must be
			// hex, or parseInt throws. "`c`" (end == 2) is kept whole, prefix included.
			int end = text.indexOf('`', 2);
			if (end > 2) {
				this.textColor = Integer.parseInt(text.substring(2, end), 16);
				text = text.substring(end + 1);
			}
		}
		// An empty text counts as none, so isActive() ignores it.
		this.text = text == null || text.length() == 0 ? null : text;
	}

	public final void setUser(Account user) {
		this.user = user;
		// Without a nickname the name is built from the accounts, as on the sign-in screen.
		Vector accounts = MainScreen.getAppOf(this.screen).getSessions();
		// The accounts name is built only when a user is set, has no nickname, and there is at
		// least one session.
		this.accountsName = user == null || user.getDisplayName() != null || accounts.isEmpty() ? null : MessengerApp.getDisplayName(accounts, false);
	}

	public final void startProgress() {
		this.progress = true;
	}

	public final void stopProgress() {
		this.progress = false;
	}

	/**
	 * Select on the expanded bar opens the own status settings. True = not consumed.
	 */
	public final boolean handleKey(int action) {
		if (action == 8 && this.expanded && this.user != null) {
			// Collapses first, so the focus has left the bar before the settings open.
			this.expanded = false;
			this.screen.loadSettings();
			this.screen.openSettingsPanel("settings_ea", "settings_ea_main");
			return false;
		}
		return true;
	}

	/**
	 * Draws the bar; true asks the caller to clip later drawing below it.
	 */
	public final boolean paint(Graphics g) {
		int w = MainCanvas.getScreenWidth();
		g.setColor(this.expanded ? 0x3060A0 : 0x203040);
		g.fillRect(0, 0, w, this.height);
		g.setFont(FONT);
		String first = this.title;
		String second = this.text;
		if (first == null && this.user != null) {
			// Name order: nickname, then the name built from the accounts, then the username. An
			// explicit title wins over all of them.
			first = this.user.getDisplayName() != null ? this.user.getDisplayName() : this.accountsName != null ? this.accountsName : this.user.getUsername();
			if (second == null) {
				// The user's status message shows only when no text is set.
				second = this.user.getPmText(false);
			}
		}
		int right = w - 3;
		if (this.progress) {
			// Advances one step per paint: 8 steps of 45°, so a full turn takes 8 paints, drawn as
			// a 90° arc.
			this.frame = (this.frame + 1) % 8;
			int size = FONT.getHeight() - 2;
			int cx = w - 3 - size / 2;
			int cy = this.height / 2;
			g.setColor(0xFFFFFF);
			g.fillArc(cx - size / 2, cy - size / 2, size, size, this.frame * 45, 90);
			// The text area loses the spinner width plus a 3 px gap, so the text is clipped before
			// the spinner.
			right -= size + 3;
		}
		g.setClip(0, 0, right, this.height);
		if (first != null) {
			g.setColor(0xFFFFFF);
			g.drawString(first, 3, 2, Graphics.TOP | Graphics.LEFT);
		}
		if (second != null) {
			g.setColor(this.textColor);
			g.drawString(second, 3, 4 + FONT.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		// The clip is restored to the whole screen before returning.
		g.setClip(0, 0, w, MainCanvas.getScreenHeight());
		return true;
	}
}
