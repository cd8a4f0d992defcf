package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An editable text field: a label over a framed value; select opens a TextBox and puts the result
 * back. It posts Event(this, 2) to ask for focus and Event(this, 1, text) when the text changed.
 */
public class TextItem extends Form implements InputField, CommandListener {
	protected final ActionItem labelItem;
	protected final ActionItem valueItem;
	private ActionItem hintItem;
	private String text;
	private final int maxSize;
	private final int constraints;
	private boolean edited;
	private boolean pending;
	private int level;
	private TextBox editor;
	private Command okCommand;
	private Command cancelCommand;
	private Displayable previous;

	public TextItem(String name, String label, String text, DisplayContext context) {
		this(name, label, text, 256, TextField.ANY, context);
	}

	public TextItem(String name, String label, int constraints, DisplayContext context) {
		this(name, label, "", 256, constraints, context);
	}

	/**
	 * constraints are TextField constraints; with TextField.PASSWORD the value is shown as stars.
	 */
	public TextItem(String name, String label, String text, int maxSize, int constraints, DisplayContext context) {
		super(name, context);
		this.maxSize = maxSize;
		this.constraints = constraints;
		// A null text is kept as "", so later code can call length() on it without a check.
		this.text = null == text ? "" : text;
		paddingTop = 2;
		setFocusable(true);
		labelItem = new ActionItem("", null == label ? "" : label, context);
		labelItem.setFocusable(false);
		labelItem.setFontIndex(Resources.SMALL_FONT);
		labelItem.setForeground(0x666666);
		add(labelItem);
		// The initial text goes through display(), so a password shows as stars from the start.
		valueItem = new ActionItem("", display(this.text), context);
		valueItem.setFocusable(false);
		valueItem.setLeftMargin(3);
		add(valueItem);
	}

