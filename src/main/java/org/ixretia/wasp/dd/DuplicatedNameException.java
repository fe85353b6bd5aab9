package org.ixretia.wasp.dd;

/**
 * Exception thrown when deployment description already contains
 * section with given name.
 */
public class DuplicatedNameException extends Exception {

    /** Constructor. */
    public DuplicatedNameException() {
    }

    /**
     * Constructor.
     *
     * @param message Exception text.
     */
    public DuplicatedNameException(String message) {
        // Extends Exception, so it is checked. Every add method declaring it forces callers to
        // handle name clashes.
        super(message);
    }
}
