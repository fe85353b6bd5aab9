/*
 * Failure type for the Java adaptor, built on WrappedException with message, cause, both, or
 * neither.
 */
package com.garnetor.wasp.server.adaptor;

import org.garnetor.util.WrappedException;

public class JavaAdaptorException extends WrappedException {
	public JavaAdaptorException() { super(); }
	public JavaAdaptorException(String message) { super(message); }
	public JavaAdaptorException(String message, Throwable reason) { super(message, reason); }
	public JavaAdaptorException(Throwable reason) { super(reason); }
}
