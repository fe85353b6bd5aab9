/*
 * Supplies SAAJ 1.1 subclasses that make the served implementation build the platform's envelope,
 * header, body and header-entry types. Message11 creates a Part11 on first request. The part's
 * empty-envelope hook builds an Envelope11 and adds a header and body to it. Envelope11 intercepts
 * creation of Header and Body children in the SOAP 1.1 namespace, and Header11 makes each new
 * entry a HeaderElement11 whose own children are WaspElementImpl. The default prefix flows from
 * Message11.envelopePrefix into the part. An empty prefix is handled by building with "e" and then
 * renaming the envelope, header and body together.
 */
package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.Envelope;
import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Body1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Envelope1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Header1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.HeaderElement1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.Message1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPPart1_1Impl;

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
 * SOAP 1.1 tree of the served SAAJ implementation, extended so that the envelope, header,
 * body and header elements are the platform's own.
 */
public final class SAAJ11 {

    /**
     * Namespace URI that createElement compares child names against to decide whether Header or
     * Body is replaced by the platform's types; it is also declared on every new empty envelope.
     */
    static final String NS = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE;

    /**
     * Holds only nested types and the constant, so no instance is created.
     */
    private SAAJ11() {
    }

    /**
     * Holds the SOAP part and the attachments of a message.
     */
    static class Message11 extends Message1_1Impl {

        /**
         * Prefix of the envelope created for an empty part.
         */
        String envelopePrefix = "e";

        /**
         * The part is created on the first call and reused afterwards, so every envelope this
         * message builds for an empty part goes through Part11's override.
         */
        public SOAPPart getSOAPPart() {
            if (soapPartImpl == null) {
                soapPartImpl = new Part11(this);
            }
            return soapPartImpl;
        }
    }

    /**
     * SOAP part whose empty envelope is an Envelope11 already holding a header and a body.
     */
    static class Part11 extends SOAPPart1_1Impl {

        /**
         * Takes a Message11 because createEmptyEnvelope reads its envelopePrefix as the default
         * prefix.
         */
        Part11(Message11 message) {
            super(message);
        }

