/*
 * A text box for composing a reply, quote or SMS text turns its commands into numbered events for
 * a display context and then shows the saved displayable again. The set...Mode methods choose the
 * mode, store or clear the pending reply data and set the length limit. commandAction reads the
 * text, maps command and mode to an event code and switches screens. The send command's type is
 * fixed once in a static initializer from the device property and pointer support.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Wrapper handling textbox actions
 * 
 *
 */
public final class ComposeBox  extends TextBox implements CommandListener {
	// Commands 
	private final Command sendCommand;
	private final Command backCommand;
	private Command emoticonCommand;
	private Command quickTextCommand;
	
	private Ticker ticker;
	
	/**
	 * Our displayContext to deliver callback
	 * actions to.
	 */
	private DisplayContext listener;
	
	/**
	 * Shown again after each handled command.
	 */
	private Displayable returnTo;
	
	/**
	 * Reply data stored by setReplyMode for the handler to read back; setQuoteMode clears it.
	 */
	private String pendingText;
	private Buddy pendingListener;
	private Account pendingTarget;
	private LifestreamEntry pendingQuote;
	
	// Modes
	private int mode = 0;
	/**
	 * The mode picks the event codes sent on send and back.
	 */
	private static final int REPLY_MODE = 0;
	private static final int QUOTE_MODE = 1;
	private static final int SMS_MODE = 2;

	public ComposeBox(DisplayContext listener, Displayable returnTo) {
		// Starts with the reply mode limit of 1024 characters and no input constraint.
		super("Compose", null, 1024, TextField.ANY);

		this.listener = listener;
		this.returnTo = returnTo;
		this.mode = REPLY_MODE;
		this.setCommandListener(this);
				
		// sendPriority is passed as the command type, BACK or OK, with 1 as the priority.
		sendCommand = new Command(Resources.getInstance().translate("%TXT_SEND%"), sendPriority, 1);
		backCommand = new Command(Resources.getInstance().translate("%TXT_BACK%"), Command.BACK, 2);
		
		emoticonCommand = new Command(Resources.getInstance().translate("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 3);
		quickTextCommand = new Command(Resources.getInstance().translate("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 4);
		
		addCommand(sendCommand);	
		addCommand(backCommand);
		addCommand(emoticonCommand);
		addCommand(quickTextCommand);
		
		ticker = new Ticker("");
		
		setTicker(ticker);
	}
	

	public final void commandAction(Command c, Displayable src) {
		
		// Emoticon and quick text raise events 2 and 3 and return to the previous screen before
		// the mode handling below.
		if (c == emoticonCommand) {
			listener.handleEvent(new Event(null, 2, null));
			
			// Display the previous display again
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
		} else if (c == quickTextCommand) {
			listener.handleEvent(new Event(null, 3, null));
				
			// Display the previous display again
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
		}		
		
		// The text is read for every command; null becomes empty and backticks become apostrophes,
		// e.g. it`s becomes it's.
		String value = getString();
		// backticks are replaced by apostrophes
		if (value == null)
			value = "";
		else
			value = value.replace('`', '\'');
		
		
		// Send passes the text with code 4, 6 or 8 by mode; back sends 5, 7 or 9 without text.
		if (mode == REPLY_MODE) {
			if (c == sendCommand) {
				listener.handleEvent(new Event(null, 4, value));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			} else if (c == backCommand) {
				listener.handleEvent(new Event(null, 5, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			}
		} else if (mode == QUOTE_MODE) {
			if (c == sendCommand) {
				listener.handleEvent(new Event(null, 6, value));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			} else if (c == backCommand) {
				listener.handleEvent(new Event(null, 7, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			}
		} else if (mode == SMS_MODE) {
			if (c == sendCommand) {
				listener.handleEvent(new Event(null, 8, value));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			} else if (c == backCommand) {
				listener.handleEvent(new Event(null, 9, null));
				Display.getDisplay(AppMIDlet.getInstance()).setCurrent(returnTo);
			}
		}
		
		// Full-screen mode is turned back on after every command, whichever branch ran.
		MessengerApp.getInstance().getDisplay().setFullScreenMode(true);
	}
	
	/** Appends text to the current contents */
	public final void appendText(String text) {
		setString(getString() + text);
	}
	
	public final void setTickerText(String text) {
		ticker.setString(text);
	}
	
	public final void setQuoteMode(LifestreamEntry quote) {
		this.pendingQuote = quote;
		this.pendingTarget = null;
		this.pendingListener = null;
		this.pendingText = null;
		this.mode = QUOTE_MODE;
		// Quotes allow up to 8000 characters; setMaxSize truncates any longer text already
		// present.
		this.setMaxSize(8000);
	}
	
	/** Returns the quote set by setQuoteMode */
	public final LifestreamEntry getQuote() {
		return this.pendingQuote;
	}
	
	public final void setReplyMode(Account target, Buddy listener, String possibleReply) {
		this.pendingTarget = target;
		this.pendingListener = listener;
		this.pendingText = possibleReply;
		this.pendingQuote = null;
		this.mode = REPLY_MODE;
		this.setMaxSize(1024);
	}
	
	public final String getPendingText() {
		return pendingText;
	}
	
	public final Buddy getPendingListener() {
		return pendingListener;
	}
	
	public final Account getPendingTarget() {
		return pendingTarget;
	}
	
	public final void setSmsMode(int maxsize) {
		this.mode = SMS_MODE;
		// SMS text is limited to 420 characters.
		this.setMaxSize(420);
	}

	private static final int sendPriority;
	
	static {
		// A BACK-type send command is used when pointer input is supported and the device property
		// starts with the tested prefix, OK otherwise.
		String series = Resources.getInstance().getProperty("device");
		int priority = (MainCanvas.supportsPointer() && series.startsWith("nokia")) ? 
				Command.BACK : Command.OK;
		sendPriority = priority;
	}
}
