/*
 * Resolves MTOM content ids against the attachment parts of one received SOAP message. It returns
 * the data of the matching part as a byte array, or throws MtomAttachmentRegistryException when no
 * part matches or the data cannot be read.
 */
package com.ixretia.wasp.mtom.registry;

import com.ixretia.wasp.mtom.MtomXopHelper;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * MTOM attachment registry over the attachment parts of a received message.
 */
public class InputMtomAttachmentRegistry implements MtomAttachmentRegistry {

    private SOAPMessage message;

    public InputMtomAttachmentRegistry(SOAPMessage message) {
        this.message = message;
    }

    public byte[] getAsBinaryData(String cid) throws MtomAttachmentRegistryException {
        String id = cid;
        // A "cid:" reference is compared without its scheme, so "cid:a@b" looks up the part whose
        // id is a@b.
        if (id.startsWith("cid:")) {
            id = id.substring(4);
        }
        for (Iterator it = message.getAttachments(); it.hasNext();) {
            AttachmentPart part = (AttachmentPart) it.next();
            String partId = part.getContentId();
            // Content-ID headers carry angle brackets, so stripping them lets "<a@b>" match "a@b".
            if (partId != null && partId.startsWith("<") && partId.endsWith(">")) {
                partId = partId.substring(1, partId.length() - 1);
            }
            // Only the first part with an equal id is read.
            if (id.equals(partId)) {
                try {
                    return MtomXopHelper.inputStreamToByteArray(part.getDataHandler().getInputStream());
                } catch (SOAPException e) {
                    throw new MtomAttachmentRegistryException("Cannot read attachment " + cid, e);
                } catch (IOException e) {
                    throw new MtomAttachmentRegistryException("Cannot read attachment " + cid, e);
                }
            }
        }
        throw new MtomAttachmentRegistryException("No attachment with content id " + cid);
    }
}
