/*
 * SAAJ element class whose overridden createElement methods build each child as a WaspElementImpl
 * in the same SOAP document, so a tree grown from it stays of this class. Content access and
 * renaming go through ElementContentSupport. The three constructors take a SOAP Name, a QName or
 * an existing DOM element.
 */
package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.SOAPDocumentImpl;
import com.sun.xml.messaging.saaj.soap.impl.ElementImpl;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.soap.RenameableSOAPElement;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.w3c.dom.Element;

/**
 * Plain SOAP element of the platform; its child elements are of this class too.
 */
public class WaspElementImpl extends ElementImpl implements SOAPElementContent, RenameableSOAPElement {

    public WaspElementImpl(SOAPDocumentImpl ownerDoc, Name name) {
        super(ownerDoc, name);
    }

    public WaspElementImpl(SOAPDocumentImpl ownerDoc, QName name) {
        super(ownerDoc, name);
    }

    /**
     * Wraps an element of the DOM; used when the served implementation copies the element.
     */
    public WaspElementImpl(SOAPDocumentImpl ownerDoc, Element domElement) {
        super(ownerDoc, domElement);
    }

    /**
     * Both createElement overloads use getSoapDocument(), so a new child shares this element's
     * owner document rather than getting one of its own.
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
     * Renames the underlying DOM element and stores the QName that ElementContentSupport returns
     * in the inherited elementQName, so the name this element reports follows the rename.
     */
    public void setName(Name name) throws SOAPException {
        elementQName = ElementContentSupport.renameElement(getDomElement(), name);
    }
}
