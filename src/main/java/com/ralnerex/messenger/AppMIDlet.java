/*
 * Starts the MIDlet, records it in a static field for `getInstance`, and builds `AppSettings` from
 * it in `startApp`. `showStartScreen` shows a new `MainCanvas` only on its first call and later
 * re-shows the display canvas held by `MessengerApp`. `destroyApp` signs out through the navigator
 * when `MessengerApp` yields an instance.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.HandlerUIIFace;
import unnamed.MainCanvas;
import unnamed.MainScreen;

public class AppMIDlet extends MIDlet implements HandlerUIIFace {
	private static AppMIDlet instance;
	/**
	 * Static, so it stays false for the rest of the process once the first canvas is shown.
	 */
	private static boolean firstLaunch = true;
	public static AppSettings engine;
	
	
	public AppMIDlet() {
		instance = this;
	
	}
	public static AppMIDlet getInstance(){
		return instance;
	}
    public void showStartScreen() {
    	if(firstLaunch){
    		MainCanvas start = new MainCanvas();
    		Display.getDisplay(this).setCurrent(start);
    		firstLaunch = false;    		
    	}else{
    		MainScreen main = null;
    		MainCanvas canvas = MessengerApp.getInstance().getDisplay();
    		// A null canvas leaves the current screen unchanged.
    		if(canvas != null)
    			Display.getDisplay(this).setCurrent(canvas);
       	}    	
    }

    /**
     * Pause midlet.
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {
    }

    /**
     * Destroy midlet. Signs out through the navigator if the application is running.
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {
        MessengerApp app = null;
        // An `IllegalStateException` from `getInstance` is swallowed, leaving `app` null so no
        // sign-out is attempted.
        try {
            app = MessengerApp.getInstance();
        } catch (IllegalStateException ex) {
        }
        if (null != app) {
            MainScreen navigator = app.getNavigator();
            navigator.signOut();
        }
    }
    
    public void exitApp(){
    	notifyDestroyed();
    }

    public void startApp() {
        // `startApp` can run again after a pause, replacing `engine` each time.
        engine = new AppSettings(this);
    }

    
    public void resumeApp() {
    }
}
