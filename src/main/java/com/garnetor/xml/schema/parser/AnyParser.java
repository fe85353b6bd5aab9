/*
 * Fills a Type for an any wildcard with its kind, the occurrence bounds read from the element,
 * facets, annotation info, the java-field mapping name and the prefixes declared on the element,
 * adding no subconstructs.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses an any wildcard into a Type (kind 39); namespace and processContents stay in the facets.
 */
public class AnyParser
{

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        parseInto.setKind(Type.KIND_ANY);
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        Helper.setAppInfo(el, parseInto);
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if (javaName != null)
            parseInto.setJavaName(javaName);
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
