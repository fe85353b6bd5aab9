package com.garnetor.wsdl.factory;

import javax.wsdl.Binding;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.PortType;

/**
 * The WSDL definition of wsdl4j whose new messages, port types, operations
 * and bindings are defined (written out) from the start.
 */
public class DefinitionImpl extends com.ibm.wsdl.DefinitionImpl {

    /**
     * wsdl4j creates these elements as undefined, so the writer would skip them. Callers that want
     * only a reference set the flag back, as getClassWSDL does.
     */
    public Binding createBinding() {
        Binding binding = super.createBinding();
        binding.setUndefined(false);
        return binding;
    }

    public Message createMessage() {
        Message message = super.createMessage();
        message.setUndefined(false);
        return message;
    }

    public Operation createOperation() {
        Operation operation = super.createOperation();
        operation.setUndefined(false);
        return operation;
    }

    public PortType createPortType() {
        PortType portType = super.createPortType();
        portType.setUndefined(false);
        return portType;
    }
}
