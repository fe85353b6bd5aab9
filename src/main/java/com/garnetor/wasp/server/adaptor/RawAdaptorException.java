/*
 * Exception the raw adaptor throws when starting a request, starting a reply or dispatching fails;
 * each constructor passes its message and cause on to WrappedException.
 */
package com.garnetor.wasp.server.adaptor;

import org.garnetor.util.WrappedException;

public class RawAdaptorException extends WrappedException {
    public RawAdaptorException() {
    }

    public RawAdaptorException(String message) {
        super(message);
    }

    public RawAdaptorException(String message, Throwable reason) {
        super(message, reason);
    }

    public RawAdaptorException(Throwable reason) {
        super(reason);
    }
}
