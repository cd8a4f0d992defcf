package com.ralnerex.messenger;

import unnamed.MessageUtils;

/**
 * @description This class implements <code>Runnable</code> to provide caching
 *              of images requested by the Messenger application. As an image
 *              cache the <code>RecordStore</code> is used.
 */
final class ImageCacheTask implements Runnable {
    private final String  key;
    private final Integer retries;
    private final ImageLoader owner;

    /**
     * Creates a task fetching the image at the given url
     * @param url_
     * @param retries_
     */
    ImageCacheTask( final ImageLoader owner_, final String url_, final Integer retries_ ) {
        owner = owner_;
        key = url_;
        retries = retries_;
    }

    /*
     * Downloads the image if it is not stored yet and passes it to the cache.
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        boolean doSleep = false;

        try {
            byte[] data;
            data = ImageCache.getRecordStore( ImageLoader.getImageCache( owner ) ).read( key );
            // The download runs only when the record store has no copy; empty downloads are
            // neither stored nor marked as loaded.
            if ( data == null && ( data = MessageUtils.download( key, true ) ) != null && data.length > 0 ) {
                data = ImageCache.passBytes( ImageLoader.getImageCache( owner ), data );
                ImageCache.getRecordStore( ImageLoader.getImageCache( owner ) ).write( key, data );
                doSleep = true;
            }
            if ( data != null && data.length > 0 ) {
                ImageCache.storeLoaded(ImageLoader.getImageCache(owner ), key, data );
                // A successful load clears the retry count for the url.
                ImageLoader.getRetries( owner ).remove( key );
            }
        } catch ( final Exception e ) {
            // Each failure increases the retry count for the url, starting at 1.
            ImageLoader.getRetries(owner).put( key, ( retries == null ? new Integer( 1 ) : new Integer( retries.intValue() + 1 ) ) );
        }
        // The url leaves the pending list whether the load worked or failed.
        ImageLoader.getPending( owner ).removeElement( key );

        if ( doSleep ) {
            try {
                // Sleeps only after a network download, which spaces out repeated downloads on
                // this thread.
                Thread.sleep( 2000 );
            } catch ( InterruptedException e ) {
            }
        }
    }
}
