package org.garnetor.wasp.serialization;

import org.garnetor.util.RuntimeWrappedException;

/**
 * This exception is thrown when there is no serialization method found.
 */
public class NoConversionException extends RuntimeWrappedException {

    /**
     * Thrown when no conversion method is found for a value. Unchecked, since it extends
     * RuntimeWrappedException.
     */
    public NoConversionException() {
        super();
    }

    public NoConversionException(String reason) {
        super(reason);
    }

    /**
     * Wraps the underlying failure as the cause.
     */
    public NoConversionException(Throwable cause) {
        super(cause);
    }

    public NoConversionException(String reason, Throwable cause) {
        super(reason, cause);
    }

}
