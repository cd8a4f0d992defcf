package unnamed;

import com.ralnerex.messenger.Network;

import java.util.Calendar;
import java.util.Date;

/**
 * One text row of a chat. Types: 5 first from a contact, 0 its continuation, 4/3 own first and
 * continuation, 2/1 newest and older offline message, 6 the offline header, 7 system text.
 */
public class MessageItem extends LinkItem {
	private final Object sender;
	private final long time;
	private int type;

	public MessageItem(String text, DisplayContext context, Network style, int type, Object sender, long time) {
		super("", text, context);
		this.sender = sender;
		this.time = time;
		// A null style falls back to Network.DEFAULT.
		this.style = null == style ? Network.DEFAULT : style;
		setType(type);
	}

	public final Object getSender() {
		return sender;
	}

	public final int getType() {
		return type;
	}

	/**
	 * The type decides the sender prefix and the colours, so the text is laid out again.
	 */
	public final void setType(int type) {
		this.type = type;
		setCentered(6 == type);
		setForeground(6 == type || 7 == type ? 0x666666 : 0);
		setPrefix(prefix());
		// Only an item already laid out is wrapped again with the new prefix.
		if (width > 0) {
			setText(getText());
		}
	}

	private String prefix() {
		StringBuffer b = new StringBuffer();
		// Only first rows (5, 4) and offline messages (2, 1) get a sender prefix; continuations,
		// the header and system text get none.
		if (1 == type || 2 == type || 4 == type || 5 == type) {
			// Own first rows take one colour code, all others the other; the prefix switches
			// colour again before the text.
			b.append(4 == type ? "`c2A64A8`" : "`cC43B1D`").append(senderName());
			// A time of 0 or less gives no time. The clock is 24-hour with padded minutes: 9:05
			// shows "(9:05)".
			if (time > 0) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(time));
				int m = c.get(Calendar.MINUTE);
				b.append(" (").append(c.get(Calendar.HOUR_OF_DAY)).append(m < 10 ? ":0" : ":").append(m).append(')');
			}
			b.append(":`c000000` ");
		}
		return b.toString();
	}

	private String senderName() {
		if (sender instanceof String) {
			return (String) sender;
		}
		if (sender instanceof Buddy) {
			return ((Buddy) sender).getDisplayName();
		}
		if (sender instanceof Account) {
			return ((Account) sender).getDisplayName();
		}
		// Any other sender shows as String.valueOf, "null" for null.
		return String.valueOf(sender);
	}
}
