package unnamed;

/**
 * Stand-in for the handler / ad SDK's callback interface: what the MIDlet offers the SDK.
 */
public interface HandlerUIIFace {
	void showStartScreen();

	void exitApp();

	void resumeApp();
}
