/*
 * Fills in missing namespace declarations on a definition just before wsdl4j serializes it. Each
 * public write entry point runs declareNamespaces, which walks messages, port types, bindings,
 * services and definition-level extensions and passes every referenced namespace to declare.
 * declare picks a prefix and adds it to the definition itself, so the definition stays changed
 * after writing. The declare overloads accept null messages, QNames and namespaces, so the walk
 * needs few null checks of its own.
 */
package com.garnetor.wsdl.factory;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * The WSDL writer of wsdl4j that first declares a prefix for every namespace
 * the definition refers to and has none yet (tns for the target namespace,
 * the usual prefixes for WSDL, SOAP, MIME, HTTP and XML Schema, ns0, ns1, ...
 * for others).
 */
public class WSDLWriterImpl extends com.ibm.wsdl.xml.WSDLWriterImpl {

    /**
     * Pairs of namespace URI and preferred prefix, searched in order; entry 0 is the WSDL
     * namespace, which declareNamespaces declares first.
     */
    private static final String[][] KNOWN_PREFIXES = {
        {"http://schemas.xmlsoap.org/wsdl/", "wsdl"},
        {"http://schemas.xmlsoap.org/wsdl/soap/", "soap"},
        {"http://schemas.xmlsoap.org/wsdl/soap12/", "soap12"},
        {"http://schemas.xmlsoap.org/wsdl/http/", "http"},
        {"http://schemas.xmlsoap.org/wsdl/mime/", "mime"},
        {"http://www.w3.org/2001/XMLSchema", "xsd"},
        {"http://schemas.xmlsoap.org/soap/encoding/", "soapenc"}};

    /**
     * Declaring before delegating lets the base writer find a prefix for each QName it writes;
     * getDocument and both writeWSDL overloads do the same.
     */
    public Document getDocument(Definition def) throws WSDLException {
        declareNamespaces(def);
        return super.getDocument(def);
    }

    public void writeWSDL(Definition def, Writer sink) throws WSDLException {
        declareNamespaces(def);
        super.writeWSDL(def, sink);
    }

    public void writeWSDL(Definition def, OutputStream sink) throws WSDLException {
        declareNamespaces(def);
        super.writeWSDL(def, sink);
    }

    private static void declareNamespaces(Definition def) {
        // The order of the declare calls decides which unknown namespace gets ns0, ns1 and so on,
        // because each new one takes the lowest free number.
        declare(def, KNOWN_PREFIXES[0][0]);
        declare(def, def.getTargetNamespace());
        // Part element and type names bring in schema namespaces, such as XML Schema for built-in
        // types.
        for (Iterator i = def.getMessages().values().iterator(); i.hasNext();) {
            Message message = (Message) i.next();
            for (Iterator j = message.getParts().values().iterator(); j.hasNext();) {
                Part part = (Part) j.next();
                declare(def, part.getElementName());
                declare(def, part.getTypeName());
            }
        }
        for (Iterator i = def.getPortTypes().values().iterator(); i.hasNext();) {
            for (Iterator j = ((PortType) i.next()).getOperations().iterator(); j.hasNext();) {
                Operation op = (Operation) j.next();
                if (op.getInput() != null) {
                    declare(def, op.getInput().getMessage());
                }
                if (op.getOutput() != null) {
                    declare(def, op.getOutput().getMessage());
                }
                for (Iterator k = op.getFaults().values().iterator(); k.hasNext();) {
                    declare(def, ((Fault) k.next()).getMessage());
                }
            }
        }
        // For extensibility elements only their element type namespaces are declared, not
        // namespaces named inside their attribute values.
        for (Iterator i = def.getBindings().values().iterator(); i.hasNext();) {
            Binding binding = (Binding) i.next();
            if (binding.getPortType() != null) {
                declare(def, binding.getPortType().getQName());
            }
            declareExtensions(def, binding.getExtensibilityElements());
            for (Iterator j = binding.getBindingOperations().iterator(); j.hasNext();) {
                BindingOperation op = (BindingOperation) j.next();
                declareExtensions(def, op.getExtensibilityElements());
                if (op.getBindingInput() != null) {
                    declareExtensions(def, op.getBindingInput().getExtensibilityElements());
                }
                if (op.getBindingOutput() != null) {
                    declareExtensions(def, op.getBindingOutput().getExtensibilityElements());
                }
                for (Iterator k = op.getBindingFaults().values().iterator(); k.hasNext();) {
                    declareExtensions(def, ((BindingFault) k.next()).getExtensibilityElements());
                }
            }
        }
        for (Iterator i = def.getServices().values().iterator(); i.hasNext();) {
            Service service = (Service) i.next();
            declareExtensions(def, service.getExtensibilityElements());
            for (Iterator j = service.getPorts().values().iterator(); j.hasNext();) {
                Port port = (Port) j.next();
                if (port.getBinding() != null) {
                    declare(def, port.getBinding().getQName());
                }
                declareExtensions(def, port.getExtensibilityElements());
            }
        }
        declareExtensions(def, def.getExtensibilityElements());
    }

    private static void declareExtensions(Definition def, List elements) {
        for (Iterator i = elements.iterator(); i.hasNext();) {
            declare(def, ((ExtensibilityElement) i.next()).getElementType());
        }
    }

    private static void declare(Definition def, Message message) {
        if (message != null) {
            declare(def, message.getQName());
        }
    }

    private static void declare(Definition def, QName name) {
        if (name != null) {
            declare(def, name.getNamespaceURI());
        }
    }

    private static void declare(Definition def, String namespace) {
        // Null and empty namespaces are skipped, and a namespace that already has a prefix keeps
        // it, so repeated calls change nothing.
        if (namespace == null || namespace.length() == 0 || def.getPrefix(namespace) != null) {
            return;
        }
        Map namespaces = def.getNamespaces();
        String prefix = null;
        // The target namespace gets tns when that prefix is free.
        if (namespace.equals(def.getTargetNamespace())) {
            prefix = "tns";
        }
        for (int i = 0; prefix == null && i < KNOWN_PREFIXES.length; i++) {
            if (KNOWN_PREFIXES[i][0].equals(namespace)) {
                prefix = KNOWN_PREFIXES[i][1];
            }
        }
        // Falls back to ns0, ns1, ... when no preferred prefix exists or the preferred one is
        // already bound to another namespace. Example: if xsd is taken and ns0 is bound, XML
        // Schema gets ns1.
        for (int n = 0; prefix == null || namespaces.containsKey(prefix); n++) {
            prefix = "ns" + n;
        }
        def.addNamespace(prefix, namespace);
    }
}
