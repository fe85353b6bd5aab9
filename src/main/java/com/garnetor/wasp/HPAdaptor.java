package com.garnetor.wasp;

import com.ixretia.wasp.webservice.CurrentImpl;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.Current;

/**
 * This class is a wrapper for HProcessor classes which process SOAP headers on both
 * side (server, client). This class is registered as handlerChain for ServiceDefinition.
 */
public abstract class HPAdaptor extends GenericHandler {

    /**
     * A headers QName which are understanded by this processor
     */
    private QName[] understandHeaders;

    /**
     * Instance of HProcessor, which processes this class
     */
    protected HProcessor instanceHP;

    /**
     * Name of the header
     */
    private String httpHeaderName;

    /**
     * Value which says, that there is no header
     */
    private String noHeaderValue;

    /**
     * Staore the current porcessing type
     */
    private int processingType;

    /**
     * Starting at -1 marks the processing type as not yet read; it is fetched from Current on
     * first use and then fixed for this adaptor instance.
     */
    public HPAdaptor(HProcessor instanceHP, String httpHeaderName, String noHeaderValue, QName[] undestandHeaders) {
        this.noHeaderValue = noHeaderValue;
        this.instanceHP = instanceHP;
        this.httpHeaderName = httpHeaderName;
        this.understandHeaders = undestandHeaders;
        processingType = -1;
    }

    private int getProcessingType() {
        if (processingType == -1) {
            processingType = Current.getProcessingType();
        }
        return processingType;
    }

    /**
     * Get a HProcessor instace associated with this adaptor
     */
    protected HProcessor getHPInstance() {
        return instanceHP;
    }

    /**
     * Getthe headers understood by this adaptor
     */
    public QName[] getHeaders() {
        return understandHeaders;
    }

    /**
     * Handles intercepting request (both sides)
     */
    public boolean handleRequest(MessageContext context) {
        try {
            // Type 1 is handled as the client side; any other value is treated as the server side.
            if (getProcessingType() == 1) {
                processClientOutput(context);
                // After outgoing processing, noHeader is called when the processor reports that it
                // created no header.
                if (!instanceHP.wasHeaderCreated()) {
                    noHeader(context);
                }
                return true;
            } else { // it is on a server side
                // The server reads incoming headers only when the message context carries the
                // header-present property.
                if (isThereHeader(context)) {
                    processServerInput(context);
                }
                return true;
            }
        } catch (HeaderProcessingException e) {
            throw new JAXRPCException("Error while processing handleRequest", e);
        }
    }

    /**
     * Handles intercepting response (both sides)
     */
    public boolean handleResponse(MessageContext context) {
        try {
            if (getProcessingType() == 1) {
                if (isThereHeader(context)) {
                    processClientInput(context);
                }
                return true;
            } else { // ...it is on a server side
                processServerOutput(context);
                if (!instanceHP.wasHeaderCreated()) {
                    noHeader(context);
                }
                return true;
            }
        } catch (HeaderProcessingException e) {
            throw new JAXRPCException("Error while processing handleRequest", e);
        }
    }

    /**
     * Handles intercepting fault (both sides)
     */
    public boolean handleFault(MessageContext context) {
        // Faults without the header-present property are passed on untouched, on either side.
        if (!isThereHeader(context)) {
            return true;
        }
        try {
            if (getProcessingType() == 1) {
                if (!isThereHeader(context)) {
                    return true;
                }
                // The fault message is converted as input on the client and as output on the
                // server.
                instanceHP.processInputFault(convertMessage(context, true));
            } else { // it is on a server side
                instanceHP.processOutputFault(convertMessage(context, false));
                if (!instanceHP.wasHeaderCreated()) {
                    noHeader(context);
                }
            }
            return true;

        } catch (HeaderProcessingException e) {
            throw new JAXRPCException("Error while processing handleRequest", e);
        }
    }

    public void init(HandlerInfo config) {
        super.init(config);
    }

    private void noHeader(MessageContext messageContext) {
    }

    /**
     * Only the presence of the property counts; its value is never read.
     */
    private boolean isThereHeader(MessageContext messageContext) {
        if (messageContext.containsProperty("MessageSourceImpl.headerPresent")) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract void processServerInput(MessageContext messageContext)
            throws HeaderProcessingException;

    protected abstract void processClientOutput(MessageContext messageContext)
            throws HeaderProcessingException;

    protected abstract void processServerOutput(MessageContext messageContext)
            throws HeaderProcessingException;

    protected abstract void processClientInput(MessageContext messageContext)
            throws HeaderProcessingException;

    /**
     * Converts SAAJ message to internal X-RPC message
     */
    protected Message convertMessage(MessageContext msgcontext, boolean isInput) {
        WaspSOAPMessage saajMess = (WaspSOAPMessage) ((SOAPMessageContext) msgcontext).getMessage();
        return MessageConvertor.convertSOAPMessage(saajMess, isInput, false);
    }

    /**
     * Gets calls context map.
     */
    protected Map getCallContextData(MessageContext context) {
        // Expects the context to carry the thread-locals under this key; if the property is
        // missing, dereferencing it throws NullPointerException.
        CurrentImpl.ThreadLocals threadLocals =
                (CurrentImpl.ThreadLocals) context.getProperty("core.current.threadlocals");
        return threadLocals.callContext.getContextData();
    }
}
