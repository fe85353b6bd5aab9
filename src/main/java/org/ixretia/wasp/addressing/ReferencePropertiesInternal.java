package org.ixretia.wasp.addressing;

import javax.xml.soap.SOAPElement;

/**
 * Gives access to the SOAPElement backing &lt;wsa:ReferenceProperties&gt;.
 *
 */
public interface ReferencePropertiesInternal {

    /**
     * Namespace used for the element created by the ReferenceProperties constructor.
     */
    String NAMESPACE_URI_INTERNAL = "http://schemas.xmlsoap.org/ws/2003/03/addressing";

    /**
     * Returns SOAPElement representing the ReferenceProperties object.
     */
    SOAPElement getInternalSOAPElement();

    /**
     * Sets SOAPElement representing the ReferenceProperties object.
     */
    void setInternalSOAPElement(SOAPElement element);
}
