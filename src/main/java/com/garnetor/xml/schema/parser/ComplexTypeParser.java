/*
 * Fills a Type from a complexType element. The Type starts as KIND_STRUCTURE with its mixed and
 * abstract flags, then exactly one content path runs: simpleContent goes to SimpleContentParser,
 * complexContent goes to parseComplexContent, and otherwise parseContent reads the element's own
 * children. A sequence, choice or all parses straight into the same Type and resets its kind.
 * Facets, Java type, annotation info and namespace prefixes are applied last. getBaseType and
 * parseAttributes are shared with the simpleContent parsers.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses a complexType. Its model group is parsed into the type itself (sequence 35, choice 38,
 * all 37; 33 when there is none), simple content gives kind 19, complex content sets the base
 * type and the derivation.
 */
public class ComplexTypeParser
{

    /**
     * @param topLevel true for a named global type; all namespaces in scope are then copied to it
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
        throws SchemaException
    {
        String ns = el.getNamespaceURI();
        // This default kind remains only when no model group changes it, for example for an empty
        // complexType or one with attributes only.
        parseInto.setKind(Type.KIND_STRUCTURE);
        // These flags are only ever set to true here; mixed="false" or no attribute leaves
        // whatever the Type already had.
        if (isTrue(ElementHelper.getAttribute(el, "mixed")))
            parseInto.setMixed(true);
        if (isTrue(ElementHelper.getAttribute(el, "abstract")))
            parseInto.setAbstract(true);

        Element simpleContent = ElementHelper.getChildElementByTagName(el, ns, "simpleContent");
        Element complexContent = ElementHelper.getChildElementByTagName(el, ns, "complexContent");
        // Having both content forms is an error, and it is detected before either one is parsed,
        // so no content reaches the Type.
        if (simpleContent != null && complexContent != null)
            throw new SchemaException("Can not have both <simpleContent> and <complexContent> in " + ElementHelper.getFullPath(el));
        if (simpleContent != null)
            SimpleContentParser.parse(parseInto, simpleContent, parser, params);
        else if (complexContent != null)
            parseComplexContent(parseInto, complexContent, parser, params);
        else
            parseContent(parseInto, el, parser, params);

        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        Helper.fillJavaType(el, parseInto, parser);
        Helper.setAppInfo(el, parseInto);
        if (topLevel)
            parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        else
            parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

    /** complexContent: exactly one of restriction or extension, whose base becomes the base type */
    private static void parseComplexContent(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String ns = el.getNamespaceURI();
        if (isTrue(ElementHelper.getAttribute(el, "mixed")))
            parseInto.setMixed(true);
        Element restriction = ElementHelper.getChildElementByTagName(el, ns, "restriction");
        Element extension = ElementHelper.getChildElementByTagName(el, ns, "extension");
        // The equality holds when both are missing or both are present. For example, a restriction
        // with no extension compares false with true and passes.
        if ((restriction == null) == (extension == null))
            throw new SchemaException("One of <restriction> or <extension> must be present in " + ElementHelper.getFullPath(el));
        Element derivation = restriction != null ? restriction : extension;
        parseInto.setBaseType(getBaseType(derivation, parser, params));
        // A restriction sets this flag to false; no separate restriction flag is set on this path.
        parseInto.setInheritedByExtension(extension != null);
        // Content is read from the restriction or extension element rather than from
        // complexContent, so the model group and attributes must sit inside the derivation.
        parseContent(parseInto, derivation, parser, params);
        Helper.fillFacets(derivation, parseInto, parser.isParsingFacets());
        // Prefixes declared on complexContent are merged first, then those on the derivation, each
        // step starting from the previous mapping.
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(derivation, parseInto.getPrefixNamespaceMapping()));
    }

    /** type named by the base attribute of a restriction or extension */
    static Type getBaseType(Element derivation, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String base = ElementHelper.getAttributeNS(derivation, null, "base");
        // base is required. Its QName is resolved with the prefixes in scope at the derivation,
        // adjusted by chameleonNamespace, and looked up with false as a reference.
        if (base == null)
            throw new SchemaException("Attribute <base> must be present on " + ElementHelper.getFullPath(derivation));
        QName baseName = ElementHelper.chameleonQName(ElementHelper.getQName(derivation, base), params.chameleonNamespace);
        return parser.getSchemaType(baseName, false);
    }

    /** model group, attributes and attribute groups found under el */
    private static void parseContent(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element child = (Element) n;
            String local = child.getLocalName();
            // Local names are compared here without a namespace check, unlike in parseAttributes.
            // If several model groups appear, each parses into the same Type.
            if ("sequence".equals(local))
                SequenceParser.parse(parseInto, child, parser, params);
            else if ("choice".equals(local))
                ChoiceParser.parse(parseInto, child, parser, params);
            else if ("all".equals(local))
                AllParser.parse(parseInto, child, parser, params);
            else if ("group".equals(local))
            {
                // A group reference is wrapped as a single subconstruct, and the enclosing Type is
                // made a sequence around it.
                Type t = new Type();
                GroupParser.parse(t, child, parser, params);
                parseInto.addSubconstruct(t);
                parseInto.setKind(Type.KIND_SEQUENCE);
            }
        }
        // Attributes are read in a second pass after the model group, so their position among the
        // children does not matter.
        parseAttributes(parseInto, el, parser, params);
    }

    /** attribute and attributeGroup children of el */
    static void parseAttributes(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String ns = el.getNamespaceURI();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Only children in el's own namespace count, and other element names are ignored.
            if (!(n instanceof Element) || !ns.equals(n.getNamespaceURI()))
                continue;
            Element child = (Element) n;
            if ("attribute".equals(child.getLocalName()))
                parseInto.addAttribute(AttributeParser.parse(child, parser, params, false));
            else if ("attributeGroup".equals(child.getLocalName()))
                parseInto.addAttributeGroup(AttributeGroupParser.parse(child, parser, params, false));
        }
    }

    static boolean isTrue(String value)
    {
        // "true" and "1" give true, while "false", "0", any other text and null give false. The
        // match is case-sensitive, so "TRUE" is false.
        return "true".equals(value) || "1".equals(value);
    }
}