        /**
         * A null prefix falls back to the message's envelopePrefix. An empty prefix is not passed
         * to the constructor; the envelope is built with "e", and after the header and body are
         * added all three are renamed to "". Example: after setEnvelopePrefix("") the message
         * holds "", this method receives null, and the result is an unprefixed envelope with an
         * unprefixed Header and Body.
         */
        protected Envelope createEmptyEnvelope(String prefix) throws SOAPException {
            if (prefix == null) {
                prefix = ((Message11) message).envelopePrefix;
            }
            Envelope11 envelope = new Envelope11(getDocument(), prefix.length() == 0 ? "e" : prefix);
            // Declares the envelope's actual prefix for NS before the header and body are added,
            // so a child asked for with that same prefix passes the declaration check in
            // createChild and keeps it.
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
     * Envelope that builds Header11 and Body11 children and, through WaspEnvelope, can rename
     * itself together with them.
     */
    public static class Envelope11 extends Envelope1_1Impl implements WaspEnvelope {

        Envelope11(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Envelope11(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        /**
         * Header and Body in the envelope namespace go to createChild; any other name, or a local
         * name createChild rejects with null, is handled by the served implementation.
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
         * Same routing as the Name overload, for a QName.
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
            // A null or empty prefix becomes "e", the same fallback used when building an empty
            // envelope.
            String p = prefix == null || prefix.length() == 0 ? "e" : prefix;
            ElementImpl child;
            if ("Body".equals(localName)) {
                child = new Body11(getSoapDocument(), p);
            } else if ("Header".equals(localName)) {
                child = new Header11(getSoapDocument(), p);
            } else {
                return null;
            }
            // Example: the envelope declares only the default namespace as NS, and a Body is
            // requested with prefix null. p is "e", which the envelope does not bind to NS, while
            // the default namespace is bound to NS. The child is therefore renamed to "" and sits
            // unprefixed. If neither were bound, the child would declare e for NS itself.
            if (!NS.equals(ElementContentSupport.declaredURI(getDomElement(), p))) {
                if (NS.equals(ElementContentSupport.declaredURI(getDomElement(), ""))) {
                    if (child instanceof Body11) {
                        ((Body11) child).rename("");
                    } else {
                        ((Header11) child).rename("");
                    }
                } else {
                    child.ensureNamespaceIsDeclared(p, NS);
                }
            }
            return child;
        }

        /**
         * Renames the envelope first, then the header and body when present, so all three end with
         * the same prefix. The envelope call passes true where the children pass false. The casts
         * rely on the children being the Header11 and Body11 that createChild builds.
         */
        public void rename(String prefix) throws SOAPException {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, true);
            Header11 h = (Header11) getHeader();
            if (h != null) {
                h.rename(prefix);
            }
            Body11 b = (Body11) getBody();
            if (b != null) {
                b.rename(prefix);
            }
        }
    }

    /**
     * SOAP 1.1 header whose new entries are HeaderElement11, so each entry supports content access
     * and renaming.
     */
    public static class Header11 extends Header1_1Impl {

        Header11(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Header11(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        /**
         * Both overloads return a HeaderElement11 in place of the served implementation's header
         * element.
         */
        protected SOAPHeaderElement createHeaderElement(Name name) {
            return new HeaderElement11(getSoapDocument(), name);
        }

        protected SOAPHeaderElement createHeaderElement(QName name) {
            return new HeaderElement11(getSoapDocument(), name);
        }

        /**
         * Called by Envelope11.rename and createChild to keep the header's prefix in step with the
         * envelope; the name returned by ElementContentSupport replaces elementQName.
         */
        void rename(String prefix) {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, false);
        }
    }

    /**
     * Header entry whose child elements are WaspElementImpl and whose content can be read or
     * replaced as a token stream.
     */
    public static class HeaderElement11 extends HeaderElement1_1Impl implements SOAPElementContent, RenameableSOAPElement {

        HeaderElement11(SOAPDocumentImpl ownerDoc, Name name) {
            super(ownerDoc, name);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public HeaderElement11(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        HeaderElement11(SOAPDocumentImpl ownerDoc, QName name) {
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

        /**
         * Reading and replacing content both go through ElementContentSupport on this element.
         */
        public Tokenizer getContent() {
            return ElementContentSupport.getContent(this);
        }

        public void setContent(Tokenizer content) {
            ElementContentSupport.setContent(this, content);
        }

        /**
         * Renames through ElementContentSupport on the wrapped DOM element and stores the returned
         * name in elementQName, so the SAAJ name matches the DOM.
         */
        public void setName(Name name) throws SOAPException {
            elementQName = ElementContentSupport.renameElement(getDomElement(), name);
        }
    }

    /**
     * SOAP 1.1 body whose content can be read or replaced as a token stream through
     * ElementContentSupport.
     */
    public static class Body11 extends Body1_1Impl implements SOAPElementContent {

        Body11(SOAPDocumentImpl ownerDoc, String prefix) {
            super(ownerDoc, prefix);
        }

        /**
         * Wraps an element of the DOM; used when the served implementation copies the element.
         */
        public Body11(SOAPDocumentImpl ownerDoc, Element domElement) {
            super(ownerDoc, domElement);
        }

        public Tokenizer getContent() {
            return ElementContentSupport.getContent(this);
        }

        public void setContent(Tokenizer content) {
            ElementContentSupport.setContent(this, content);
        }

        /**
         * Called from Envelope11.rename and createChild; like the header, it passes false to
         * ElementContentSupport.rename.
         */
        void rename(String prefix) {
            elementQName = ElementContentSupport.rename(getDomElement(), elementQName, prefix, false);
        }
    }
}
