/*
 * Gives adaptor code a distinct exception type to catch apart from its parent; because it is a
 * subclass, its catch clause must come first.
 */
package com.garnetor.wasp.server.adaptor;

public class XMLAdaptorStopException extends XMLAdaptorException {

    public XMLAdaptorStopException() {
        super();
    }

    public XMLAdaptorStopException(String message) {
        super(message);
    }

    public XMLAdaptorStopException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    public XMLAdaptorStopException(Throwable rootCause) {
        super(rootCause);
    }

}
