/*
 * Process-wide configuration singleton that reads the server and resource locations from the
 * MIDlet's application properties and falls back to built-in hosts when a property is absent.
 * setMidlet must run first: getServerAddress and getResourceUrl throw IllegalStateException while
 * no MIDlet is set. It also exposes theme colour keys, device settings from the shared Resources
 * store, a check for file access and a builder for a two-part gradient image.
 */
package unnamed;

import com.ralnerex.messenger.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppConfig {
    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    private static final AppConfig instance;
    private MIDlet midlet;
    
    static {
        instance = new AppConfig();
    }
    
    private AppConfig() {
    }
    
    public final void setMidlet(final MIDlet midlet) {
        this.midlet = midlet;
    }
    
    public static AppConfig getInstance() {
        return AppConfig.instance;
    }
    
    /**
     * Splits the AppServer property at the first colon into host and port, with the port
     * defaulting to 110. For example, "host:8080" yields "host:8080" for a socket and
     * "host/dispatch" otherwise, because the HTTP form drops the port. A non-numeric port makes
     * parseInt throw NumberFormatException.
     */
    public final String getServerAddress(final boolean forSocket) {
        if (this.midlet == null) {
            throw new IllegalStateException();
        }
        String appProperty;
        if ((appProperty = this.midlet.getAppProperty("AppServer")) != null) {
            int n = 110;
            final int index;
            if ((index = appProperty.indexOf(':')) != -1) {
                n = Integer.parseInt(appProperty.substring(index + 1));
                appProperty = appProperty.substring(0, index);
            }
            if (forSocket) {
                return appProperty + ":" + n;
            }
        }
        else {
            if (forSocket) {
                return "s-connector.chatapp.example:110";
            }
            return "h-connector.chatapp.example/dispatch";
        }
        return appProperty + "/dispatch";
    }
    
    public final String getResourceUrl() {
        if (this.midlet == null) {
            throw new IllegalStateException();
        }
        final String appProperty;
        if ((appProperty = this.midlet.getAppProperty("ResourceURL")) == null) {
            return "http://get.chatapp.example";
        }
        return appProperty;
    }

    /** Theme colour keys of the main screen background (for Resources.getColor). */
    public static final int COLOR_TOP = Resources.HEADER_COLOR;
    public static final int COLOR_BACKGROUND = Resources.BACKGROUND_COLOR;
    public static final int COLOR_BOTTOM = Resources.BOTTOM_COLOR;
    private MainScreen screen;

    /** Remembers the main screen the configuration belongs to. */
    public final void register(final MainScreen screen) {
        this.screen = screen;
    }

    /** A device property from language.txt, e.g. "lifestream". */
    public final String getSetting(final String key) {
        return Resources.getInstance().getProperty(key);
    }

    /** True when the device can read files (JSR-75 FileConnection). */
    public static boolean canSendFiles() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * A w x h image shading from top to bg over its upper half and from bg to bottom over the
     * lower half.
     */
    public static Image createBackground(final int w, final int h, final int top, final int bg, final int bottom) {
        // createImage rejects zero or negative sizes, so each side is at least 1. The lower band
        // takes h - h/2 rows so that odd heights are fully covered: h = 7 fills rows 0-2 with the
        // first gradient and rows 3-6 with the second.
        final Image image = Image.createImage(Math.max(w, 1), Math.max(h, 1));
        final Graphics g = image.getGraphics();
        Resources.fillGradient(g, 0, 0, w, h / 2, top, bg);
        Resources.fillGradient(g, 0, h / 2, w, h - h / 2, bg, bottom);
        return image;
    }
}
