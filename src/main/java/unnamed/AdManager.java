package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Keeps the latest picture ad the server sent and opens an ad's link in the phone's browser.
 * Slot 0 is the contact-list banner, slot 1 the ad on the exit question; both show the latest ad.
 */
public final class AdManager {
	private static AdManager instance;
	private AdSource ad;

	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	/** A picture banner arrived (command 35 or get_banner): it becomes the ad of every slot. */
	public final synchronized void setBanner(byte[] data, Hashtable banner) {
		try {
			Image image = Image.createImage(data, 0, data.length);
			// If the picture fails to decode, or data or banner is null, the previous ad stays.
			ad = new AdSource(image, (String) banner.get("link"), (String) banner.get("banner_id"));
		} catch (Exception e) {
		}
		// The contact list rebuilds its rows, the banner row first, on its next layout.
		ContactsPanel contacts = MessengerApp.getInstance().getNavigator().getContactsPanel();
		// The contact list is told even when decoding failed.
		if (contacts != null) {
			contacts.onChanged(true);
		}
	}

	/** The ad for a slot, or null when none has arrived. */
	public final synchronized AdSource getAd(int slot) {
		// The slot is not consulted; every slot gets the same ad.
		return ad;
	}

	/** Visits the ad: its link opens in the phone's browser. */
	public static void visit(AdSource ad) {
		// An ad without a link does nothing.
		if (ad == null || ad.getLink() == null) {
			return;
		}
		try {
			// A refused platform request is swallowed.
			AppMIDlet.getInstance().platformRequest(ad.getLink());
		} catch (Exception e) {
		}
	}

	/** Firing the ad banner: the ad is visited. */
}
