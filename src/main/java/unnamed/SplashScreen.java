package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Resources;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	
	/**
	 * Loaded lazily under the class lock; a missing resource leaves the field null and the waves
	 * or logo are skipped.
	 */
	private static Image logoImage;
	private static Image waveLargeImage;
	private static Image waveSmallImage;
	
	private final static Object copyrightLines[] = { "(c) 2007-2012 Sample Vendor" };
	private final static Object versionLines[] = { "version "+AppMIDlet.getInstance().getAppProperty("MIDlet-Version") };
	
	private int largeWaveX = 0;
	/**
	 * The start offsets stagger the rows: 0, -60 and -180.
	 */
	private int smallWaveX = -30 * 2;
	private int smallWave2X = 2 * -90;
	
	private boolean showFooter = true;
	
	private String message = "";
	/**
	 * Each entry is a one-element line array in the form drawLine takes.
	 */
	private Object messageLines[][] = { { "" } };
	
	// screen whose command bar height is left free when painting
	private MainScreen listener;
	
	public SplashScreen(MainScreen s, boolean showFooter, String message) {
		this();
		this.listener = s;
		this.showFooter = false;
		this.message = message;
	}
	
	public SplashScreen() {
		// The class lock keeps two instances from loading the shared images at once.
		synchronized (getClass()) {
			if (logoImage == null)
				try {
					logoImage = Image.createImage("/splash_logo.png");
				} catch (IOException e) {}
			if (waveLargeImage == null)
				try {
					waveLargeImage = Image.createImage("/splash_wave-large.png");
				} catch (IOException e) {}
			if (waveSmallImage == null)
				try {
					waveSmallImage = Image.createImage("/splash_wave-small.png");
				} catch (IOException e) {}
		}
	}
	
	public final void setMessage(String message) {
		this.message = message;
		wrapMessage();
	}
	
	/**
	 * Width the message was last wrapped for; paint rewraps whenever the screen width differs.
	 */
	private int lastWidth = 7;
	
	private void wrapMessage() {
		lastWidth = MainCanvas.getScreenWidth(); // width change!
		// Wraps to the screen width minus 6 px.
		String values[] = Resources.getInstance().wrapText(message, 
				lastWidth - 6, Resources.MAIN_FONT_SIZE, 0, false);
		messageLines = new Object[values.length][];
		for (int i = 0; i < values.length; i++)
			messageLines[i] = new Object[] { values[i] };
	}
	
	public final void paint(Graphics g) {
		Resources phone = Resources.getInstance();
		
		int width = MainCanvas.getScreenWidth();
		if (lastWidth != width) {
			wrapMessage();
		}
		
		int height = MainCanvas.getScreenHeight();
		if (listener != null) {
			height -= listener.getCommandBar().getHeight();
		}
		
		int footerHeight = 0;
		if (showFooter) {
			// Room for two lines of theme value 2 plus 5 px, e.g. 12 gives 29.
			footerHeight = (phone.getThemeValue(2) * 2) + 5;
		}
		
		// background
		g.setColor(Resources.getInstance().getThemeValue(Resources.BACKGROUND_COLOR));
		g.fillRect(0, 0, width, height);
		
		Resources.fillGradient(g, 0, 0, width, 50, 
				Resources.getInstance().getThemeValue(Resources.HEADER_COLOR), Resources.getInstance().getThemeValue(Resources.BACKGROUND_COLOR));
		
		// waves
		if (waveLargeImage != null && waveSmallImage != null) {
			// check start
			if (largeWaveX <= -waveLargeImage.getWidth())
				largeWaveX = 0;
			if (smallWaveX <= -waveSmallImage.getWidth())
				smallWaveX = 0;
			if (smallWave2X <= -waveSmallImage.getWidth())
				smallWave2X = 0;
			
			// The wrap checks keep each offset within one image width of the left edge, so the
			// tiles from there to the right always cover the width.
			for (int x = largeWaveX; x < width; x += waveLargeImage.getWidth())
				g.drawImage(waveLargeImage, x, (height / 2), Graphics.VCENTER | Graphics.LEFT);
			
			for (int x = smallWaveX; x < width; x += waveSmallImage.getWidth())
				g.drawImage(waveSmallImage, x, (height / 2) - 10, Graphics.VCENTER | Graphics.LEFT);
			
			for (int x = smallWave2X; x < width; x += waveSmallImage.getWidth())
				g.drawImage(waveSmallImage, x, (height / 2) + 10, Graphics.VCENTER | Graphics.LEFT);
		
			// The rows move left 5, 8 and 12 px per paint, so they drift at different speeds.
			largeWaveX -= 5;
			smallWaveX -= 8;
			smallWave2X -= 12;
		}
		
		// logo
		int logoX = 0;
		int logoY = 0;
		if (logoImage != null) {
			// Centered in the area above the footer, e.g. height 300, logo 60 and footer 29 give y
			// = (300-89)/2 = 105.
			logoY = (height - (logoImage.getHeight() + footerHeight)) >> 1;
			logoX = (width - logoImage.getWidth()) >> 1;
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
		}
		
		
		// message
		int messageY = height - footerHeight 
				- 7 - ((phone.getThemeValue(0)) * messageLines.length);
		phone.setFont(0);
		// The block starts at height minus footer minus 7 minus line count times theme value 0,
		// and each drawLine return moves y down.
		for (int i = 0; i < messageLines.length; i++) {
			messageY += phone.drawLine(g, messageLines[i], width >> 1, 
					messageY, true, false, 0);
		}
		
		// footer
		if (showFooter) {
			g.setColor(0xffffff);
			g.fillRect(0, height - footerHeight, width, footerHeight);
			int ty = height - footerHeight + 2;
			ty += phone.drawLine(g, versionLines, width / 2, 
					ty, true, false, 2);
			ty += phone.drawLine(g, copyrightLines, width / 2, 
					ty, true, false, 2);
		}
	}

	final void setListener(MainScreen s) { 
		this.listener = s;
	}
	final boolean hasListener() {
		return (listener != null) ? true : false;
	}
}
