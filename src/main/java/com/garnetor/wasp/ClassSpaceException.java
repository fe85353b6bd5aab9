package com.garnetor.wasp;

/**
 * Exception generated during class space creation.
 */
public class ClassSpaceException extends Exception {

    /**
     * Instantiates (empty constructor) for creation of a class space exception.
     */
    public ClassSpaceException() {
    }

    /**
     * Instantiates (message constructor) for creation of a class space exception.
     * @param message text for exception
     */
    public ClassSpaceException(String message) {
       // Carries a message describing why the class space could not be created.
       super(message);
    }
}
