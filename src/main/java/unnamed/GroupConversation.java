package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerApp;

/**
 * The tab of one chat: its session's messages and, with direct text input, an input line at the bottom.
 */
public final class GroupConversation extends Conversation {
	private final ConfigSource input;
	private int fullHeight;
	/** True while a typing notice went out for text not yet sent. */
	private boolean pending;

	public GroupConversation(ChatSession session) {
		super(session.getName(), MessengerApp.getInstance().getDisplayManager());
		input = new ConfigSource("input", context);
		// The input is not one of the items, so it is laid out, painted and given taps by hand.
		input.setParent(this);
		setData(session);
		setTitle(session.getTitle());
		setItems(session.getMessages());
		setFocusable(true);
	}

	public final ChatSession getSession() {
		return (ChatSession) getData();
	}

	public final ConfigSource getInput() {
		return input;
	}

	public final boolean isPending() {
		return pending;
	}

	public final void setPending(boolean pending) {
		this.pending = pending;
	}

	/** True once the chat has messages, so closing it adds the partner to the recent chats. */
	public final boolean isActive() {
		return !getSession().getMessages().isEmpty();
	}

	private boolean showsInput() {
		return MessengerApp.getInstance().getSettings().isDirectTextInput() && input.isShown();
	}

	public final void setHeight(int h) {
		// The full page height is kept because layout shrinks height by the input line.
		fullHeight = h;
		super.setHeight(h);
	}

	/** The messages take the page less the input line. */
	protected final void layout() {
		// Restored each time so the page regains its full height once the input is hidden.
		height = fullHeight;
		if (showsInput()) {
			input.layout(width);
			height = fullHeight - input.getHeight();
			input.setX(0);
			input.setY(height);
		}
		super.layout();
	}

	public final void relayout() {
		layout();
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (showsInput()) {
			// The input's position is relative to this page.
			g.translate(x, y);
			input.paint(g);
			g.translate(-x, -y);
		}
	}

	/** With direct input, fire sends the input's text and other keys type into it. */
	public final boolean handleKey(int keyCode, int action) {
		if (!showsInput()) {
			// True passes the key on.
			return true;
		}
		// Fire on an empty input goes to the input itself.
		if (action == 8 && !input.isEmpty()) {
			context.handleEvent(new Event(this, Event.SEND_MESSAGE, input.getText()));
			return false;
		}
		if (input.handleKey(keyCode, action)) {
			return true;
		}
		// the middle key reads Send while the input holds text
		MessengerApp.getInstance().getNavigator().refreshCommands();
		// One typing notice per unsent text, until setPending(false).
		if (!pending && !input.isEmpty()) {
			pending = true;
			ChatSession session = getSession();
			// Room chats notify by session and one-to-one chats by contact. A session with neither
			// sends nothing.
			if (session.getRoomId() != null) {
				MessengerApp.getInstance().getMessenger().sendTyping(session, true);
			} else if (session.getContact() != null) {
				MessengerApp.getInstance().getMessenger().sendTyping(session.getContact(), true);
			}
		}
		return false;
	}

	public final void handlePointer(int px, int py, int type) {
		// The input line's coordinates start at its top.
		if (showsInput() && py >= height) {
			input.handlePointer(px, py - height, type);
		} else {
			super.handlePointer(px, py, type);
		}
	}
}
