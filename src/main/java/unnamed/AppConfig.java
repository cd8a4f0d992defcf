package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Singleton that reads server and resource addresses from MIDlet properties; setMidlet must be
 * called before either getter.
 */
public final class AppConfig {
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
     * True returns host:port for a socket, false the HTTP dispatch path; "AppServer" may give
     * "host:port", default port 110, e.g. "h:5222" gives "h:5222" or "h/dispatch".
     */
    public final String getServerAddress(final boolean b) {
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
            if (b) {
                return appProperty + ":" + n;
            }
        }
        else {
            if (b) {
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
}
