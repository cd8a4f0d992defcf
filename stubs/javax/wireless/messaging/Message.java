package javax.wireless.messaging;

/**
 * WMA (JSR-120) message, only the members the MIDlet calls; a stand-in for the device API.
 */
public interface Message {
	String getAddress();

	void setAddress(String address);
}
