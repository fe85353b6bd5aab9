/*
 * Handles the extension inside simpleContent. The required base attribute gives the base type, and
 * the Type becomes KIND_PRIMITIVE_COMPLEX, marked as inherited by extension. The extension's
 * attribute and attributeGroup children, its facets and the prefixes declared on it are added.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses simpleContent/extension: a simple base type with attributes added (kind 19).
 */
public class ComplexSimpleExtensionParser
{

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        parseInto.setBaseType(ComplexTypeParser.getBaseType(el, parser, params));
        parseInto.setKind(Type.KIND_PRIMITIVE_COMPLEX);
        parseInto.setInheritedByExtension(true);
        ComplexTypeParser.parseAttributes(parseInto, el, parser, params);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
