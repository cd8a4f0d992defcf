package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AppContext;
import unnamed.Form;
import unnamed.RecordStore;

/**
 * Cache used for downloading and storing Display Pictures.
 * 
 * <p>Instance of this class takes care of fetching the Display picture 
 * using <code>MessageUtils</code>. All the Display pictures are cached
 * in memory as <code>javax.microedition.lcdui.Image</code> object.</p>
 * 
 * <p>Byte array representation of Display Picture is stored in <code>RecordStore</code>.</p>
 * 
 * @see MessageUtils a utility class with methods for network retreival of picture
 */
public final class ImageCache {
    private final Hashtable   pendingImages;
    private final AppContext  imageCache;
    private final AppContext  byteCache;
    private final RecordStore recordStore;
    private final ImageLoader loader;
    private Vector            pendingUrls;
    private Image             noPhoto;
    private Image             blankImage;

    private ImageCache(final int recordStoreSize,final int byteCacheSize) {
        byteCache = new AppContext(byteCacheSize);
        // At most 50 scaled images are kept, while byteCache is bounded by byteCacheSize.
        imageCache = new AppContext(50 );
        recordStore = new RecordStore( recordStoreSize, "ebuddyimagecache" );
        loader = new ImageLoader(this);
        pendingImages = new Hashtable();
        noPhoto = Resources.getInstance().loadImage( "/no_dp" );
        // The placeholder is 9/10 of the screen width in both sides, e.g. 240 wide gives 216x216.
        // Loaded pictures are scaled to the same size.
        int baseDPSize = Form.screenWidth * 9 / 10;
        noPhoto = Resources.scaleImage( noPhoto, baseDPSize, baseDPSize );
        blankImage = createBlank( noPhoto.getWidth(), noPhoto.getHeight() );
        pendingUrls = new Vector();
    }

    public ImageCache() {
        // 512000 for the record store and 256000 for the byte cache.
        this(512000, 256000);
    }

    /**
     * Returns the user's DP from record store as byte array.
     * @return display picture as byte array
     */
    public final byte[] getDisplayPicture() {
        return recordStore.read( "mydisplaypicture" );
    }

    /**
     * Stores image as byte array to a record store
     * @param img_ - jpeg encoded image
     */
    public final void setDisplayPicture( final byte[] img_ ) {
        recordStore.write( "mydisplaypicture", img_ );
    }

    /**
     * Removes the user's DP from the record store
     */
    public final void clearDisplayPicture() {
        recordStore.delete( "mydisplaypicture" );
    }

    private synchronized void notifyWaiters( final String url ) {
        for ( int i = 0; i < pendingUrls.size(); ++i ) {
        	pendingUrls.elementAt( i );
        }
    }

    /*
     * Clear the byte cache, image cache, 
     * record store and pending images
    */
    public final void clear(){
        imageCache.clear();
        byteCache.clear();
        recordStore.clear();
        pendingImages.clear();
    }
    
    /**
     * Returns the cached image for the url. If the image is not available yet,
     * fetching it is started and the scaled <code>no_dp</code> image is returned.
     * 
     * @param url_
     * @return Image object corresponding to the url provided. If image is not
     *         cached scaled version of <code>no_dp</code> image is returned
     */
    public final Image getImage( final String url_ ) {
        Image image;
        final int size = noPhoto.getWidth();
        final int height = noPhoto.getHeight();

        if ( url_ != null ) {
            // A pending url returns the placeholder without starting another fetch.
            if ( ( image = (Image) imageCache.get( url_ ) ) != null || ( image = (Image) pendingImages
                    .get( url_ ) ) != null ) {
                return image;
            }

            if ( url_ == null ) {
                throw new IllegalArgumentException( "URL can not be null!" );
            }

            byte[] data = null;
            // Only a miss in the byte cache starts a fetch and marks the url as pending.
            if ( ( data = (byte[]) byteCache.get( url_ ) ) == null ) {
                loader.fetch( url_ ); // get image
                pendingImages.put( url_, noPhoto );
            }
            // With cached bytes, the image is decoded and scaled on the spot and then cached;
            // arrays of length 1 or less are not decoded.
            if ( data != null && data.length > 1 ) { // data present and not corrupted
                final Image newImage = Image.createImage( data, 0, data.length );
                if ( ( image = Resources.scaleImage( newImage, size, height ) ) != null ) {
                    imageCache.put( url_, image );
                    return image;
                }
            }
        }
        return noPhoto;
    }

    /**
     * Creates a blank image of input dimensions
     * 
     * @param width
     * @param height
     * @return a blank Image
     */
    private static Image createBlank( final int width, final int height ) {
        final int[] data = new int[width * height];
        // ARGB with partial alpha, drawn with processAlpha true.
        final int c = 0xBFF0F0F0;
        for ( int i = 0; i < width * height; ++i ) {
            data[i] = c;
        }
        return Image.createRGBImage( data, width, height, true );
    }

    /**
     * Returns blank image of dimensions close to standard display picture size
     * @return image object
     */
    public final Image getBlankImage() {
        return blankImage;
    }

    static RecordStore getRecordStore( final ImageCache imageCache_ ) {
        return imageCache_.recordStore;
    }

    static byte[] passBytes( final ImageCache imageCache_, final byte[] bytes_ ) {
        return bytes_;
    }

    static void storeLoaded( final ImageCache imageCache_, final String url_, final byte[] data ) {
        imageCache_.byteCache.put( url_, data );
        // A null value for the url means the next getImage decodes the picture from byteCache.
        imageCache_.imageCache.put( url_, null );
        imageCache_.pendingImages.remove( url_ );
        imageCache_.notifyWaiters( url_ );
    }

    /**
     * Drops the decoded pictures and the pending marks, so the next getImage reads them again
     * (after a new sign-in the contacts' pictures may have changed).
     */
    public final synchronized void reload() {
        imageCache.clear();
        byteCache.clear();
        pendingImages.clear();
    }
}
