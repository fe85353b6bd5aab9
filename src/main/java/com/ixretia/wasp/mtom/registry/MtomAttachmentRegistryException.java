package com.ixretia.wasp.mtom.registry;

/**
 * Thrown when an MTOM attachment cannot be found or read.
 */
public class MtomAttachmentRegistryException extends Exception {

    /**
     * Without a cause when no part has the content id, with one when reading a found part fails.
     */
    public MtomAttachmentRegistryException(String message) {
        super(message);
    }

    public MtomAttachmentRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
