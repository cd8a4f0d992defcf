package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Image;

/**
 * Loads an avatar picture on its own thread: over HTTP for a url, or the stored own display
 * picture when the url is null.
 */
public final class AvatarDownloader extends Thread {
	private final AvatarItem item;
	private final String url;

	public AvatarDownloader(AvatarItem item, String url) {
		this.item = item;
		this.url = url;
	}

	public final void run() {
		Image image = null;
		try {
			// A null url reads the stored own picture instead of going to the network.
			byte[] data = url == null ? MessengerApp.getInstance().getRoster().getDisplayPicture() : MessageUtils.download(url, true);
			// Only a downloaded picture of more than 10 bytes, from a cacheable item, replaces the
			// stored display picture.
			if (url != null && data != null && data.length > 10 && item.isCacheable()) {
				MessengerApp.getInstance().getRoster().setDisplayPicture(data);
			}
			image = toImage(item, data);
		} catch (Throwable t) {
			// Any failure, bad image data included, ends in failLoad below.
			image = null;
		}
		if (image == null) {
			item.failLoad();
			return;
		}
		AvatarItem.setImageForUrl(item, image, url);
		AvatarItem.resetLoadFor(item);
	}

	/** The picture in data scaled to the item's size; null for 10 bytes or fewer. */
	static Image toImage(AvatarItem item, byte[] data) {
		if (data == null || data.length <= 10) {
			return null;
		}
		int size = AvatarItem.getSize(item);
		return Resources.scaleImage(Image.createImage(data, 0, data.length), size, size);
	}
}
