package unnamed;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Image;

/**
 * Loads the stored own display picture into an avatar that has no url; an avatar that is not the
 * user's own, or finds nothing stored, falls back to the placeholder.
 */
public final class StoredAvatarLoader extends Thread {
	private final AvatarItem item;

	public StoredAvatarLoader(AvatarItem item) {
		this.item = item;
	}

	public final void run() {
		Image image = null;
		// Only a cacheable avatar reads the stored own picture. Any error while decoding counts as
		// nothing stored.
		if (item.isCacheable()) {
			try {
				image = AvatarDownloader.toImage(item, MessengerApp.getInstance().getRoster().getDisplayPicture());
			} catch (Throwable t) {
				image = null;
			}
		}
		// Without an image the item falls back to the placeholder, and the load state is not
		// reset.
		if (image == null) {
			item.failLoad();
			return;
		}
		// The image is set before the load state is reset.
		AvatarItem.setFetchedImage(item, image);
		AvatarItem.resetLoadFor(item);
	}
}
