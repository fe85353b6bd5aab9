package com.garnetor.soap.encoding;

/**
 * Token writer for SOAP-Encoding.1999
 *
 */
public class SOAPEncoding1999TokenWriter extends SOAPEncodingTokenWriter
{
    /**
     * Only the namespace and the nil attribute name differ from the base writer. 1999 schema
     * instances spell nil as "null".
     */
    public SOAPEncoding1999TokenWriter () {
        // this fields define the protocol specific attributes by changing
        // the protocol we switch the value and that's it.
        XSI_NS = "http://www.w3.org/1999/XMLSchema-instance";
        XML_NULL = "null";
    }
}
