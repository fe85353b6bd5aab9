package com.garnetor.soap;

/**
 * Signals that the given arguments are not acceptable.
 */
public final class BadArgumentsException extends java.lang.Exception {

	/**
	 * Constructs a BadArgumentsException with the specified detail message.
	 * @param msg the detail message.
	 */
	public BadArgumentsException(String msg) {
		// The message may be null; Exception stores it as given.
		super(msg);
	}
}
