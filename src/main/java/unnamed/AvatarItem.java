/*
 * A focusable form shows a square avatar under an optional caption label and fetches the image
 * lazily from paint. Paint draws a loaded image if one exists. With no url it draws a placeholder
 * after a failed load, starts a StoredAvatarLoader when nothing is fetched yet, or draws the
 * fetched image. With a url it draws the placeholder and, on the first paint for that url, starts
 * one request: file retrieval, the proxy or an AvatarDownloader thread. Results come back through
 * setImageData or the static accessors, and url changes, clears and finished loads relayout the
 * parent under the application lock.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Avatar image with a caption label.
 */
public final class AvatarItem extends Form {
	private ActionItem label;
	private String imageUrl;
	private String imageId;
	private Image image;
	private Image fetchedImage;
	/**
	 * Drawn centered in the placeholder square; with no image, layout uses the larger of its
	 * height and size.
	 */
	private final Paintable spinner;
	/**
	 * Edge in pixels of the placeholder, of the scaled image and of file requests; doubled in the
	 * constructor by the fontsize check.
	 */
	private int size;

	private Buddy buddy;
	private boolean centered = false;
	/**
	 * Set on the first paint that issues a fetch for the current url, so repaints don't fetch
	 * again; cleared by setUrl on a url change, clearImage and resetLoad.
	 */
	private boolean requested = false;
	private String caption;
	
	private boolean ctc;
	
	/**
	 * Cacheable avatars store received image data and accept
	 * a loaded image regardless of its url.
	 */
	private final boolean cacheable;
	
	/**
	 * Set by failLoad(); a placeholder is shown instead of
	 * starting another fetch.
	 */
	private boolean loading = false;
	
	public AvatarItem(String id, String caption, DisplayContext listener, int size) {
		this(id, caption, listener, size, false);
	}
	
	/** Cacheable Item */
	public AvatarItem(String id, String caption, DisplayContext l, int size, boolean cacheable) {
		super(id, l);
		this.cacheable = cacheable;
		this.size = size;
		
		// When the property is the string "3", the edge doubles through the left shift, e.g. 32
		// becomes 64.
		if (String.valueOf(3).equals(Resources.getInstance().getProperty("fontsize"))) {
			this.size <<= 1;
		}
		this.caption = caption;
		setLayoutMode(0);
		setFocusable(true);
		paddingLeft = 0;
		paddingTop = 2;
		label = new ActionItem("", caption, null);
		label.setFocusable(false);
		label.paddingLeft = 4;
		add(label);
		spinner = new IconRef("spinner", 7);
		// Starts a download with a null url; setImageIfMatches accepts any non-null image for
		// cacheable items, so the null url does not block the result.
		if (cacheable) {
			startLoad((String) null);
		}
	}
	
	public final synchronized boolean isCacheable() {
		return cacheable;
	}	
	
	public final void setCtc(boolean ctc) {
		this.ctc = ctc;
		
		// The caption field itself is extended, and the label text is refreshed whether the flag
		// is true or false.
		if (ctc)
			this.caption = this.caption + " (" + Resources.getInstance().translate("%TXT_CTC%") + ")";
		
		label.setText(caption);
	}
	
	public final boolean isCtc() {
		return ctc;
	}
	
	public final void setLabelShown(boolean show) {
		label.setVisible(show);
		updateLayout();
	}
	
	public final void setCentered(boolean b) {
		centered = b;
	}
	
	public final void layout(int width) {
		super.layout(width);
		updateLayout();

		// With no image, h is the spinner height raised to size, e.g. a 16 px spinner and size 32
		// give 32; a visible label at posY 2 with height 14 then gives contentHeight 32+5+16 = 53
		// and height 57.
		synchronized (this) {
			int h = image != null ? image.getHeight() 
					: fetchedImage != null ? fetchedImage.getHeight() 
							: spinner.getHeight();
			if (image == null && fetchedImage == null && h < size) {
				h = size;
			}
			contentHeight = h + 5 + (label.isVisible() ? label.posY + label.height : 0);
			height = contentHeight + 4;
		}
	}

