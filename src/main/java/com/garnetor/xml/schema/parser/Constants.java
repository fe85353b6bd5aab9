/*
 * Holds the QName constants the parsers compare against for XML Schema element names and built-in
 * types. Each one is repeated for the 2001 namespace and the two older ones, so the same
 * constructs are recognised whichever of the three namespaces a schema uses.
 */
package com.garnetor.xml.schema.parser;

import javax.xml.namespace.QName;

/**
 * Names of XML Schema elements and built-in types in the 2001 namespace and in the older 2000/10
 * and 1999 namespaces.
 */
public class Constants {

    /**
     * Unsuffixed constants use this 2001 namespace; the 2000 and 1999 suffixes mark the constants
     * in the two older namespaces.
     */
    public static final String NS_2001 = "http://www.w3.org/2001/XMLSchema";
    public static final String NS_2000 = "http://www.w3.org/2000/10/XMLSchema";
    public static final String NS_1999 = "http://www.w3.org/1999/XMLSchema";

    public static final QName ELEMENT = new QName(NS_2001, "element");
    public static final QName GROUP = new QName(NS_2001, "group");
    public static final QName CHOICE = new QName(NS_2001, "choice");
    public static final QName SEQUENCE = new QName(NS_2001, "sequence");
    public static final QName ANY = new QName(NS_2001, "any");
    public static final QName ANY_TYPE = new QName(NS_2001, "anyType");
    /**
     * AttributeParser falls back to this type when an attribute has neither a type attribute nor
     * an inline simpleType, and only the 2001 variant is used there.
     */
    public static final QName ANY_SIMPLE_TYPE = new QName(NS_2001, "anySimpleType");

    public static final QName ELEMENT2000 = new QName(NS_2000, "element");
    public static final QName GROUP2000 = new QName(NS_2000, "group");
    public static final QName CHOICE2000 = new QName(NS_2000, "choice");
    public static final QName SEQUENCE2000 = new QName(NS_2000, "sequence");
    public static final QName ANY2000 = new QName(NS_2000, "any");
    public static final QName ANY_TYPE2000 = new QName(NS_2000, "anyType");
    public static final QName ANY_SIMPLE_TYPE2000 = new QName(NS_2000, "anySimpleType");

    public static final QName ELEMENT1999 = new QName(NS_1999, "element");
    public static final QName GROUP1999 = new QName(NS_1999, "group");
    public static final QName CHOICE1999 = new QName(NS_1999, "choice");
    public static final QName SEQUENCE1999 = new QName(NS_1999, "sequence");
    public static final QName ANY1999 = new QName(NS_1999, "any");
    public static final QName ANY_TYPE1999 = new QName(NS_1999, "anyType");
    public static final QName ANY_SIMPLE_TYPE1999 = new QName(NS_1999, "anySimpleType");
}
