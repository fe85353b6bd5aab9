package com.garnetor.wasp.tools.deployment.packagemaker;

/**
 * The package maker could not build a package: bad arguments, or a failure while reading its
 * inputs or writing the jar.
 */
public class PackageMakerException extends Exception {

    public PackageMakerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying read or write failure as the cause, preserving its stack trace.
     */
    public PackageMakerException(String message, Throwable cause) {
        super(message, cause);
    }
}
