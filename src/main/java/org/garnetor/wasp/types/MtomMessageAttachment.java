package org.garnetor.wasp.types;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Message attachment for the MTOM technology.
 *
 * @see org.garnetor.wasp.types.MessageAttachment
 */
public class MtomMessageAttachment extends MessageAttachment {

    //-- Static methods
    
    /**
     * Constructs new MTOM attachment with data from a file.
     * 
     * @throws IOException 
     * @throws FileNotFoundException if file does not exist
     * @throws NullPointerException if passed parameter equals null
     */
    public static MtomMessageAttachment valueOf(final File file)
        throws IOException
    {
        // Explicit check, so a null file fails here with a clear message and not inside
        // FileInputStream.
        if(file == null) {
            throw new NullPointerException("Parameter 'file' must not be null");
        }
        final MtomMessageAttachment    mma = new MtomMessageAttachment();

        // The stream is opened at once and left open; a missing file throws FileNotFoundException
        // before any attachment is returned.
        mma.setData(new FileInputStream(file));

        return mma;
    }

    /**
     * Constructs new MTOM attachment with data from a byte array.
     * 
     * @throws NullPointerException if passed parameter equals null
     */
    public static MtomMessageAttachment valueOf(final byte[] bytes) {
        // A null array fails with NullPointerException on bytes.length, before the three-argument
        // checks run.
        return valueOf(bytes, 0, bytes.length);
    }

    /**
     * Constructs new MTOM attachment with data from a byte array,
     * starting at certain offset and with given length.
     * 
     * @throws NullPointerException if bytes is null
     * @throws IllegalArgumentException if off < 0 or len < 0
     */
    public static MtomMessageAttachment valueOf(final byte[] bytes,
                                                final int off,
                                                final int len)
    {
        if(bytes == null) {
            throw new NullPointerException("Parameter 'bytes' must not be null");
        }
        // Only negative values are checked here; if off + len exceeds the array length,
        // ByteArrayInputStream does not throw but reads only up to the end of the array.
        if( off < 0) {
            throw new IllegalArgumentException("Parameter 'off' must not be negative");
        }
        if (len <0) {
            throw new IllegalArgumentException("Parameter 'len' must not be negative");
        }
        final MtomMessageAttachment mma = new MtomMessageAttachment();
        // setData declares IOException, which is not expected for a new attachment.
        try {
            // The stream wraps the caller's array without copying it, so later changes to the
            // array show up in the attachment data.
            mma.setData(new java.io.ByteArrayInputStream(bytes, off, len));
        } catch(final IOException e) {
            // A new attachment has no delegate, so setData cannot reach an I/O call; any
            // IOException here is wrapped as unchecked.
            throw new RuntimeWrappedException("Internal error: new attachment with set implementation", e);
        }

        return mma;
    }

}
