/*
 * Unchecked exception that holds the rejected media type and returns it from
 * getUnsupportedMediaType. toString gives "Unsupported media type: " plus the type instead of the
 * default form with the class name.
 */
package com.garnetor.soap;

/**
 * Exception to report Unsupported Media Type Fault.
 *
 */
public final class UnsupportedMediaTypeException extends RuntimeException {

    String unsupportedType;

    public UnsupportedMediaTypeException(String unsupportedType) {
        super("Unsupported Media Type: " + unsupportedType);
        this.unsupportedType = unsupportedType;
    }

    public String getUnsupportedMediaType(){
        return unsupportedType;
    }

    public String toString() {
        return "Unsupported media type: " + unsupportedType;
    }

}
