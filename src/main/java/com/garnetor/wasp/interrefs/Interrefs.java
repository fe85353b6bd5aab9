package com.garnetor.wasp.interrefs;

import com.garnetor.wasp.Constants;

import javax.xml.namespace.QName;

/**
 * Names shared by the interface reference serializers.
 */
public class Interrefs {
    /** Schema type of a service reference. */
    public static final QName IREF_TYPE_QNAME = Constants.IREF_TYPE_QNAME;
}
