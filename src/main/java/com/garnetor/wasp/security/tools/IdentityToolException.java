/*
 * Exception built on WrappedException that carries a reason, a cause, or both; each constructor
 * passes its arguments straight to the matching superclass constructor.
 */
package com.garnetor.wasp.security.tools;

import org.garnetor.util.WrappedException;

/**
 * IdentityToolException. Thrown when an error occurs
 */
public class IdentityToolException extends WrappedException {
    
    public IdentityToolException() {
    }
    
    
    public IdentityToolException(String reason) {
        super(reason);
    }
    
    
    public IdentityToolException(String reason, Throwable e) {
        super(reason, e);
    }
    
    
    public IdentityToolException(Throwable e) {
        super(e);
    }
}
