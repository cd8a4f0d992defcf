package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.gateway.Peer;
import unnamed.ActionItem;
import unnamed.AvatarItem;
import unnamed.ClickableItem;
import unnamed.Buddy;
import unnamed.Event;
import unnamed.GroupConversation;
import unnamed.Node;

/** A picture picked in the file browser goes to a friend, one from the friend shows, own picture set. */
public class PicturesTest {

	/**
	 * The bytes of me.png, reused as the pictures bob uploads.
	 */
	static byte[] png;

	/** Phone.start with MicroEmulator's JSR-75 file system rooted in a fresh user.home holding c/photos/. */
	static void startWithFiles() throws Exception {
		// A fresh user.home holds only these two files. It is set before Phone.start so that the
		// file system is rooted there.
		File home = Files.createTempDirectory("w5home").toFile();
		System.setProperty("user.home", home.getPath());
		File dir = new File(home, ".microemulator/filesystem/c/photos");
		dir.mkdirs();
		png = Files.readAllBytes(Paths.get("src/main/resources/splash_logo.png"));
		Files.write(new File(dir, "me.png").toPath(), png);
		// An empty file, which the app must refuse as a picture.
		Files.write(new File(dir, "broken.jpg").toPath(), new byte[0]);
		Phone.start();
	}

