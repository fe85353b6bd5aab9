/* Stand-in for the JDK's removed sun.io converter API (used by GarnetorImplementationStreamReaderWriterFactory). */
package sun.io;

import java.io.CharConversionException;

/** Input that cannot be converted; the converter's badInputLength tells how long it is. */
public class MalformedInputException extends CharConversionException {

    public MalformedInputException() {
    }
}
