/*
 * Handles the restriction inside simpleContent in the same way as the extension case, but marks
 * the Type as inherited by restriction. It also stores the enumeration values and the other
 * restriction facets as extensions of the Type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses simpleContent/restriction: the base type narrowed by facets, with attributes (kind 19).
 */
public class ComplexSimpleRestrictionParser
{
    /** children of the restriction that are not facets */
    private final static Set IGNORED_TAGS = new HashSet();

    static
    {
        IGNORED_TAGS.add("annotation");
        IGNORED_TAGS.add("simpleType");
        IGNORED_TAGS.add("attribute");
        IGNORED_TAGS.add("attributeGroup");
        IGNORED_TAGS.add("anyAttribute");
    }

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        parseInto.setBaseType(ComplexTypeParser.getBaseType(el, parser, params));
        parseInto.setKind(Type.KIND_PRIMITIVE_COMPLEX);
        parseInto.setInheritedByRestriction(true);
        ComplexTypeParser.parseAttributes(parseInto, el, parser, params);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        SimpleTypeEnumExtension enums = SimpleTypeRestrictionParser.parseEnumerations(el);
        // Each extension is stored only when the helper returns one, so a restriction with no
        // enumerations or facets leaves whatever is under that key unchanged.
        if (enums != null)
            parseInto.setExtension("SimpleTypeEnumExtension", enums);
        SimpleTypeFacetsExtension facets = SimpleTypeRestrictionParser.getRestrictionFacets(parseInto, el, IGNORED_TAGS);
        if (facets != null)
            parseInto.setExtension("SimpleTypeFacetsExtension", facets);
    }
}
