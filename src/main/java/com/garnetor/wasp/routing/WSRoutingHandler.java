/*
 * Connects the WS-Routing header processor to the JAX-RPC handler chain through HPAdaptor. On both
 * client and server, an outgoing message gets an rp:path header only when the call context holds
 * "addressing.output". On both sides, an incoming message has its rp:path header parsed and turned
 * into addressing input. Each handler owns one WSRoutingHeaderProcessor, created in the
 * constructor and used for every message it handles.
 */
package com.garnetor.wasp.routing;

import com.garnetor.wasp.HPAdaptor;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Concrete handler based on HPAdaptor that deals with WS-Routing.
 */
public class WSRoutingHandler extends HPAdaptor {

    private WSRoutingHeaderProcessor hp;

    /**
     * The processor given to the superclass is fetched back with getHPInstance, so hp and the
     * superclass refer to the same instance. The QName array holds the rp:path element name.
     */
    public WSRoutingHandler() {
        super(new WSRoutingHeaderProcessor(), "X-WASP-ROUTE-HEADER", "0", new QName[] {new QName("http://schemas.xmlsoap.org/rp", "path")});
        hp = (WSRoutingHeaderProcessor)getHPInstance();
    }

    /**
     * The WS-Routing header is created for all calls where Addressing is present.
     */
    protected void processServerOutput(MessageContext mc) throws HeaderProcessingException {
        // Without addressing output data in the call context, no routing header is written and the
        // message passes unchanged.
        Map callContext = getCallContextData(mc);
        AddressingHeaders addr = (AddressingHeaders)callContext.get("addressing.output");
        if (addr != null) {
            hp.processOutput(convertMessage(mc, false), callContext, getSOAPAction(mc));
        }
    }

    /**
     * Needs a SOAPMessageContext whose message is a WaspSOAPMessage; any other type fails with a
     * ClassCastException.
     */
    private String getSOAPAction(MessageContext mc) {
        return ((WaspSOAPMessage)((SOAPMessageContext)mc).getMessage()).getSOAPAction();
    }

    /**
     * similarly to processServerOutput
     */
    protected void processClientOutput(MessageContext mc) throws HeaderProcessingException {
        processServerOutput(mc);
    }

    protected void processServerInput(MessageContext mc) throws HeaderProcessingException {
        Message waspMessage = convertMessage(mc, false);
        hp.processInput(waspMessage);

        // copy the SOAP action of the processed message back to the context's message
        if (waspMessage instanceof WaspSOAPMessage) {
            final String soapAction = ((WaspSOAPMessage)waspMessage).getSOAPAction();
            ((WaspSOAPMessage)((SOAPMessageContext)mc).getMessage()).setSOAPAction(soapAction);
        }        
    }

    /**
     * Unlike the server side, the client side parses the header without copying the SOAP action
     * back into the context's message.
     */
    protected void processClientInput(MessageContext mc) throws HeaderProcessingException {
        hp.processInput(convertMessage(mc, false));
    }

    protected Message convertMessage(MessageContext context, boolean convertBody) {
        return super.convertMessage(context, convertBody);
    }

}
