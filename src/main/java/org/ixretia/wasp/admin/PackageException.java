/*
 * Exception for package repository operations, built from a message, an underlying cause, both or
 * neither.
 */
package org.ixretia.wasp.admin;

import org.garnetor.util.WrappedException;

public class PackageException extends WrappedException {
    
    public PackageException() {}
    
    public PackageException(String message) {
        super(message);
    }

    public PackageException(Throwable reason) {
        super(reason);
    }

    public PackageException(String message, Throwable reason) {
        super(message, reason);
    }

}
