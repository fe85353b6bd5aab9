/*
 * Exception that ProtocolRepository.getProtocolHandler declares for a protocol without a handler;
 * each of its four constructors forwards its message and cause unchanged to
 * RuntimeWrappedException.
 */
package org.garnetor.wasp;

import org.garnetor.util.RuntimeWrappedException;

public class UnknownProtocolException extends RuntimeWrappedException {

    public UnknownProtocolException() {
        super();
    }

    public UnknownProtocolException(String msg) {
        super(msg);
    }

    public UnknownProtocolException(String msg, Throwable reason) {
        super(msg,reason);
    }
    
    public UnknownProtocolException(Throwable reason) {
        super(reason);
    }
    
}
