/*
 * Supplies SAAJ 1.2 subclasses that make the served implementation build the platform's envelope,
 * header, body and header-entry types. Message12 creates a Part12 on first request. Part12 builds
 * empty envelopes as Envelope12 with a header and body already added. Envelope12 replaces Header
 * and Body children in the SOAP 1.2 namespace with Header12 and Body12. Header12 makes each new
 * entry a HeaderElement12 with WaspElementImpl children. The default prefix travels from
 * Message12.envelopePrefix into the part, and an empty prefix is realised by building with "e" and
 * renaming the envelope and both children.
 */
package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.Envelope;
import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Body1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Envelope1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Header1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.HeaderElement1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.Message1_2Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPPart1_2Impl;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPPart;

import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.soap.RenameableSOAPElement;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.w3c.dom.Element;

/**
 * SOAP 1.2 tree of the served SAAJ implementation, extended so that the envelope, header,
 * body and header elements are the platform's own.
 */
public final class SAAJ12 {

    /**
     * Namespace URI that createElement checks child names against; it is also declared on every
     * new empty envelope.
     */
    static final String NS = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE;

    /**
     * Holds only nested types and the constant, so no instance is created.
     */
    private SAAJ12() {
    }

    /**
     * Holds the SOAP part and the attachments of a message.
     */
    static class Message12 extends Message1_2Impl {

        /**
         * Prefix of the envelope created for an empty part.
         */
        String envelopePrefix = "e";

        /**
         * The part is created once, on the first call, so empty envelopes of this message are
         * always built by Part12.
         */
        public SOAPPart getSOAPPart() {
            if (soapPartImpl == null) {
                soapPartImpl = new Part12(this);
            }
            return soapPartImpl;
        }
    }

    /**
     * SOAP part whose empty envelope is an Envelope12 already holding a header and a body.
     */
    static class Part12 extends SOAPPart1_2Impl {

        /**
         * Requires a Message12 because createEmptyEnvelope casts the message to read its
         * envelopePrefix.
         */
        Part12(Message12 message) {
            super(message);
        }

        /**
         * A null prefix falls back to the message's envelopePrefix, which is "e" unless changed.
         * For an empty prefix the envelope is built with "e", given header and body, then renamed
         * to "" with both children. Example: a prefix of "env" gives env:Envelope, env:Header and
         * env:Body with no rename step.
         */
        protected Envelope createEmptyEnvelope(String prefix) throws SOAPException {
            if (prefix == null) {
                prefix = ((Message12) message).envelopePrefix;
            }
            Envelope12 envelope = new Envelope12(getDocument(), prefix.length() == 0 ? "e" : prefix);
            // The envelope's prefix is bound to NS before the header and body exist, so a child
            // created with the same prefix finds the binding in createChild and keeps its prefix.
            envelope.ensureNamespaceIsDeclared(envelope.getElementQName().getPrefix(), NS);
            envelope.addHeader();
            envelope.addBody();
            if (prefix.length() == 0) {
                envelope.rename(prefix);
            }
            return envelope;
        }
    }

    /**
     * Envelope that builds Header12 and Body12 children and, through WaspEnvelope, can rename
     * itself together with them.
     */
    public static class Envelope12 extends Envelope1_2Impl implements WaspEnvelope {

