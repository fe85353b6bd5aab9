package com.garnetor.wasp.tools.deployment.packagemaker;

/**
 * Exceptions which occured while processing service classes, wsdl and so on.
 *
 */
public class PackageContentException
        extends Exception {
    /**
     * Builds the exception with no message, so getMessage() returns null; callers that log the
     * message should allow for that.
     */
    public PackageContentException() {}

    /**
     * Carries a text message describing what failed while the package content was being prepared.
     */
    public PackageContentException(String mess) {
        super(mess);
    }
}
