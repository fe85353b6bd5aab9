/*
 * Holds namespace URI constants for SOAP 1.1 and 1.2, the XML Schema and schema-instance versions,
 * WSDL and its bindings, and several product-specific schemas, plus two public lookup tables
 * filled by static initializers in textual order. wellKnownNS maps a namespace URI to a preferred
 * prefix, and ignoredNamespaces is a plain set of URIs; the two overlap but neither contains the
 * other. The SOAP 1.2 URIs are built once, at class initialization, from a system property, so
 * setting that property later changes nothing. Both tables are mutable public statics shared by
 * every caller in the JVM.
 */
package com.garnetor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Namespaces {
    public static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String SOAP12_ENV_NS = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-envelope";
    public static final String SOAP12_ENC_NS = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-encoding";
    public static final String SOAP12_RPC_NS = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-rpc";
    public static final String SOAP12_UPGRADE_HEADER_NS = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-upgrade";
    public static final String SOAP12_FAULTS_NS = "http://www.w3.org/" + System.getProperty("wasp.soap12.version", "2003/05") + "/soap-faults";
    public static final String XSI1999_NS = "http://www.w3.org/1999/XMLSchema-instance";
    public static final String XSI2000_NS = "http://www.w3.org/2000/10/XMLSchema-instance";
    public static final String XSI2001_NS = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD1999_NS = "http://www.w3.org/1999/XMLSchema";
    public static final String XSD2000_NS = "http://www.w3.org/2000/10/XMLSchema";
    public static final String XSD2001_NS = "http://www.w3.org/2001/XMLSchema";
    public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    /**
     * These four are WSDL_NS with a suffix appended, so SOAP_NS ends in wsdl/soap/ and changing
     * WSDL_NS moves all of them together.
     */
    public static final String SOAP_NS = WSDL_NS + "soap/";
    public static final String SOAP12_NS = WSDL_NS + "soap12/";
    public static final String HTTP_NS = WSDL_NS + "http/";
    public static final String MIME_NS = WSDL_NS + "mime/";
    public static final String JAVA_NS = "http://ixretia.com/mapping/";
    public static final String DIME_NS = "http://schemas.xmlsoap.org/ws/2002/04/dime/wsdl/";
    public static final String REF_NS = "http://schemas.xmlsoap.org/ws/2002/04/reference/";
    public static final String CONTENT_TYPE_NS = "http://schemas.xmlsoap.org/ws/2002/04/content-type/";
    public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    public static final String SOAP_HTTP_TRANSPORT_NS = "http://schemas.xmlsoap.org/soap/http";
    public static final String WS_ROUTING_NS = "http://schemas.xmlsoap.org/rp";
    public static final String GET_ENV_NS = "http://ixretia.com/wasp/protocol/get";
    /**
     * Despite its suffix, this holds a short prefix string rather than a namespace URI.
     */
    public static final String GET_ENV_PREFIX_NS = "e";
    public static final String SCHEMATYPES_NS = "http://ixretia.com/wsdl/SchemaTypes/";
    public static final String SCHEMATYPES_LITERAL_NS = "http://ixretia.com/xsd/SchemaTypes/";

    public static final String JAVA2WSDL_NS = "http://ixretia.com/wsdl/";
    public static final String GEN_OBJ_NS = "http://garnetor.com/package/";

    public static final String XSD_REMOTE_REFS_NS = "http://garnetor.com/interface";
    public static final String XSD_CONTAINERS_NS = "http://garnetor.com/containers";
    public static final String XSD_SECURITY_NS = "http://garnetor.com/security";
    public static final String XSD_APACHE_CONTAINERS_NS = "http://xml.apache.org/xml-soap";
    public static final String XSD_MSNET_ENCODED_CONTAINERS_NS = "http://ixretia.com/containers/encoded/ms.net";
    public static final String XSD_MSNET_LITERAL_CONTAINERS_NS = "http://ixretia.com/containers/literal/ms.net";


    /**
     * Keys are URI strings and values are prefixes; every prefix in the initializer below is
     * distinct, and only the 2001 schema URIs get the bare xsi and xsd prefixes while the older
     * ones get suffixed forms. A URI with no entry, such as SOAP12_FAULTS_NS or GET_ENV_NS,
     * returns null from get.
     */
    public static final HashMap wellKnownNS = new HashMap(31);

    /**
     * Not final, so callers may replace the set as well as change its contents; membership is by
     * String equality of the full URI.
     */
    public static Set ignoredNamespaces;

    static {
        wellKnownNS.put(WSDL_NS, "wsdl");
        wellKnownNS.put(SOAP_NS, "soap");
        wellKnownNS.put(SOAP12_NS, "soap12");
        wellKnownNS.put(HTTP_NS, "http");
        wellKnownNS.put(MIME_NS, "mime");
        wellKnownNS.put(DIME_NS, "dime");
        wellKnownNS.put(JAVA_NS, "map");
        wellKnownNS.put(XSI2001_NS, "xsi");
        wellKnownNS.put(XSD2001_NS, "xsd");
        wellKnownNS.put(SOAPENV_NS, "SOAP-ENV");
        wellKnownNS.put(SOAPENC_NS, "SOAP-ENC");
        wellKnownNS.put(SOAP12_ENV_NS, "SOAP12-ENV");
        wellKnownNS.put(SOAP12_ENC_NS, "SOAP12-ENC");
        wellKnownNS.put(SOAP12_RPC_NS, "SOAP12-RPC");
        wellKnownNS.put(XSI1999_NS, "xsi99");
        wellKnownNS.put(XSI2000_NS, "xsi00");
        wellKnownNS.put(XSD1999_NS, "xsd99");
        wellKnownNS.put(XSD2000_NS, "xsd00");
        wellKnownNS.put(SOAP_HTTP_TRANSPORT_NS, "SOAP-HTTP");
        wellKnownNS.put(SCHEMATYPES_NS, "xst");
        wellKnownNS.put(XML_NS, "xml");
        wellKnownNS.put(REF_NS, "ref");
        wellKnownNS.put(CONTENT_TYPE_NS, "content");
        wellKnownNS.put(WS_ROUTING_NS, "wsrp");
    }

    static {
        // Contains GEN_OBJ_NS and the three container, interface and security schemas that have no
        // prefix entry, but leaves out SOAP12_NS, DIME_NS, REF_NS, CONTENT_TYPE_NS and
        // SCHEMATYPES_NS, which do have one.
        ignoredNamespaces = new HashSet(47);
        ignoredNamespaces.add(XSD1999_NS);
        ignoredNamespaces.add(XSD2000_NS);
        ignoredNamespaces.add(XSD2001_NS);
        ignoredNamespaces.add(XSI1999_NS);
        ignoredNamespaces.add(XSI2000_NS);
        ignoredNamespaces.add(XSI2001_NS);
        ignoredNamespaces.add(SOAPENV_NS);
        ignoredNamespaces.add(SOAPENC_NS);
        ignoredNamespaces.add(SOAP12_ENV_NS);
        ignoredNamespaces.add(SOAP12_ENC_NS);
        ignoredNamespaces.add(SOAP12_RPC_NS);
        ignoredNamespaces.add(WSDL_NS);
        ignoredNamespaces.add(SOAP_NS);
        ignoredNamespaces.add(HTTP_NS);
        ignoredNamespaces.add(MIME_NS);
        ignoredNamespaces.add(JAVA_NS);
        ignoredNamespaces.add(XML_NS);
        ignoredNamespaces.add(SOAP_HTTP_TRANSPORT_NS);
        ignoredNamespaces.add(GEN_OBJ_NS);
        ignoredNamespaces.add(XSD_REMOTE_REFS_NS);
        ignoredNamespaces.add(XSD_CONTAINERS_NS);
        ignoredNamespaces.add(XSD_SECURITY_NS);
        ignoredNamespaces.add(WS_ROUTING_NS);
    }
}
