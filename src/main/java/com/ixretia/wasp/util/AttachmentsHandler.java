/*
 * Moves SOAP attachments between a message and the call context data of `Current`. On a request or
 * response, `Current.getProcessingType()` picks the direction: one side copies each attachment's
 * `DataHandler` from the message into an array stored under `ATTACHMENTS_CONTEXT_KEY`, and the
 * other reads that array back and adds each handler to the message as a new attachment part.
 * Request and response use opposite directions for the same processing type.
 */
package com.ixretia.wasp.util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;

public class AttachmentsHandler implements Handler {

    public static final String ATTACHMENTS_CONTEXT_KEY = "com.ixretia.wasp.handlers.AttachmentsHandler.data";
    /**
     * Passed to `toArray` so the result is typed `DataHandler[]`; when there are no attachments
     * this shared zero-length array itself is what gets stored.
     */
    private static final DataHandler[] emptyAttachmentArray = new DataHandler[]{};

    /**
     * Adds attachments from soap message to Current call context.
     */
    private void addAttachmentsToContext(final MessageContext messageContext) {
        final SOAPMessageContext smc = (SOAPMessageContext) messageContext;
        final SOAPMessage msg = smc.getMessage();
        final Iterator i = msg.getAttachments();
        final ArrayList attachmentList = new ArrayList(3);
        while (i.hasNext()) {
            try {
                attachmentList.add(((AttachmentPart) i.next()).getDataHandler());
            } catch (SOAPException e) {
                // Handler methods cannot throw checked `SOAPException`, so one failing attachment
                // aborts the whole copy as an unchecked exception and nothing is stored.
                throw new RuntimeWrappedException("error while getting DataHandler of attachment", e);
            }
        }
        // Replaces any array stored earlier under this key in the same call context.
        Current.getCallContext().getContextData().put(ATTACHMENTS_CONTEXT_KEY, attachmentList.toArray(emptyAttachmentArray));
    }

    /**
     * Adds attachments from Current call context to Message context
     */
    private void addAttachmentsToMessage(final MessageContext messageContext) {
        final SOAPMessageContext smc = (SOAPMessageContext) messageContext;
        // The cast requires the WASP message implementation, since attachment creation and adding
        // go through `WaspSOAPMessage`.
        final WaspSOAPMessage msg = (WaspSOAPMessage) smc.getMessage();
        final DataHandler[] attachments = (DataHandler[]) (Current.getCallContext().getContextData().get(ATTACHMENTS_CONTEXT_KEY));
        // Null means nothing was stored for this call, so the message is left without added
        // attachments.
        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++) {
                final DataHandler dataHandler = attachments[i];
                AttachmentPart attachmentPart = msg.createAttachmentPart(dataHandler);
                msg.addAttachmentPart(attachmentPart);
            }
        }
    }

    /**
     * Handles request.
     */
    public boolean handleRequest(MessageContext messageContext) throws SOAPFaultException {
        final int processingType = Current.getProcessingType();
        // With processing type 1 a request takes attachments from the context, while
        // `handleResponse` with the same type stores them back into the context.
        if (processingType == 1) {
            addAttachmentsToMessage(messageContext);
        } else {
            addAttachmentsToContext(messageContext);
        }
        return true;
    }

    /**
     * Handles response.
     */
    public boolean handleResponse(MessageContext messageContext) {
        final int processingType = Current.getProcessingType();
        if (processingType == 1) {
            addAttachmentsToContext(messageContext);
        } else {
            addAttachmentsToMessage(messageContext);
        }
        return true;
    }

    /**
     * Does nothing
     */
    public boolean handleFault(MessageContext messageContext) {
        // Returning true lets JAX-RPC fault processing continue through the handler chain.
        return true;
    }

    /**
     * Does nothing
     */
    public void init(HandlerInfo config) {
    }

    public QName[] getHeaders() {
        return new QName[]{};
    }

    /**
     * Does nothing
     */
    public void destroy() {
    }

    /**
     * Helper function, which registers this handler
     * @param proc Processing to which this handler will be inserted.
     */
    public static void registerAttachmentsHandler(Processing proc) {
        proc.getHandlers().insert(new AttachmentsHandler());
    }
}
