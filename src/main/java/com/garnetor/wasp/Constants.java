/*
 * Shared constants: an encoding name, XML Schema instance nil and type names, service reference
 * and JNDI instance type names, and the mapping file suffix.
 */
package com.garnetor.wasp;

import javax.xml.namespace.QName;

/**
 * Various useful SOAP-related constants.
 */
public final class Constants
{
    public static String UTF_8 = "UTF-8";

    public static QName IREF_TYPE_QNAME = new QName("http://garnetor.com/interface", "serviceReference");

    /**
     * Differs from IREF_TYPE_QNAME only by the ".literal" namespace.
     */
    public static QName IREF_LITERAL_TYPE_QNAME = new QName("http://garnetor.com/interface.literal", "serviceReference");

    public static QName JNDIINSTANCE_TYPE_QNAME = new QName("http://garnetor.com/wasp/advanced/soap/jndi/", "jndiInstance");

    /**
     * Holds null itself, not a qualified name.
     */
    public static QName nullQName = null;

    public static QName XSI_NIL_QNAME = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil");

    public static QName XSI_TYPE_QNAME = new QName("http://www.w3.org/2001/XMLSchema-instance", "type");

    /**
     * Suffix of mapping files.
     */
    public static String MAPPING_FILE_SUFFIX = "xmap";
}
