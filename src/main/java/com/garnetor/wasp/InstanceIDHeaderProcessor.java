package com.garnetor.wasp;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.webservice.Current;

/**
 * Carries the instance ID of an automatically instantiated service in the
 * {http://garnetor.com/interface}instance header: an incoming header sets the ID in the call
 * context, an outgoing message gets the ID the call context holds.
 */
public class InstanceIDHeaderProcessor implements HeaderProcessor {

    private static final QName HEADER = new QName("http://garnetor.com/interface", "instance");

    private static final String INSTANCE_ID_KEY = "wasp.service.instance.id";

    public void processInput(Message message) throws HeaderProcessingException {
        Tokenizer header;
        try {
            header = message.getHeader(HEADER);
        } catch (MultipleHeadersException e) {
            // Two or more instance headers are refused instead of one being picked.
            throw new HeaderProcessingException("Multiple instance ID headers in one message");
        }
        if (header == null) {
            return;
        }
        try {
            // Only text content is stored; a header whose first token is not content leaves the
            // context unchanged.
            if (header.next() == Tokenizer.CONTENT) {
                Current.getCallContext().getContextData().put(INSTANCE_ID_KEY, header.readContent().trim());
            }
        } catch (Exception e) {
            throw new HeaderProcessingException("Cannot read instance ID header: " + e);
        }
    }

    public void processOutput(Message message) throws HeaderProcessingException {
        // When the context holds no ID, for example because no incoming header set one, no header
        // is written.
        String instanceID = (String) Current.getCallContext().getContextData().get(INSTANCE_ID_KEY);
        if (instanceID == null) {
            return;
        }
        try {
            message.addHeader(HEADER, null, instanceID);
        } catch (Exception e) {
            throw new HeaderProcessingException("Cannot write instance ID header: " + e);
        }
    }

    public void processInputFault(Message message) {
    }

    public void processOutputFault(Message message) {
    }
}
