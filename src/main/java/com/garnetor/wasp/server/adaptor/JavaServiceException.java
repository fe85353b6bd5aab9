/*
 * Subclass of JavaAdaptorException, so handlers for that type also catch it; its four constructors
 * match the parent's.
 */
package com.garnetor.wasp.server.adaptor;

public class JavaServiceException extends JavaAdaptorException {
	public JavaServiceException() { super(); }
	public JavaServiceException(String message) { super(message); }
	public JavaServiceException(String message, Throwable reason) { super(message, reason); }
	public JavaServiceException(Throwable reason) { super(reason); }
}