	/** Waits for the file explorer to list this entry, focuses it and presses Open. */
	static void open(final String name) throws Exception {
		Phone.waitFor("file " + name, 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.screens().isContactsPanelShown("fileexplorer") && entry(name) != null;
			}
		});
		Phone.screens().setFocus(entry(name));
		Phone.post(Event.FILE_OPEN, null);
	}

	static Node entry(String name) {
		Vector v = Phone.screens().findContactsPanel("fileexplorer").getItems();
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			// Only ActionItem rows count. Names must match exactly, and folders end in "/".
			if (o instanceof ActionItem && name.equals(((Node) o).getName())) {
				return (Node) o;
			}
		}
		return null;
	}

	static void waitAlert(final String id) throws Exception {
		Phone.waitFor("alert " + id, 10000, new Phone.Check() {
			public boolean ok() {
				return id.equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
	}

	/**
	 * Shared by every test in this class: the app signs in once, so each test starts from the
	 * state the previous one left.
	 */
	static Peer bob;
	static Buddy b;

	@BeforeClass
	public static void signInWithBob() throws Exception {
		startWithFiles();
		Peer alice = new Peer(Phone.port, "MSN", "alice@x", "pw");
		bob = new Peer(Phone.port, "MSN", "bob@x", "pw");
		// The contact is added and accepted on the gateway before the app signs in, so bob is
		// already alice's contact.
		alice.send("add_buddy", "buddy", "bob@x");
		bob.expect("2", "action", "new");
		bob.send("auth", "buddy", "alice@x", "accept", "1");
		alice.expect("2", "user", "bob@x");
		alice.close();
		Chats.signIn(0);
		b = Chats.buddy("bob@x");
	}

	/** From bob's chat: Send image, then the picture file in c/photos/ (the browser may open there). */
	static void pick(String file) throws Exception {
		Chats.open(b);
		Phone.post(Event.SEND_IMAGE, b);
		Phone.waitFor("the file explorer", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.screens().isContactsPanelShown("fileexplorer");
			}
		});
		// The browser starts at the root only the first time. Later it reopens in c/photos/, where
		// no "c/" row is listed.
		if (entry("c/") != null) {
			open("c/");
			open("photos/");
		}
		open(file);
	}

	@Test
	public void sendsShowsAndSetsPictures() throws Exception {
		// Send image in bob's chat: the file browser, the picture confirmed, bob gets it and a thumbnail shows.
		pick("me.png");
		waitAlert("fileimageok");
		Phone.post(Event.ALERT_YES, null);
		// The first message to bob announces the sending; the second carries the picture's URL.
		bob.expect("3", "msg", "alice@x " + Resources.getInstance().translate("%TXT_IS_SENDING%"));
		String url = bob.expect("3", "from", "alice@x").get("msg");
		assertTrue(url, url.endsWith(".png"));
		Phone.waitFor("the thumbnail", 10000, new Phone.Check() {
			public boolean ok() {
				Object last = Chats.chat("bob@x").getItems().lastElement();
				return last instanceof ClickableItem && ((ClickableItem) last).isLoaded();
			}
		});

		// bob sends two while the contact list shows; they come as links. Fire on his row opens his
		// chat on the newest and fire fetches it; a tap on the other fetches that one.
		Phone.key(-3);
		final ClickableItem[] got = new ClickableItem[2];
		for (int i = 0; i < 2; i++) {
			// The current last item is kept so the wait can see bob's new picture arrive after it.
			final Object before = Chats.chat("bob@x").getItems().lastElement();
			bob.send("upload", "to", "alice@x", "data", Base64.getEncoder().encodeToString(png));
			Phone.waitFor("bob's picture", 10000, new Phone.Check() {
				public boolean ok() {
					return Chats.chat("bob@x").getItems().lastElement() != before;
				}
			});
			got[i] = (ClickableItem) Chats.chat("bob@x").getItems().lastElement();
		}
		Chats.open(b);
		Phone.key(-5);
		// The +4 offset puts the tap inside the item rather than on its top-left corner.
		Phone.tap(got[0].getScreenX() + 4, got[0].getScreenY() + 4);
		Phone.waitFor("bob's pictures loaded", 10000, new Phone.Check() {
			public boolean ok() {
				return got[0].isLoaded() && got[1].isLoaded();
			}
		});

		// My own picture: pressing it picks a file; bob sees my new picture and it is kept on the phone.
		for (int i = 0; i < 5 && Chats.current() instanceof GroupConversation; i++) {
			// Five presses at most, so this ends even if a group chat stays current.
			Phone.key(-3);
		}
		Phone.screens().loadSettings();
		Phone.screens().openSettingsPanel("settings_ea", "settings_ea_main");
		final AvatarItem mine = (AvatarItem) Phone.screens().findPanel("settings_ea_main").findItem("picture");
		Phone.screens().setFocus(mine);
		Phone.key(-5);
		open("me.png"); // the browser opens where the last picture came from
		waitAlert("fileimageok");
		Phone.post(Event.ALERT_YES, null);
		// bob learns of alice's new picture as the dp field of a command 2 update.
		final String dp = bob.expect("2", "user", "alice@x").get("dp");
		assertNotNull(dp);
		Phone.waitFor("my picture", 10000, new Phone.Check() {
			public boolean ok() {
				return dp.equals(mine.getUrl());
			}
		});
	}
	/** A file that reads as nothing is refused; a picture link that fails to load keeps offering Download. */
	@Test
	public void brokenFileAndFailedDownload() throws Exception {
		pick("broken.jpg");
		waitAlert("fileimagefail");
		Phone.post(Event.ALERT_YES, null);

		bob.send("msg", "to", "alice@x", "msg", "http://127.0.0.1:" + Phone.http + "/f/gone.png");
		Phone.waitFor("the link", 10000, new Phone.Check() {
			public boolean ok() {
				return Chats.chat("bob@x").getItems().lastElement() instanceof ClickableItem;
			}
		});
		final ClickableItem link = (ClickableItem) Chats.chat("bob@x").getItems().lastElement();
		Chats.open(b);
		Phone.screens().setFocus(link);
		Phone.key(-5);
		final java.lang.reflect.Field loading = ClickableItem.class.getDeclaredField("loading");
		loading.setAccessible(true);
		Phone.waitFor("the download to end", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				return !loading.getBoolean(link);
			}
		});
		assertFalse(link.isLoaded());
		Phone.screens().refreshCommands();
		java.lang.reflect.Field bar = unnamed.MainScreen.class.getDeclaredField("commandBar");
		bar.setAccessible(true);
		java.lang.reflect.Field ids = unnamed.CommandBar.class.getDeclaredField("ids");
		ids.setAccessible(true);
		assertEquals(Event.DOWNLOAD_IMAGE, ((int[]) ids.get(bar.get(Phone.screens())))[1]);
	}

	/** Cancel on the upload alert: the server drops the upload and bob is told. */
	@Test
	public void cancelledUpload() throws Exception {
		pick("me.png");
		waitAlert("fileimageok");
		// Sent straight to the display manager without Phone.post's pause, so the cancel follows
		// the confirm before the upload can end.
		Phone.app().getDisplayManager().handleEvent(new Event(Phone.screens(), Event.ALERT_YES, null, null));
		Phone.app().getDisplayManager().handleEvent(new Event(Phone.screens(), Event.ALERT_CANCEL, null, null));
		String cancelled = Resources.getInstance().translate("%TXT_SEND_CANCEL%");
		// Skips alice's other messages to bob, such as the picture link, until one ends with the
		// cancel text.
		while (!bob.expect("3", "from", "alice@x").get("msg").endsWith(": " + cancelled)) {
			// the picture itself may still arrive first
		}
	}

	/** Contact pictures: the placeholder until loaded, then the picture; the oldest leave the bounded store. */
	@Test
	public void contactPicturesCachedWithinBounds() throws Exception {
		final ImageCache cache = Phone.app().getRoster();
		// getImage(null) gives the placeholder. Later results are compared to it by identity.
		final javax.microedition.lcdui.Image none = cache.getImage(null);
		String[] urls = new String[3];
		// A fixed seed gives the same noise every run, and random pixels keep the PNG from
		// compressing small.
		java.util.Random r = new java.util.Random(1);
		for (int i = 0; i < urls.length; i++) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 256; y++) {
				for (int x = 0; x < 256; x++) {
					img.setRGB(x, y, r.nextInt());
				}
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", out);
			// Each picture is over 170,666 bytes, so three together pass 512,000 and the first has
			// to leave the store.
			assertTrue(out.size() > 512000 / 3);
			// Sent to nobody@x only to get the upload's URL back.
			bob.send("upload", "to", "nobody@x", "data", Base64.getEncoder().encodeToString(out.toByteArray()));
			final String url = urls[i] = bob.expect("upload", "status", "ok").get("url");
			// Right after the upload the cache still returns the placeholder.
			assertTrue(cache.getImage(url) == none);
			Phone.waitFor("picture " + i, 10000, new Phone.Check() {
				public boolean ok() {
					return cache.getImage(url) != none;
				}
			});
		}
		// The oldest URL is gone from the record store, while the newest is kept.
		assertNull(ImageCache.getRecordStore(cache).read(urls[0]));
		assertNotNull(ImageCache.getRecordStore(cache).read(urls[2]));
	}

	/** With pictures on, bob's display picture comes through the picture cache into his row of the contact list. */
	@Test
	public void contactPictureInHisRow() throws Exception {
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 32, 32);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "png", out);
		bob.send("set_dp", "data", Base64.getEncoder().encodeToString(out.toByteArray()));
		Phone.waitFor("bob's picture in his row", 10000, new Phone.Check() {
			public boolean ok() {
				// Paints the contact panel into a 400x600 image and looks for a pure red pixel.
				// The mask drops the alpha byte before comparing.
				javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(400, 600);
				Phone.screens().getContactsPanel().paint(shot.getGraphics());
				int[] rgb = new int[400 * 600];
				shot.getRGB(rgb, 0, 400, 0, 0, 400, 600);
				for (int i = 0; i < rgb.length; i++) {
					if ((rgb[i] & 0xffffff) == 0xff0000) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
