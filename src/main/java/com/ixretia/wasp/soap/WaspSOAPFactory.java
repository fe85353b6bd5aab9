package com.ixretia.wasp.soap;

import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPFactory1_1Impl;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * SOAPFactory of the platform, found by SOAPFactory.newInstance(); its elements are
 * WaspElementImpl, so they carry the platform's element interfaces.
 */
public class WaspSOAPFactory extends SOAPFactory1_1Impl {

    public SOAPElement createElement(Name name) throws SOAPException {
        return createElement(name.getLocalName(), name.getPrefix(), name.getURI());
    }

    public SOAPElement createElement(QName name) throws SOAPException {
        return createElement(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI());
    }

    public SOAPElement createElement(String localName) throws SOAPException {
        // No prefix and no namespace, so no declaration is added below.
        return createElement(localName, null, null);
    }

    /**
     * The element declares its own namespace, as it has no parent to inherit it from.
     */
    public SOAPElement createElement(String localName, String prefix, String uri) throws SOAPException {
        // QName rejects a null prefix, so it becomes "". A null URI is stored by QName as "",
        // which makes the length check below safe.
        QName name = new QName(uri, localName, prefix == null ? "" : prefix);
        WaspElementImpl element = new WaspElementImpl(createDocument(), name);
        // Only elements in a namespace get a declaration.
        if (name.getNamespaceURI().length() > 0) {
            element.ensureNamespaceIsDeclared(name.getPrefix(), name.getNamespaceURI());
        }
        return element;
    }
}
