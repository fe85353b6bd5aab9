/*
 * A delegating WaspSOAPMessage that holds the transport input and output messages belonging to one
 * wrapped message and closes them when the message is released. Every SOAP, attachment, MIME
 * header and SOAPAction method passes straight through to the wrapped instance. Only release adds
 * behaviour: it closes the streams first and then releases the wrapped message.
 */
package com.ixretia.wasp.soap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Delegation wrapper for WaspSOAPMessage. The wrapper simply ensures that input and output streams are closed when reaming
 * wrapped WaspSOAPMessage is released.
 */
public class WaspSOAPMessageClosingWrapper extends WaspSOAPMessage {
    /**
     * Target of every delegated call; it is not null-checked, so passing null only fails on the
     * first call.
     */
    private WaspSOAPMessage wrapped;
    /**
     * May be null; release then skips closing it.
     */
    private InputMessage input;
    /**
     * May be null, as with input.
     */
    private OutputMessage output;

    public WaspSOAPMessageClosingWrapper(WaspSOAPMessage wrapped, InputMessage input, OutputMessage output) {
        this.wrapped = wrapped;
        this.input = input;
        this.output = output;
    }

    /**
     * Closes input, then output, then releases the wrapped message. An IOException from either
     * close is rethrown unchecked, and the steps after it do not run.
     */
    public void release() {
        // close input an output streams
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // Wraps the checked IOException because release declares no checked exceptions.
                throw new RuntimeWrappedException(e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        // release wrapped message
        wrapped.release();
    }

    public String getXMLProtocol() {
        return wrapped.getXMLProtocol();
    }

    public MessageFactory getMessageFactory() {
        return wrapped.getMessageFactory();
    }

    public String getContentDescription() {
        return wrapped.getContentDescription();
    }

    public void setContentDescription(String description) {
        wrapped.setContentDescription(description);
    }

    public SOAPPart getSOAPPart() {
        return wrapped.getSOAPPart();
    }

    public void removeAllAttachments() {
        wrapped.removeAllAttachments();
    }

    public int countAttachments() {
        return wrapped.countAttachments();
    }

    public Iterator getAttachments() {
        return wrapped.getAttachments();
    }

    public Iterator getAttachments(MimeHeaders headers) {
        return wrapped.getAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return wrapped.getAttachment(element);
    }

    public void removeAttachments(MimeHeaders headers) {
        wrapped.removeAttachments(headers);
    }

    public void addAttachmentPart(AttachmentPart attachmentPart) {
        wrapped.addAttachmentPart(attachmentPart);
    }

    public AttachmentPart createAttachmentPart() {
        return wrapped.createAttachmentPart();
    }

    public AttachmentPart createAttachmentPart(DataHandler dataHandler) {
        return wrapped.createAttachmentPart(dataHandler);
    }

    public javax.xml.soap.MimeHeaders getMimeHeaders() {
        return wrapped.getMimeHeaders();
    }

    public AttachmentPart createAttachmentPart(Object content, String contentType) {
        return wrapped.createAttachmentPart(content, contentType);
    }

    public void saveChanges() throws SOAPException {
        wrapped.saveChanges();
    }

    public boolean saveRequired() {
        return wrapped.saveRequired();
    }

    public void writeTo(OutputStream out) throws SOAPException, IOException {
        wrapped.writeTo(out);
    }

    public String getSOAPAction() {
        return wrapped.getSOAPAction();
    }

    public void setSOAPAction(String soapAction) {
        wrapped.setSOAPAction(soapAction);
    }

    public String getAttachmentType() {
        return wrapped.getAttachmentType();
    }

    public void setAttachmentType(String attachmentType) {
        wrapped.setAttachmentType(attachmentType);
    }

    /**
     * Returns the wrapped message's own copy rather than a new wrapper, so releasing the copy does
     * not close these streams.
     */
    public Object clone() {
        return wrapped.clone();
    }

}