        Envelope12(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Envelope12(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        /**
         * Header and Body in the envelope namespace become the platform's types; other names, or
         * names createChild rejects, fall back to the served implementation.
         */
        protected SOAPElement createElement(Name name) {
            if (NS.equals(name.getURI())) {
                SOAPElement child = createChild(name.getLocalName(), name.getPrefix());
                if (child != null) {
                    return child;
                }
            }
            return super.createElement(name);
        }

        /**
         * QName form of the same routing.
         */
        protected SOAPElement createElement(QName name) {
            if (NS.equals(name.getNamespaceURI())) {
                SOAPElement child = createChild(name.getLocalPart(), name.getPrefix());
                if (child != null) {
                    return child;
                }
            }
            return super.createElement(name);
        }

        /**
         * The platform's header or body, or null for other names. A prefix not declared for the
         * envelope namespace (the served implementation gives unprefixed names one of its own)
         * is dropped when that namespace is the default one, else declared.
         */
        private SOAPElement createChild(String localName, String prefix) {
            // Missing or empty prefixes become "e", matching the fallback used for empty
            // envelopes.
            String p = prefix == null || prefix.length() == 0 ? "e" : prefix;
            ElementImpl child;
            if ("Body".equals(localName)) {
                child = new Body12(getSoapDocument(), p);
            } else if ("Header".equals(localName)) {
                child = new Header12(getSoapDocument(), p);
            } else {
                return null;
            }
            // Example: the envelope binds NS only as the default namespace, and a Header is asked
            // for with prefix null. p is "e", which the envelope does not bind to NS, while the
            // default namespace is bound to NS, so the header is renamed to "". When neither is
            // bound, e is declared on the header itself.
            if (!NS.equals(ElementContentSupport.declaredURI(getDomElement(), p))) {
                if (NS.equals(ElementContentSupport.declaredURI(getDomElement(), ""))) {
                    if (child instanceof Body12) {
                        ((Body12) child).rename("");
                    } else {
                        ((Header12) child).rename("");
                    }
                } else {
                    child.ensureNamespaceIsDeclared(p, NS);
                }
            }
            return child;
        }

        /**
         * The envelope is renamed before its header and body, and those two are renamed only when
         * present. The casts expect the Header12 and Body12 built by createChild.
         */
        public void rename(String prefix) throws SOAPException {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, true);
            Header12 h = (Header12) getHeader();
            if (h != null) {
                h.rename(prefix);
            }
            Body12 b = (Body12) getBody();
            if (b != null) {
                b.rename(prefix);
            }
        }
    }

    /**
     * SOAP 1.2 header whose new entries are HeaderElement12.
     */
    public static class Header12 extends Header1_2Impl {

        Header12(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Header12(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        /**
         * Both overloads return a HeaderElement12 in place of the served implementation's header
         * element.
         */
        protected SOAPHeaderElement createHeaderElement(Name name) {
            return new HeaderElement12(getSoapDocument(), name);
        }

        protected SOAPHeaderElement createHeaderElement(QName name) {
            return new HeaderElement12(getSoapDocument(), name);
        }

        /**
         * Used by Envelope12.rename and createChild; the name returned by ElementContentSupport
         * replaces elementQName.
         */
        void rename(String prefix) {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, false);
        }
    }

    /**
     * Header entry whose child elements are WaspElementImpl and whose content can be read or
     * replaced as a token stream.
     */
    public static class HeaderElement12 extends HeaderElement1_2Impl implements SOAPElementContent, RenameableSOAPElement {

        HeaderElement12(SOAPDocumentImpl ownerDoc, Name name) {
            super(ownerDoc, name);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public HeaderElement12(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        HeaderElement12(SOAPDocumentImpl ownerDoc, QName name) {
            super(ownerDoc, name);
        }

        /**
         * Both overloads make the children of a header entry WaspElementImpl.
         */
        protected SOAPElement createElement(Name name) {
            return new WaspElementImpl(getSoapDocument(), name);
        }

        protected SOAPElement createElement(QName name) {
            return new WaspElementImpl(getSoapDocument(), name);
        }

        public Tokenizer getContent() {
            return ElementContentSupport.getContent(this);
        }

        public void setContent(Tokenizer content) {
            ElementContentSupport.setContent(this, content);
        }

        /**
         * Renames the wrapped DOM element through ElementContentSupport and keeps the returned
         * name in elementQName so both views agree.
         */
        public void setName(Name name) throws SOAPException {
            elementQName = ElementContentSupport.renameElement(getDomElement(), name);
        }
    }

    /**
     * SOAP 1.2 body whose content can be read or replaced as a token stream through
     * ElementContentSupport.
     */
    public static class Body12 extends Body1_2Impl implements SOAPElementContent {

        Body12(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Body12(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        public Tokenizer getContent() {
            return ElementContentSupport.getContent(this);
        }

        public void setContent(Tokenizer content) {
            ElementContentSupport.setContent(this, content);
        }

        /**
         * Called from Envelope12.rename and createChild, with false as for the header.
         */
        void rename(String prefix) {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, false);
        }
    }
}
