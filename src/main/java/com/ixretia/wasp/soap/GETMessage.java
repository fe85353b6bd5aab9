/*
 * Writes an HTTP GET request as a URI string instead of a SOAP envelope. writeTo reads the
 * operation location and encoding from the message attributes and takes the first element child of
 * the body as the operation. Each element child of the operation becomes a URL-encoded parameter,
 * either appended to the query or substituted for a "(name)" placeholder. newMessage creates
 * messages of the same class with the same factory.
 */
package com.ixretia.wasp.soap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.ixretia.wasp.soap.WaspMessageFactory;

/**
 * Message of the HTTP GET protocol. It holds a SOAP 1.1 tree; written out it gives the request
 * URI relative to the endpoint: the operation location with the children of the first body
 * element as parameters, URL-encoded in the query or replacing "(name)" in the location.
 */
public class GETMessage extends SOAP11Message {

    public GETMessage(WaspMessageFactory factory) {
        super(factory, "httpget");
    }

    protected SOAPMessageImpl newMessage() {
        return new GETMessage((WaspMessageFactory) getMessageFactory());
    }

    public void writeTo(OutputStream out) throws SOAPException, IOException {
        String location = (String) getAttributes().get(GET_OPERATION_LOCATION);
        StringBuffer uri = new StringBuffer(location == null ? "" : location);
        boolean replacement = URL_REPLACEMENT.equals((QName) getAttributes().get(GET_OPERATION_ENCODING));
        // The first parameter opens the query with '?' unless the location already has one, and
        // later ones join with '&'. For example, location "op?x=1" and parameter a with value "b
        // c" give "op?x=1&a=b+c".
        char separator = uri.toString().indexOf('?') < 0 ? '?' : '&';
        SOAPElement operation = firstElement(getSOAPPart().getEnvelope().getBody());
        if (operation != null) {
            for (Iterator it = operation.getChildElements(); it.hasNext();) {
                Object child = it.next();
                if (!(child instanceof SOAPElement)) {
                    continue;
                }
                SOAPElement param = (SOAPElement) child;
                String name = param.getElementName().getLocalName();
                String value = URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8");
                if (replacement) {
                    String pattern = "(" + name + ")";
                    int i = uri.toString().indexOf(pattern);
                    // Only the first "(name)" occurrence is replaced, and a parameter with no
                    // placeholder is left out of the URI.
                    if (i >= 0) {
                        uri.replace(i, i + pattern.length(), value);
                    }
                } else {
                    uri.append(separator).append(URLEncoder.encode(name, "UTF-8")).append('=').append(value);
                    separator = '&';
                }
            }
        }
        // The URI is written as UTF-8 bytes. With no location and no parameters, nothing is
        // written.
        out.write(uri.toString().getBytes("UTF-8"));
        out.flush();
    }

    private static SOAPElement firstElement(SOAPBody body) {
        for (Iterator it = body.getChildElements(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof SOAPElement) {
                return (SOAPElement) child;
            }
        }
        return null;
    }
}
