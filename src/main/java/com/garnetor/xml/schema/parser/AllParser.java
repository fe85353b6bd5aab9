/*
 * Builds an all model group into the given Type. Each element child in the all element's own
 * namespace becomes a subconstruct parsed by ElementParser. The kind, occurrence bounds, facets,
 * mapping name and namespace prefixes are then set on the same Type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses an all group into a Type (kind 37); its particles are element declarations.
 */
public class AllParser
{

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        Helper.setAppInfo(el, parseInto);
        Element[] elements = ElementHelper.getChildrenElementsByTagName(el, el.getNamespaceURI(), "element");
        for (int i = 0; i < elements.length; i++)
            parseInto.addSubconstruct(ElementParser.parse(elements[i], parser, params, false));
        parseInto.setKind(Type.KIND_ALL);
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        // The java-field attribute in the mapping namespace, when present, replaces the group's
        // Java name; when absent, the name already on the Type stays.
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if (javaName != null)
            parseInto.setJavaName(javaName);
        // Only the prefixes declared on the all element itself are merged, starting from the
        // mapping the Type already holds.
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
