package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.AppConfig;
import unnamed.DisplayContext;

/**
 *
 * <p>This class is responsible for downloading emoticons from the server.</p>
 * <p>Each load is handled by a newly started thread.</p>
 */
public final class EmoticonLoader {
    /**
     * The URL where the emoticons are located.
     */   
    public static final String emoticonDir   = new StringBuffer().append( AppConfig.getInstance().getResourceUrl() )
                                                     .append( "/emos/" ).toString();

    /**
     * Volatile so that load threads see changes made through setRunning.
     */
    private volatile boolean   running       = false;

    public EmoticonLoader() {
        new Vector();
        new Vector();
    }

    /**
     * Always false, so load threads are never told to cancel.
     */
    private synchronized boolean isCancelled() {
        return false;
    }

    /**
     * Loads an emoticon image from the server in a newly started thread.
     * @param displayContext The context the results are sent back to.
     * @param emoticonFileName The file name of the emoticon to be loaded.
     */
    public final void loadEmoticons( final DisplayContext displayContext, final String emoticonFileName ) {
        // Each call starts its own thread, so concurrent loads are possible.
        EmoticonLoadThread loadThread = new EmoticonLoadThread( this, emoticonFileName, displayContext );
        loadThread.start();
    }

    /**
     * Loads an emoticon image from the server in a newly started thread.
     * @param displayContext The context the results are sent back to.
     * @param emoticonFileName The file name of the emoticon to be loaded.
     */
    public final void loadEmoticonsAsync( final DisplayContext displayContext, final String emoticonFileName ) {
        EmoticonLoadAsyncThread loadThread = new EmoticonLoadAsyncThread( this, emoticonFileName, displayContext );
        loadThread.start();
    }

    static boolean isRunning( final EmoticonLoader el ) {
        return el.running;
    }

    static boolean setRunning( final EmoticonLoader el, final boolean running ) {
        el.running = running;
        return running;
    }

    static boolean checkCancelled( final EmoticonLoader el ) {
        return el.isCancelled();
    }
}
