/*
 * Adapts a SAAJ SOAPFault to the Fault interface, rethrowing each SAAJ SOAPException as a
 * RuntimeWrappedException or an IOException. The protocol string given at construction selects
 * SOAP 1.2 behaviour: on SOAP 1.2 the subcode and role calls go to their SAAJ counterparts, while
 * on SOAP 1.1 role maps to actor and subcodes read as empty. Detail is read through a DOM
 * tokenizer and written through a writer taken from the owning MessageAdapter, whose send()
 * completes it.
 */
package org.ixretia.wasp.soap.bc;

import com.garnetor.xml.Element2Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.garnetor.xmlrpc.Fault;

/**
 * The older Fault view of a SAAJ fault. SOAP 1.1 faults keep the actor as role; reason is the
 * fault string.
 */
class FaultAdapter implements Fault {

    /**
     * Owner that hands out detail writers and flushes them; send() here goes to it.
     */
    private MessageAdapter message;

    private SOAPFault fault;

    /**
     * Set once from the protocol id; any id other than "soap12" gets SOAP 1.1 behaviour.
     */
    private boolean soap12;

    private static final String SOAP11_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    FaultAdapter(MessageAdapter message, SOAPFault fault, String protocol) {
        this.message = message;
        this.fault = fault;
        this.soap12 = "soap12".equals(protocol);
    }

    public QName getFaultCode() {
        return fault.getFaultCodeAsQName();
    }

    /**
     * A code without prefix gets the one bound to its namespace, or a new one. On a SOAP 1.2
     * fault the SOAP 1.1 codes the fault serializers set (Server, Client, VersionMismatch,
     * MustUnderstand) become their SOAP 1.2 counterparts (Receiver, Sender, ...).
     */
    public void setFaultCode(QName faultCode) {
        try {
            String prefix = faultCode.getPrefix();
            String uri = faultCode.getNamespaceURI();
            // Example: on a SOAP 1.2 fault, a code in the SOAP 1.1 envelope namespace named Server
            // becomes Receiver in the namespace of the fault element, and Client becomes Sender.
            // Other local names keep their name but move to that namespace. The prefix is cleared
            // so that it is looked up below.
            if (soap12 && SOAP11_ENV_NS.equals(uri)) {
                String local = faultCode.getLocalPart();
                local = "Server".equals(local) ? "Receiver" : "Client".equals(local) ? "Sender" : local;
                faultCode = new QName(fault.getElementName().getURI(), local);
                prefix = "";
                uri = faultCode.getNamespaceURI();
            }
            // A code with no namespace keeps its empty prefix. Otherwise a prefix already in scope
            // at the fault element is reused, and only when none is bound is "fc" declared on the
            // fault.
            if (prefix.length() == 0 && uri.length() > 0) {
                prefix = MessageAdapter.dom(fault).lookupPrefix(uri);
                if (prefix == null) {
                    prefix = "fc";
                    fault.addNamespaceDeclaration(prefix, uri);
                }
            }
            fault.setFaultCode(new QName(uri, faultCode.getLocalPart(), prefix));
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /** A SOAP 1.1 fault has no subcodes. */
    public List getFaultSubcodes() {
        List list = new ArrayList();
        // On SOAP 1.1 the loop walks the empty result list itself and ends at once. On SOAP 1.2
        // the SAAJ iterator is copied into a list the caller may change.
        for (Iterator it = soap12 ? fault.getFaultSubcodes() : list.iterator(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }

    public void addFaultSubcode(QName subcode) {
        try {
            fault.appendFaultSubcode(subcode);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void clearFaultSubcodes() {
        // Only SOAP 1.2 faults hold subcodes, so on SOAP 1.1 this does nothing.
        if (soap12) {
            fault.removeAllFaultSubcodes();
        }
    }

    public String getFaultString() {
        return fault.getFaultString();
    }

    public void setFaultString(String faultString) {
        try {
            fault.setFaultString(faultString);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Reason and fault string are one value: both the getter and the setter use the SAAJ fault
     * string.
     */
    public String getFaultReason() {
        return getFaultString();
    }

    public void setFaultReason(String reason) {
        setFaultString(reason);
    }

    public String getFaultActor() {
        return fault.getFaultActor();
    }

    public void setFaultActor(String actor) {
        try {
            fault.setFaultActor(actor);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public String getFaultRole() {
        // On SOAP 1.1 the actor stands in for the role, so setting the role is also seen by
        // getFaultActor.
        return soap12 ? fault.getFaultRole() : fault.getFaultActor();
    }

    public void setFaultRole(String role) {
        try {
            if (soap12) {
                fault.setFaultRole(role);
            } else {
                fault.setFaultActor(role);
            }
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public String getFaultNode() {
        return fault.getFaultNode();
    }

    public void setFaultNode(String uri) {
        try {
            fault.setFaultNode(uri);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Tokenizer standing on the first element in the detail, or null without detail.
     */
    public Tokenizer getDetailTokenizer() throws IOException {
        Detail detail = fault.getDetail();
        if (detail == null) {
            return null;
        }
        // The tokenizer walks the DOM of the detail, and nextElement advances it. A
        // TokenizerException is reported as an IOException carrying only its message.
        Tokenizer t = new Element2Tokenizer(MessageAdapter.dom(detail));
        try {
            TokenizerWrapper.nextElement(t);
        } catch (TokenizerException e) {
            throw new IOException(e.getMessage());
        }
        return t;
    }

    /**
     * Writer of the detail entries; the detail is added when missing.
     */
    public TokenWriter getDetailTokenWriter() throws IOException {
        try {
            Detail detail = fault.getDetail();
            if (detail == null) {
                // A missing detail is created so the writer has a parent. The writer is registered
                // with the message, and what it writes is completed only when send() flushes it.
                detail = fault.addDetail();
            }
            return message.contentWriter(detail);
        } catch (SOAPException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void send() throws IOException {
        // Flushes every detail and content writer that the owning message has handed out.
        message.send();
    }
}