	/**
	 * The text as the box shows it: typed backticks are not markup, a password shows as stars,
	 * and an empty text still keeps a line.
	 */
	protected String display(String text) {
		if (0 == text.length()) {
			// A single space keeps the value row at one line's height.
			return " ";
		}
		if ((constraints & TextField.PASSWORD) == 0) {
			// For example, "it`s" shows as "it's"; the stored text keeps the backtick.
			return text.replace('`', '\'');
		}
		// One star per character: "abc" shows as "***".
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			b.append('*');
		}
		return b.toString();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		showText(text);
		if (null != editor) {
			// Cut to the box's size, because TextBox.setString throws IllegalArgumentException
			// when the text is too long.
			editor.setString(this.text.length() > editor.getMaxSize() ? this.text.substring(0, editor.getMaxSize()) : this.text);
		}
		relayoutParent();
	}

	/**
	 * Sets the text shown without a relayout of the parent.
	 */
	protected final void showText(String text) {
		this.text = null == text ? "" : text;
		valueItem.setText(display(this.text));
	}

	public void setLabel(String label) {
		labelItem.setText(label);
		relayoutParent();
	}

	/**
	 * Marks whether the text counts as the user's own edit; a save in the editor sets it.
	 */
	public void setEditable(boolean edited) {
		this.edited = edited;
	}

	public boolean isEditing() {
		return edited;
	}

	/**
	 * The TextBox that edits this field, holding the current text.
	 */
	public TextBox getEditor() {
		if (null == editor) {
			// Built once. A later setLabel does not reach the box title, and the initial text is
			// cut so the constructor does not reject it.
			editor = new TextBox(labelItem.getText(), text.length() > maxSize ? text.substring(0, maxSize) : text, maxSize, constraints);
		}
		return editor;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * 1 paints the field red (the hint, if any, stays), 2 green; 0 and 2 drop the hint.
	 */
	public void setLevel(int level) {
		this.level = level;
		// Any level change clears the pending input flag.
		pending = false;
		if (1 != level) {
			setHint(null);
		}
		// Only level 1 turns the label red; every other level uses the default grey.
		labelItem.setForeground(1 == level ? 0x9E0B0F : 0x666666);
		repaint();
	}

	public void setHint(String hint) {
		hintItem = showHint(this, hintItem, "", hint);
		relayoutParent();
	}

	/** Shows a non-empty hint under the field or removes it; returns the hint item now in place. */
	static ActionItem showHint(Form field, ActionItem hintItem, String kind, String hint) {
		// An empty or null hint removes the hint row. A second hint reuses the row that is already
		// in place.
		if (null != hint && hint.length() > 0) {
			if (null == hintItem) {
				// kind becomes the hint item's name.
				hintItem = new ActionItem(kind, hint, field.context);
				hintItem.setFocusable(false);
				hintItem.setFontIndex(Resources.SMALL_FONT);
				hintItem.setForeground(0x9E0B0F);
				field.add(hintItem);
			} else {
				hintItem.setText(hint);
			}
		} else if (null != hintItem) {
			field.remove(hintItem);
			hintItem = null;
		}
		return hintItem;
	}

	public boolean hasPendingInput() {
		return pending;
	}

	protected final void relayoutParent() {
		if (null != getParent()) {
			getParent().updateLayout();
		} else {
			// Without a parent, the field lays out itself.
			updateLayout();
		}
		repaint();
	}

	/**
	 * Opens the TextBox over the current screen; OK puts its text back.
	 */
	public void edit() {
		Display display = Display.getDisplay(AppMIDlet.getInstance());
		// Remembers the current screen, so OK or Cancel can return to it.
		previous = display.getCurrent();
		Resources strings = Resources.getInstance();
		TextBox box = getEditor();
		// The box always starts from the current text, cut to maxSize.
		box.setString(text.length() > maxSize ? text.substring(0, maxSize) : text);
		// The commands and the listener are added only once, on the first edit.
		if (null == okCommand) {
			okCommand = new Command(strings.translate("%TXT_OK%"), Command.OK, 1);
			cancelCommand = new Command(strings.translate("%TXT_CANCEL%"), Command.CANCEL, 2);
			box.addCommand(okCommand);
			box.addCommand(cancelCommand);
			box.setCommandListener(this);
		}
		display.setCurrent(box);
	}

	public void commandAction(Command command, Displayable source) {
		// OK and Cancel both return first. Cancel leaves the text as it was.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
		previous = null;
		if (command == okCommand) {
			String value = editor.getString();
			edited = true;
			// Set before setText and before the event, so listeners already see the text as edited
			// and pending.
			pending = true;
			setText(value);
			if (null != context) {
				context.handleEvent(new Event(this, 1, value));
			}
		}
	}

	public boolean handleKey(int keyCode, int action) {
		// A disabled field lets select pass on unconsumed.
		if (8 == action && isEnabled()) {
			edit();
			return false;
		}
		return true;
	}

	public void handlePointer(int px, int py, int type) {
		// The first press on an unfocused field only asks the context for focus. A pointer event
		// of type 3 on the focused field acts as select.
		if (1 == type && !isFocused() && isEnabled()) {
			if (null != context) {
				context.handleEvent(new Event(this, 2, null));
			}
		} else if (3 == type && isFocused()) {
			handleKey(-1, 8);
		}
	}

	/**
	 * The label goes white on the focus highlight; the value sits in a white box framed in the
	 * colour of its level.
	 */
	public void paint(Graphics g) {
		labelItem.setPlain(isFocused());
		super.paint(g);
		// Example: x=10, valueItem.x=0, paddingLeft=3 gives fx=10 and fw = valueItem.width - 1.
		int fx = x + valueItem.x + valueItem.paddingLeft - 3;
		int fy = y + valueItem.y;
		int fw = valueItem.width - 2 * valueItem.paddingLeft + 5;
		int fh = valueItem.height - 1;
		g.setColor(isEnabled() ? 0xFFFFFF : 0xEEEEEE);
		g.fillRect(fx, fy, fw, fh);
		// The value is painted again on top of the white fill, which covered what super.paint
		// drew.
		g.translate(x, y);
		valueItem.paint(g);
		g.translate(-x, -y);
		// Frame colour by priority: disabled grey, then red or green by level, then blue when
		// focused, else grey.
		g.setColor(!isEnabled() ? 0xCCCCCC : 1 == level ? 0x9E0B0F : 2 == level ? 0x2AAD27 : isFocused() ? 0x2AA8E7 : 0x999999);
		g.drawRect(fx, fy, fw, fh);
	}
}
