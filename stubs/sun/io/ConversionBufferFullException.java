/* Stand-in for the JDK's removed sun.io converter API (used by GarnetorImplementationStreamReaderWriterFactory). */
package sun.io;

import java.io.CharConversionException;

/** The output buffer of a converter is full. */
public class ConversionBufferFullException extends CharConversionException {

    public ConversionBufferFullException() {
    }
}
