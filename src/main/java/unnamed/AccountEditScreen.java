/*
 * Shows a list row that opens a full-screen text box, prefilled with the row's current text, and
 * writes the edited text back when the user saves. show must run before commandAction. show
 * remembers the screen on display and builds the box and both commands, and commandAction restores
 * that screen and drops them. On save the row text is replaced and listener gets an event of type
 * 41 with this item as source; cancel only returns.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AccountEditScreen extends ActionItem implements CommandListener {
	private TextBox editor;
	private String initialText;
	private Command saveCommand;
	private Command cancelCommand;
	private int kind;
	private Displayable previousScreen;
	/**
	 * Kept in a field so that hiding and showing the icon through setIconVisible reuses one
	 * reference.
	 */
	private final IconRef accountIcon = new IconRef("edit_acc", 1);
	public AccountEditScreen(String id, int kind, String value, String hint, DisplayContext context, Network listener) {
		super(id, hint, context, listener);
		initialText = value;
		this.kind = kind;
		setFocusable(true);
		setIconVisible(true);
	}
	public final void show() {
		Display display = Display.getDisplay(AppMIDlet.getInstance());
		// Saved so that commandAction can return to whatever screen was showing before the editor
		// opened.
		previousScreen = display.getCurrent();
		Resources strings = Resources.getInstance();
		saveCommand = new Command(strings.getString("%TXT_SAVE%"), Command.OK, 1);
		cancelCommand = new Command(strings.getString("%TXT_CANCEL%"), Command.CANCEL, 2);
		// initialText is the box title and the row text is the editable content, limited to 100
		// characters of any kind.
		editor = new TextBox(initialText, getText(), 100, TextField.ANY);
		editor.addCommand(saveCommand);
		editor.addCommand(cancelCommand);
		editor.setCommandListener(this);
		display.setCurrent(editor);
	}
	public final void commandAction(Command command, Displayable source) {
		if (command == saveCommand) {
			String value = editor.getString();
			// backticks mark inline icons in item texts
			setText(value.replace('`', '\''));
			listener.handleEvent(new Event(this, 41, null));
		}
		// Runs for save and cancel alike, and the fields are cleared afterwards, so show must be
		// called again before the next edit.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
		previousScreen = null;
		editor = null;
		saveCommand = null;
		cancelCommand = null;
	}
	public final int getKind() {
		return kind;
	}
	public final void setIconVisible(boolean flag) {
		if (flag) {
			setIcon(accountIcon);
		} else {
			setIcon((Paintable)null);
		}
	}
}
