/*
 * A second subclass of XMLAdaptorException, sibling to the stop exception, so catching the parent
 * also catches it; constructors only forward message and cause.
 */
package com.garnetor.wasp.server.adaptor;

public class XMLServiceException extends XMLAdaptorException {

    public XMLServiceException() {
        super();
    }

    public XMLServiceException(String message) {
        super(message);
    }

    public XMLServiceException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    public XMLServiceException(Throwable rootCause) {
        super(rootCause);
    }

}
