/*
 * Runs background tasks one at a time, oldest first, on one worker thread of the shared instance.
 * enqueue appends to pending and starts a worker only when none exists; run executes the head task
 * and then moves it to done. When pending stays empty, the worker frees memory, sleeps 200 ms and
 * exits.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.BackgroundTask;

/**
 * A queue for background tasks which will be performed on separate thread.
 */
final class BackgroundTaskQueue implements Runnable {
    private Thread                worker;
    private Vector pending = new Vector();
    private Vector done    = new Vector();

    private BackgroundTaskQueue() {
    }

    private static BackgroundTaskQueue instance;

    public static synchronized BackgroundTaskQueue getInstance() {
        if ( instance == null ) {
            instance = new BackgroundTaskQueue();
        }
        return instance;
    }

    public final void run() {
        while ( true ) {
            if ( !pending.isEmpty() ) {
                BackgroundTask task = (BackgroundTask) pending.firstElement();

                try {
                    task.execute();
                } catch ( RuntimeException e ) {
                    // A failing task is done as well, so the worker goes on with the next one.
                }
                pending.removeElement( task );
                done.addElement( task );

                continue;
            }

            this.gc();

            try {
                Thread.sleep( 200 );
            } catch ( InterruptedException e ) {
            }

            // enqueue holds the same lock, so a task added during the sleep is either seen here or
            // finds worker null and starts a new thread.
            synchronized ( this ) {
                if ( !pending.isEmpty() ) {
                    continue;
                }
                worker = null;
            }
            break;
        }
    }

    private void gc() {
        System.gc();

        final Runtime rs = Runtime.getRuntime();

        // drop finished tasks while free memory is below 5 KB
        for ( int i = 0; i < done.size() && rs.freeMemory() < 5 * 1024; i++ ) {
            final BackgroundTask task = (BackgroundTask) done.elementAt( i );
            if ( task.canRelease() ) {
                // Stepping i back keeps the element that shifts into slot i from being skipped.
                done.removeElementAt( i-- );
                System.gc();
            }
        }
    }

    protected final synchronized void enqueue( final BackgroundTask task ) {
        pending.addElement( task );

        if ( worker == null ) {
            worker = new Thread( this );
            worker.start();
         }
    }
}
