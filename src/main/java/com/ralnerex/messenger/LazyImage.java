package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.Storage;

/**
 * The <code>LazyImage</code> class represents a Handler for loading of images.
 * Image can be loaded either from a file in current Jar file or from the storage.
 * The image is loaded on first use and kept until it is unloaded.
 */

public final class LazyImage {
    private Image         image;
    private final String  path;
    private final int     offset;
    /**
     * True reads from Storage by path; false reads the path as a resource from the jar.
     */
    private final boolean fromStore;

    /**
     * Creates an LazyImage from specified path given the mode to read the image i.e. fromStore
     * @param path_
     * @param fromStore_
     * @param offset_
     */
    public LazyImage( final String path_, final boolean fromStore_, final int offset_ ) {
        path = path_;
        offset = offset_;
        fromStore = fromStore_;
    }

    /**
     * Set image instance to null so that the object is marked as collectible by the Garbage collector thread
     */
    public final void unload() {
        image = null;
    }

    /**
     * Returns the instance of the image associated with this LazyImage instance.
     * The associated image is an instance of immutable <code>Image</code> class.
     * If the image is not loaded fresh image is loaded from the Jar file
     * or from the storage of the MIDlet.
     * @return <code>javax.microedition.lcdui.Image</code> class
     */
    public final Image getImage() {
        if ( image == null ) {
            InputStream bin = null;
            try {
                if ( fromStore ) {
                    byte[] data = null;
                    if ( ( data = Storage.read( path ) ) != null )
                        bin = new ByteArrayInputStream( data );
                } else {
                    bin = AppMIDlet.getInstance().getClass().getResourceAsStream( path );
                }
                if ( bin == null ) {
                	// When no source is found, image stays null and is looked for again on the
                	// next call.
                	return image;
                }
                DataInputStream dis = new DataInputStream( bin );
                // The data holds a UTF string and then an int length before the image bytes,
                // starting at offset.
                dis.skip( offset );
                dis.readUTF();
                int numBytes = dis.readInt();
                byte[] imageData = new byte[numBytes];
    
                int offsetIndex = 0;
                // read may return fewer bytes than asked, so the loop keeps reading until numBytes
                // are in. A return of -1 at end of stream ends the read as an IOException.
                while ( numBytes > 0 ) {
                    int read = dis.read( imageData, offsetIndex, numBytes );
                    if ( read == -1 ) {
                        throw new EOFException();
                    }
                    numBytes -= read;
                    offsetIndex += read;
                }
                image = Image.createImage( imageData, 0, imageData.length );
            } catch ( IOException e ) {
            } finally {
                if ( bin != null ) {
                    try {
                        bin.close();
                    } catch ( IOException e ) {
                    }
                }
            }
        }
        return image;
    }
}
