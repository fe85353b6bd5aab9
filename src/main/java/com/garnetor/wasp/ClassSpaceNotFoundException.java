/*
 * Unchecked exception whose message is the class space id that was not found.
 */
package com.garnetor.wasp;

public class ClassSpaceNotFoundException extends RuntimeException {
    public ClassSpaceNotFoundException(String name) {
        super(name);
    }
}
