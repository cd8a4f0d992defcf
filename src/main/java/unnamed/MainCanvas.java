/*
 * Full-screen canvas that drives the app. It paints a splash screen during startup, then forwards
 * paints, keys and pointer events to the main screen once state reaches 2. state stays 0 until
 * initApp or showOutOfMemory sets it to 1, and becomes 2 once the splash has been up for 500 ms;
 * startupStep advances once per paint until then. A loop thread started in showNotify repaints
 * every frameDelay, ticks the frame scheduler and popup, and blanks the screen after 30 seconds
 * without input. It exits the app once the session reports ready. A capture key copies the next
 * frame into an image.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Resources;
import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
extends Canvas
implements Lifecycle, Runnable {
    /**
     * elapsedMillis value at the last popup update; updateTimers moves it forward every 15
     * seconds.
     */
    private int lastSaveTime;
    /**
     * Milliseconds since this canvas was built, written by the loop thread each frame. As an int
     * taken from a long difference it wraps after about 24.8 days.
     */
    private static int elapsedMillis;
    private static int screenWidth;
    private static int screenHeight;
    private long startTime;
    private long loadStartTime;
    private int state;
    private int startupStep;
    /**
     * Milliseconds per frame: 200 until initApp sets 1000 / fps, for example 50 for an fps of 20.
     */
    private int frameDelay;
    /**
     * Set by resume and cleared by pause; while false, the loop draws one more frame and then only
     * sleeps.
     */
    private volatile boolean active;
    /**
     * Set by every input event and by showNotify; the loop clears it each frame and uses it to
     * restart the idle timer.
     */
    private volatile boolean userActive;
    /**
     * True after 30 seconds without input: paint then fills the screen black, and input only wakes
     * the loop.
     */
    private volatile boolean stalled;
    private MessengerApp session;
    private MainScreen screen;
    /**
     * The one thread allowed to run the loop. hideNotify clears it so the running loop ends at its
     * next identity check.
     */
    private Thread loopThread;
    private SplashScreen splash;
    private static boolean pointerSupported;
    /**
     * Set by the capture key; the next paint draws into an image and hands it on.
     */
    private static boolean capturePending;
    
    public MainCanvas() {
        this.active = true;
        this.userActive = true;
        this.stalled = false;
        this.loopThread = null;
        this.lastSaveTime = 0;
        this.setFullScreenMode(true);
        this.startTime = System.currentTimeMillis();
        this.frameDelay = 200;
        MainCanvas.pointerSupported = this.hasPointerEvents();
    }
    
    protected final void pointerPressed(final int x, final int y) {
        this.userActive = true;
        // Input while stalled only marks the user active so the loop unblanks the screen; the
        // event itself is dropped.
        if (this.stalled) {
            return;
        }
        if (this.state != 2 || this.screen == null) {
            return;
        }
        // The codes 1, 2 and 3 tell handlePointer about a press, drag or release.
        this.screen.handlePointer(x, y, 1);
    }
    
    protected final void pointerDragged(final int x, final int y) {
        this.userActive = true;
        if (this.stalled) {
            return;
        }
        if (this.state != 2 || this.screen == null) {
            return;
        }
        this.screen.handlePointer(x, y, 2);
    }
    
    protected final void pointerReleased(final int x, final int y) {
        this.userActive = true;
        if (this.stalled) {
            return;
        }
        if (this.state != 2 || this.screen == null) {
            return;
        }
        this.screen.handlePointer(x, y, 3);
    }
    
    protected final void keyRepeated(final int n) {
        // Repeats are treated as fresh presses.
        this.keyPressed(n);
    }
    
    protected final void keyPressed(final int n) {
        // Capture key: the next paint is copied into an image
        if ((n == -10 || Integer.parseInt(AppSettings.values[6]) == 1 && n == 57) && Integer.parseInt(AppSettings.values[3]) != 0) {
            // Capture is armed before the stalled check, so a key that only wakes the screen can
            // still trigger it.
            MainCanvas.capturePending = true;
            this.repaint();
        }
        this.userActive = true;
        if (this.stalled) {
            return;
        }
        // Keys are dropped before state 2, while there is no screen, or once the session reports
        // ready.
        if (this.state != 2 || this.screen == null || this.session.isReady()) {
            return;
        }
        // getGameAction is asked only for negative codes and may throw IllegalArgumentException
        // for unmapped ones. In that case Integer.MAX_VALUE tells handleKey there is no game
        // action.
        int gameAction = Integer.MAX_VALUE;
        try {
            if (n < 0) {
                gameAction = this.getGameAction(n);
            }
        }
        catch (IllegalArgumentException ex) {}
        this.screen.handleKey(n, gameAction);
    }
    
    protected final void keyReleased(final int n) {
        if (this.state != 2) {
            return;
        }
        if (this.screen == null) {
            return;
        }
        if (this.session.isReady()) {
            return;
        }
        try {
            if (n < 0) {
                this.getGameAction(n);
            }
        }
        catch (IllegalArgumentException ex) {}
    }
    
    protected final synchronized void hideNotify() {
        // Clearing the reference makes run() leave its loop at the next identity check; showNotify
        // starts a fresh thread.
        this.loopThread = null;
    }
    
    protected final synchronized void showNotify() {
        this.userActive = true;
        // A loop thread is started only when none is registered, so repeated show events do not
        // start a second one.
        if (this.loopThread == null) {
            (this.loopThread = new Thread(this)).start();
        }
        if (this.screen != null) {
            this.screen.onHide();
        }
    }
    
    @Override
    public final void resume() {
        this.active = true;
    }
    
    @Override
    public final void pause() {
        this.active = false;
    }
    
    private synchronized Thread getLoopThread() {
        return this.loopThread;
    }
    
    private synchronized void clearLoopThread() {
        this.loopThread = null;
    }
    
    @Override
    public final void run() {
        boolean stalled = false;
        long currentTimeMillis = System.currentTimeMillis();
        long n = currentTimeMillis;
        // Loops while state is 0 or the session is not ready. Leaving because isReady() turned
        // true exits the app below.
        while (this.state == 0 || !this.session.isReady()) {
            // A thread that was cleared or replaced stops here, so only one loop draws at a time.
            if (Thread.currentThread() != this.getLoopThread()) {
                break;
            }
            // While paused or stalled, only one more frame is drawn
            if (!this.active || this.stalled) {
                if (!stalled) {
                    this.repaint();
                    this.updateTimers();
                    stalled = true;
                }
            }
            else {
                stalled = false;
                this.repaint();
                this.updateTimers();
            }
            final long currentTimeMillis2 = System.currentTimeMillis();
            MainCanvas.elapsedMillis = (int)(currentTimeMillis2 - this.startTime);
            // Fixed-rate pacing. With frameDelay 200 and a frame due at 1000, finishing at 1150
            // sleeps 50 and schedules the next frame at 1200. Finishing at 1250 is late, so the
            // loop sleeps the 10 ms minimum and reschedules from 1250.
            final long left = currentTimeMillis + this.frameDelay - currentTimeMillis2;
            if (left > 0L) {
                final long delay = (left < 10L) ? 10L : left;
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException ex) {}
                currentTimeMillis += this.frameDelay;
            }
            else {
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex2) {}
                currentTimeMillis = currentTimeMillis2;
            }
            if (this.userActive) {
                // n is the time of the last input the loop noticed.
                n = currentTimeMillis2;
                this.stalled = false;
                this.userActive = false;
            }
            else {
                // No user input for 30 seconds: stop drawing the screen
                if (currentTimeMillis2 - n <= 30000L) {
                    continue;
                }
                this.stalled = true;
            }
        }
        // Exits only when the session became ready, not when this thread was merely superseded.
        if (this.session != null && this.session.isReady()) {
            AppMIDlet.getInstance().exitApp();
        }
    }
    
    private void updateTimers() {
        // Runs only once state is 2. The popup is updated when more than 15000 ms have passed
        // since its last update, and the frame scheduler ticks on every frame.
        if (this.state != 2) {
            return;
        }
        if (MainCanvas.elapsedMillis - this.lastSaveTime > 15000) {
            this.lastSaveTime = MainCanvas.elapsedMillis;
            this.session.getPopup().update();
        }
        FrameScheduler.getInstance().tick();
    }
    
    protected final void paint(Graphics graphics) {
        Graphics graphics2 = null;
        Image image = null;
        // A pending capture draws into an off-screen image first
        if (MainCanvas.capturePending) {
            try {
                image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics2 = graphics;
                graphics = image.getGraphics();
            }
            catch (Error error) {
                graphics2 = null;
                MainCanvas.capturePending = false;
            }
        }
        // Once running, a stalled canvas is painted black instead of showing the screen.
        if (this.state != 0 && this.state != 1) {
            if (this.stalled) {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            else {
                this.screen.paint(graphics);
            }
        }
        else {
            // Startup spreads over successive paints. Step 0 draws nothing, step 1 records the
            // screen size, step 2 builds and shows the splash, and step 3 starts the startup
            // thread and falls through. Later steps keep the splash until state is 1 and at least
            // 500 ms have passed since step 2.
            switch (this.startupStep) {
                case 0: {
                    break;
                }
                case 1: {
                    MainCanvas.screenWidth = this.getWidth();
                    MainCanvas.screenHeight = this.getHeight();
                    break;
                }
                case 2: {
                    (this.splash = new SplashScreen()).setMessage("Starting ChatApp...");
                    this.loadStartTime = MainCanvas.elapsedMillis;
                    this.splash.paint(graphics);
                    break;
                }
                case 3: {
                    this.state = 0;
                    new StartupThread(this).start();
                }
                default: {
                    this.splash.paint(graphics);
                    if (this.state == 1 && MainCanvas.elapsedMillis - this.loadStartTime >= 500L) {
                        this.state = 2;
                        this.splash = null;
                        break;
                    }
                    break;
                }
            }
            ++this.startupStep;
        }
        if (MainCanvas.capturePending) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image then goes to a CaptureThread
            // when values[5] is "1" and to Strings otherwise.
            graphics2.drawImage(image, 0, 0, 20);
            final int parseInt = Integer.parseInt(AppSettings.values[3]);
            if (AppSettings.values[5].equals("1")) {
                new CaptureThread(this, AppSettings.values[4], image, parseInt, true).start();
                System.gc();
            }
            else {
                new Strings(this, AppSettings.values[4], image, parseInt, true).show();
            }
            MainCanvas.capturePending = false;
        }
    }
    
    public final void showOutOfMemory() {
        // Drops the session, screen and loop thread and collects garbage before building the
        // alert.
        this.session = null;
        MessengerApp.release();
        this.clearLoopThread();
        this.screen = null;
        System.gc();
        final Resources instance = Resources.getInstance();
        // A missing device property triggers a reset before the alert text reads device and build.
        if (instance.getProperty("device") == null) {
            instance.reset();
        }
        final Alert alert = new Alert("Out of Memory", "Your phone does not have enough memory to continue. Please report this to ChatApp at this address: feedback@chatapp.example, so we can fix this issue. Please make sure to include the following information: \nPhone type: " + instance.getProperty("device") + ", build: " + instance.getProperty("build") + "\n" + "For now, you can download the previous version.", null, AlertType.ERROR);
        // Timeout -2 is Alert.FOREVER, so the alert stays up until a command is chosen; command
        // types 7 and 4 are Command.EXIT and Command.OK.
        alert.setTimeout(-2);
        final Command command = new Command("Exit", 7, 1);
        alert.addCommand(command);
        final Command command2 = new Command("Download", 4, 1);
        alert.addCommand(command2);
        alert.setCommandListener(new OutOfMemoryListener(this, command, command2));
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);
        this.repaint();
        // State 1 tells paint that loading has finished.
        this.state = 1;
    }
    
    static void initApp(final MainCanvas canvas) {
        try {
            // The MIDlet must be set before any AppConfig property getter runs, since those throw
            // IllegalStateException until then.
            AppConfig.getInstance().setMidlet(AppMIDlet.getInstance());
            final Resources instance = Resources.getInstance();
            // The language file comes from the first two letters of the locale, so "de-DE" loads
            // de.txt; en.txt is the fallback.
            final String lowerCase = Resources.getLocale().substring(0, 2).toLowerCase();
            if (!instance.loadFile(lowerCase + ".txt", false)) {
                instance.loadFile("en.txt", false);
            }
            instance.loadFile("language.txt", true);
            instance.flush();
            // Only OutOfMemoryError is caught here, so an fps of 0 or a non-numeric fps propagates
            // as an exception and state stays 0.
            canvas.frameDelay = 1000 / Integer.parseInt(instance.getProperty("fps"));
            final MessengerApp instance2 = MessengerApp.createInstance(canvas);
            canvas.session = instance2;
            canvas.screen = instance2.getNavigator();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // showOutOfMemory sets state 1 itself, so the line below is skipped.
            canvas.showOutOfMemory();
            return;
        }
        canvas.state = 1;
    }
    
    static {
        // -1 until paint's startup step 1 or sizeChanged records real values.
        MainCanvas.screenWidth = -1;
        MainCanvas.screenHeight = -1;
    }
    
    public static int getElapsedMillis() {
        return MainCanvas.elapsedMillis;
    }
    
    public static int getScreenWidth() {
        return MainCanvas.screenWidth;
    }
    
    public static int getScreenHeight() {
        return MainCanvas.screenHeight;
    }
    
    public static boolean supportsPointer() {
        return MainCanvas.pointerSupported;
    }
    
    protected final void sizeChanged(final int width, final int height) {
        // Keeps the static size in step with the canvas and lets the screen react through
        // onResize.
        MainCanvas.screenWidth = width;
        MainCanvas.screenHeight = height;
        if (this.screen != null) {
            this.screen.onResize();
        }
    }
    
    static {
        MainCanvas.capturePending = false;
    }

    /* Other names of the same members, used by MainScreen. */
}
