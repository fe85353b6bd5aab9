/*
 * Serves as the general exception type of the adaptor contract; its four constructors hand an
 * optional message and root cause straight to WrappedException.
 */
package com.garnetor.wasp.server.adaptor;

import org.garnetor.util.WrappedException;

public class XMLAdaptorException extends WrappedException {

    public XMLAdaptorException() {
        super();
    }

    public XMLAdaptorException(String message) {
        super(message);
    }

    public XMLAdaptorException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    public XMLAdaptorException(Throwable rootCause) {
        super(rootCause);
    }

}
