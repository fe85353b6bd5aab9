/*
 * Fills a Type from a simpleContent element. Exactly one restriction or extension child, looked up
 * in the element's own namespace, goes to the matching complex-simple parser; facets and declared
 * namespaces are added afterwards.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class SimpleContentParser
{

    public SimpleContentParser()
    {
    }

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String namespaceURI = el.getNamespaceURI();
        Element restriction = ElementHelper.getChildElementByTagName(el, namespaceURI, "restriction");
        Element extension = ElementHelper.getChildElementByTagName(el, namespaceURI, "extension");
        // Having both children or neither throws a SchemaException naming the element's path, so
        // the facet step runs only after a restriction or extension has been parsed.
        if(restriction != null)
        {
            if(extension != null)
                throw new SchemaException((new StringBuffer()).append("Can not have both <restriction> and <extension> in ").append(ElementHelper.getFullPath(el)).toString());
            ComplexSimpleRestrictionParser.parse(parseInto, restriction, parser, params);
        } else
        if(extension != null)
            ComplexSimpleExtensionParser.parse(parseInto, extension, parser, params);
        else
            throw new SchemaException((new StringBuffer()).append("One of <restriction> or <extension> must be present in ").append(ElementHelper.getFullPath(el)).toString());
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
