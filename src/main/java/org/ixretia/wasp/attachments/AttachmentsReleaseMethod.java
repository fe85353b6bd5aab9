package org.ixretia.wasp.attachments;

import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Values determining when attachments are released.
 */
public final class AttachmentsReleaseMethod {

    /**
     * Release attachments when no attachment stream is open.
     */
    public final static AttachmentsReleaseMethod NO_OPEN_ATTACHMENT_STREAM = new AttachmentsReleaseMethod("release.attachment.method.no.open.attachment.stream");
    /**
     * Release attachments when all attachments have been used.
     */
    public final static AttachmentsReleaseMethod ALL_ATTACHMENTS_USED = new AttachmentsReleaseMethod("release.attachment.method.all.attachments.use");
    /**
     * Context data key to get AttachmentsReleaseMethod
     */
    public final static String ATTACHMENTS_RELEASE_METHOD = "wasp.attachments.release.method";

    /**
     * Text returned by toString; each constant has its own value.
     */
    private String value;

    /**
     * This class serves for enumeration.
     * @param value Holds the name of constant term.
     */
    private AttachmentsReleaseMethod(String value) {
        this.value = value;
    }

    /**
     *
     * @return Actual value in the object
     */
    public String toString() {
        return value;
    }

    /**
     * Set the given method to context data key ATTACHMENTS_RELEASE_METHOD in ServiceClient
     * 
     * @param serviceClient ServiceClient
     * @param method AttachmentsReleaseMethod constant
     */
    public static void setReleaseAttachmentMethod(ServiceClient serviceClient, AttachmentsReleaseMethod method) {
        // Both arguments are checked before anything is written, so a null never reaches the
        // context data.
        if (serviceClient == null) { throw new NullPointerException("Parameter 'serviceClient' must not be null"); }
        if (method == null) { throw new NullPointerException("Parameter 'method' must not be null"); }
        // Stores the constant itself, not its string value, and replaces any method set earlier on
        // this client.
        serviceClient.getContext().getContextData().put(ATTACHMENTS_RELEASE_METHOD, method);
    }
}
