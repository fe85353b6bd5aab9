/*
 * Subtype of RawAdaptorException that dispatch throws around failures of the RawService itself,
 * keeping them apart from adaptor failures.
 */
package com.garnetor.wasp.server.adaptor;

public class RawServiceException extends RawAdaptorException {
    public RawServiceException() {}

    public RawServiceException(String message) {
        super(message);
    }

    public RawServiceException(String message, Throwable reason) {
        super(message, reason);
    }

    public RawServiceException(Throwable reason) {
        super(reason);
    }
}
