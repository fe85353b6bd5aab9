/*
 * Parses a choice element into a Type whose subconstructs are its particles in document order.
 * Child tags are matched by full name against the 2001, 2000/10 and 1999 schema namespaces, so
 * schemas in the older namespaces parse the same way. Elements go through ElementParser. Groups,
 * nested choices, sequences and wildcards each get a fresh Type filled by their own parser, the
 * nested choice by recursion.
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
 * Parses a choice into a Type (kind 38), keeping its particles in document order.
 */
public class ChoiceParser
{

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        Helper.setAppInfo(el, parseInto);
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element child = (Element) n;
            QName name = ElementHelper.getTagName(child);
            // Children matching none of the five names, such as annotation, are skipped without
            // error.
            if (name.equals(Constants.ELEMENT) || name.equals(Constants.ELEMENT2000) || name.equals(Constants.ELEMENT1999))
                parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
            else if (name.equals(Constants.GROUP) || name.equals(Constants.GROUP2000) || name.equals(Constants.GROUP1999))
            {
                Type t = new Type();
                GroupParser.parse(t, child, parser, params);
                parseInto.addSubconstruct(t);
            }
            else if (name.equals(Constants.CHOICE) || name.equals(Constants.CHOICE2000) || name.equals(Constants.CHOICE1999))
            {
                Type t = new Type();
                // A nested choice recurses into this method with a new Type, so each level keeps
                // its own kind, bounds and subconstructs.
                parse(t, child, parser, params);
                parseInto.addSubconstruct(t);
            }
            else if (name.equals(Constants.SEQUENCE) || name.equals(Constants.SEQUENCE2000) || name.equals(Constants.SEQUENCE1999))
            {
                Type t = new Type();
                SequenceParser.parse(t, child, parser, params);
                parseInto.addSubconstruct(t);
            }
            else if (name.equals(Constants.ANY) || name.equals(Constants.ANY2000) || name.equals(Constants.ANY1999))
            {
                Type t = new Type();
                AnyParser.parse(t, child, parser, params);
                parseInto.addSubconstruct(t);
            }
        }
        // Kind and occurrence bounds are set on the choice itself after all particles are added;
        // the bounds come from the choice element, with 1 and 1 passed to Helper.
        parseInto.setKind(Type.KIND_CHOICE);
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        // A java-field attribute in the mapping namespace, when present, names the choice; when
        // absent, the Type's earlier Java name stays.
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if (javaName != null)
            parseInto.setJavaName(javaName);
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
