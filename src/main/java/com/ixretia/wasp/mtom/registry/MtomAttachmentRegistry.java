package com.ixretia.wasp.mtom.registry;

/**
 * Gives the data of MTOM attachments by content id.
 */
public interface MtomAttachmentRegistry {

    /**
     * Data of the attachment with the given content id (with or without the <code>cid:</code> prefix).
     */
    byte[] getAsBinaryData(String cid) throws MtomAttachmentRegistryException;
}
