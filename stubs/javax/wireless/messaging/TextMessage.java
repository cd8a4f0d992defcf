package javax.wireless.messaging;

/**
 * WMA (JSR-120) text message, only the members the MIDlet calls; a stand-in for the device API.
 */
public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String text);
}
