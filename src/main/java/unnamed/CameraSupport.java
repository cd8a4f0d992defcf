package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Tells whether the phone has a camera the picture snapshot can use.
 */
public final class CameraSupport {
	private static Boolean available;

	/** True when a video capture player can be made; the answer is kept after the first try. */
	public static synchronized boolean isAvailable() {
		if (available == null) {
			boolean has = false;
			try {
				// The player is only created and closed, never started; any Throwable counts as no
				// camera.
				Player player = Manager.createPlayer("capture://video");
				if (player != null) {
					player.close();
					has = true;
				}
			} catch (Throwable t) {
			}
			// A negative answer is kept too, so the probe runs at most once.
			available = new Boolean(has);
		}
		return available.booleanValue();
	}
}