	/**
	 * Clears the fetched image and marks the fetch as attempted.
	 */
	public final synchronized void failLoad() {
		loading = true; // only allow one attempt
		this.fetchedImage = null;
		// Parent relayout is taken under the application lock, as in setUrl, clearImage and
		// resetLoad.
		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().updateLayout();
			}
		}
	}
	
	/** 
	 * Sets the image url, clearing the current image when the url
	 * changes, and updates the parent.
	 */
	public final void setUrl(String imageUrl) {
		synchronized (this) {
			// The same url again keeps the image and request state; a null current url always
			// takes this path.
			if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {
				this.imageUrl = imageUrl;
				this.image = null;
				this.requested = false;
				// The fetched image survives only when switching to a null url with no failed load
				// marked, so a stored avatar keeps showing.
				if (imageUrl != null || loading) {
					this.fetchedImage = null;
				}
			}
		}
		
		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().updateLayout();
			}
		}
	}
	
	
	public final void setSource(String url, String fileID) {
		// Set before setUrl so the request chosen later in paint can use file retrieval.
		this.imageId = fileID;
		setUrl(url);
	}
	
	public final synchronized String getUrl() {
		return this.imageUrl;
	}
	
	public final void setBuddy(Buddy buddy) {
		this.buddy = buddy;
	}

	public final Buddy getBuddy() {
		return buddy;
	}
	
	public final void clearImage(String imageUrl) {
		boolean repaint = false;
		synchronized (this) {
			// A null argument clears in every case; otherwise the state clears only when it names
			// the current url, so a failure for an older url leaves a newer one alone.
			if (imageUrl == null || imageUrl.equals(this.imageUrl)) {
					this.imageUrl = null;
					this.image = null;
					this.fetchedImage = null;
					this.requested = false;
					// Clearing loading lets paint start a stored avatar load again instead of the
					// placeholder.
					this.loading = false;
					repaint = true;
			}
		}
		
		if (repaint) {
			synchronized (MessengerApp.getInstance().getLock()) {
				if (getParent() != null) {
					getParent().updateLayout();
				}
			}
		}
	}

	/**
	 * Runs after setImageData decodes an image, so a later url change can fetch again; the parent
	 * relays out because the image size may differ from the placeholder.
	 */
	private void resetLoad() {
		synchronized (this) {
			requested = false;
			loading = false;
		}
		
		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().updateLayout();
			}
		}
	}
	
	private synchronized void setImageIfMatches(Image img, String url) {
		// Accepts when the url matches the current one, or for a cacheable item any non-null
		// image; the fetched image is dropped so paint draws this one.
		if ((url != null && url.equals(imageUrl)) || (isCacheable() && img != null)) {
			fetchedImage = null;
			this.image = img;
		}
	}
	
	public final boolean handleKey(int key, int action) {
		// Action 8 on a ctc item with a context raises event type 1 and returns false; all other
		// input returns true.
		if (action == 8 && ctc && displayContext != null) {
			displayContext.handleEvent(new Event(this, 1, null));
			return false;
		}
		return true;
	}
	
	
	public final void handleAction(int key, int keyCode, int action) {
		// Action 1 moves focus here; action 3 on a focused item is replayed as handleKey with
		// action 8.
		if (action == 1 && !isFocused() && isFocusable()) {
			MessengerApp.getInstance().getNavigator().setFocus(this);
		} else {
			if (action == 3 && isFocused()) {
				handleKey(-1, 8);
			}
		}
	}
	

	public final void paint(Graphics g) {
		// The label is bold, white and plain when focused, grey otherwise.
		label.setFontIndex(Resources.BOLD_FONT);
		if (isFocused()) {
			label.setForeground(0xffffff);
			label.setPlain(true);
			label.repaint();
		} else {
			label.setForeground(0x666666);
			label.setPlain(false);
			label.repaint();
		}
		
		super.paint(g);
		// The image top sits below the visible label plus a 2 px gap; when centered, tx starts at
		// the middle and is shifted left by half the image width.
		int ty = posY + paddingTop + (label.isVisible() ? label.height + 2 : 0);
		int tx = centered ? (width / 2) : (posX + paddingLeft + 4);
		
		synchronized (this) {
			if (image != null) {
				if (centered) {
					tx -= image.getWidth() / 2;
				}
				// The image is inset 1 px inside a grey frame that spans two pixels more than it
				// in each direction.
				g.drawImage(image, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x666666);
				g.drawRect(tx, ty, image.getWidth() + 1, image.getHeight() + 1);
			} else if (imageUrl == null) {
				// A marked failed load shows the placeholder and does not start another stored
				// load.
				if (loading) {
					drawPlaceholder(g, tx, ty);
				} else {
					if (this.fetchedImage == null) {
						new StoredAvatarLoader(this).start();
					} else {
						if (centered) {
							tx -= fetchedImage.getWidth() / 2;
						}

						g.drawImage(fetchedImage, tx, ty, Graphics.TOP | Graphics.LEFT);
						g.setColor(0x666666);
						g.drawRect(tx, ty, fetchedImage.getWidth() + 1, fetchedImage.getHeight() + 1);
					}
				}
			} else {
				// draw loading placeholder
				drawPlaceholder(g, tx, ty);
				
				// not requested yet
				if (!requested) {
					// Set before the request is issued so repaints while it is outstanding do not
					// issue it again.
					requested = true;
					Resources phone = Resources.getInstance();
					// The proxy route applies to the listed series and device prefixes, or to
					// https urls on cacheable items.
					boolean proxy = phone.getProperty("series").startsWith("S60")
							|| phone.getProperty("device").startsWith("lg")
							|| (imageUrl != null && imageUrl.startsWith("https") && isCacheable());
					MessengerApp app = MessengerApp.getInstance();
					ConnectionManager connection = app.getMessenger();
					// File retrieval wins when a file id and connection exist, then the proxy when
					// the connection is in state 2, else a direct download thread.
					if (imageId != null && connection != null) {
						app.getStore().addFileRetriever(this);
						connection.requestFile(imageUrl, imageId, size, "jpg");
					} else if (proxy && connection != null && connection.getState() == 2) {
						app.getStore().addProxy(this);
						connection.requestThroughProxy(imageUrl);
					} else {
						startLoad(imageUrl);
					}
				}
			}
		}
	}

	/**
	 * Draws a white size by size square in a grey frame with the spinner centered, e.g. size 32
	 * and a 16 px spinner put it 8 px in from each edge; when centered, tx is shifted left by half
	 * the size.
	 */
	private void drawPlaceholder(Graphics g, int tx, int ty) {
		if (centered)
			tx -= size / 2;
		
		g.setColor(0xffffff);
		g.fillRect(tx + 1, ty + 1, size - 1, size - 1);
		g.setColor(0x666666);
		g.drawRect(tx, ty, size, size);
		spinner.paint(g, tx + ((size - spinner.getWidth()) / 2), 
				ty + ((size - spinner.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Sets the raw image data
	 */
	public final void setImageData(byte[] data, String url) {
		boolean load = false;
		try {
			synchronized (this) {
				// Only data for the current url longer than 10 bytes is decoded; cacheable items
				// first pass the raw bytes to the roster as the display picture.
				if (url != null && url.equals(imageUrl) && data != null && data.length > 10) {
					if (isCacheable() && data != null) {
						MessengerApp.getInstance().getRoster().setDisplayPicture(data);
					}
					// The decoded image is scaled to a size by size square.
					image = Resources.scaleImage(Image.createImage(data, 0, data.length), size, size);
					load = true;
				}
			}
		} catch (IllegalArgumentException e) {
			// Bytes that createImage cannot decode throw IllegalArgumentException, which clears
			// state for this url.
			clearImage(url);
		}
		
		// Called after the monitor is released, because resetLoad takes it again and then the
		// application lock.
		if (load) {
			resetLoad();
		}
	}
	
	// loads the image on a separate thread
	private void startLoad(String url) {
		new AvatarDownloader(this, url).start();
	}

	// accessors used by the loader threads
	static Image setFetchedImage(AvatarItem item, Image image) {
		// Returns the image it stored.
		item.fetchedImage = image;
		return image;
	}

	static int getSize(AvatarItem item) {
		return item.size;
	}

	static void setImageForUrl(AvatarItem item, Image image, String url) {
		item.setImageIfMatches(image, url);
	}

	static void resetLoadFor(AvatarItem item) {
		item.resetLoad();
	}
}
