package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.MessageListener;

import com.ralnerex.messenger.Phone;

/** The server's banner (command 35) pops up and heads the contact list; visiting it, there or at exit, opens its link. */
public class AdsTest {

	/**
	 * URLs seen opening, in order; static, so counts add up across tests in this JVM.
	 */
	static final Vector opened = new Vector();

	static void waitOpened(final int n) throws Exception {
		Phone.waitFor("the browser", 5000, new Phone.Check() {
			public boolean ok() {
				return opened.size() == n;
			}
		});
	}

	@Test
	public void bannerPopsUpHeadsTheListAndOpensItsLink() throws Exception {
		org.microemu.app.ui.Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// Only messages with http after the start of the text count; the URL runs from
				// http to the end.
				if (text.indexOf("http") > 0) {
					opened.addElement(text.substring(text.indexOf("http")));
				}
			}
		});
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		Phone.waitFor("the banner popup", 5000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getPopup().isShowing();
			}
		});
		final String link = AdManager.getInstance().getAd(0).getLink();
		// The gateway stub builds links as base + /ad/ + banner id.
		assertTrue(link.endsWith("/ad/1"));

		// The banner row is the first of the contact list: up from the first entry, then fire.
		Phone.waitFor("the banner row", 5000, new Phone.Check() {
			public boolean ok() throws Exception {
				// Presses up on each check until the banner row is selected.
				Phone.key(-1);
				return Phone.screens().getContactsPanel().getSelectedEntry() instanceof BannerAdScreen;
			}
		});
		Phone.key(-5);
		waitOpened(1);
		Phone.post(Event.VISIT_AD, null);
		waitOpened(2);

		// At exit the question carries the ad; "visit ad" opens it and signs out.
		Phone.post(Event.QUIT, null);
		assertEquals("exit", Phone.screens().getAlertQueue().getCurrentId());
		Phone.post(Event.ALERT_VISIT_AD, null);
		waitOpened(3);
		// The exit alert opens the same link as the banner.
		assertEquals(link, opened.elementAt(2));
	}
}
