package org.garnetor.webservice.client;

import org.garnetor.util.WrappedException;

/**
 * Failure of a WebServiceLookup call. Any underlying exception is carried through the
 * WrappedException constructors.
 */
public class WebServiceLookupException extends WrappedException {
    /**
     * Creates a new <code>WebServiceLookupException</code> object.
     */
    public WebServiceLookupException() {
        // Carries neither a message nor a wrapped reason.
        super();
    }

    /**
     * Creates a new <code>WebServiceLookupException</code> with the specified
     * message.
     *
     * @param message a detail message.
     */
    public WebServiceLookupException(String message) {
        super(message);
    }

    /**
     * Creates a new <code>WebServiceLookupException</code> with the specified
     * message by wrapping the specified reason exception.
     *
     * @param message a detail message.
     * @param reason The reason exception to be wrapped (<i>can be <code>null
     *               </code></i>).
     */
    public WebServiceLookupException(String message, Throwable reason) {
        super(message, reason);
    }

    /**
     * Creates a new <code>WebServiceLookupException</code> by wrapping the
     * specified reason exception.
     *
     * @param reason The reason exception to be wrapped (<i>can be <code>null
     *               </code></i>).
     */
    public WebServiceLookupException(Throwable reason) {
        super(reason);
    }
}
