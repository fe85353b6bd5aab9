package com.garnetor.soap;

/**
 * Exception to report SOAP ProcedureNotPresent fault.
 *
 *
 */
public final class ProcedureNotPresentException extends Exception {

    /**
     * Signals that the requested procedure is not present in the service.
     */
    public ProcedureNotPresentException(String message) {
        super(message);
    }

}
