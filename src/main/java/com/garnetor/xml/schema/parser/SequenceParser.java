/*
 * Fills a Type from a sequence element: each recognized child particle becomes a subconstruct in
 * document order. Afterwards the Type is marked as a sequence and given occurrence bounds, facets,
 * an optional Java field name and namespace mappings. Element children are added as ElementParser
 * returns them. Group, choice, sequence and any children are each parsed into a fresh Type, which
 * is then added. Nested sequences recurse into this same method.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SequenceParser
{

    public SequenceParser()
    {
    }

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        // App info is read from the sequence element itself before its children are visited.
        Helper.setAppInfo(el, parseInto);
        Node n = el.getFirstChild();
        do
        {
            if(n == null)
                break;
            // Only element nodes are examined; children whose tag matches none of the names below
            // are skipped without error.
            if(n instanceof Element)
            {
                Element child = (Element)n;
                QName name = ElementHelper.getTagName(child);
                // The same five particle kinds are matched in three namespace variants: the
                // unsuffixed, 2000 and 1999 constants. Each variant is routed to the same parser,
                // so older schema documents produce the same structure.
                if(name.equals(Constants.ELEMENT))
                    parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
                else
                if(name.equals(Constants.GROUP))
                {
                    Type t = new Type();
                    GroupParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.CHOICE))
                {
                    Type t = new Type();
                    ChoiceParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.SEQUENCE))
                {
                    Type t = new Type();
                    parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.ANY))
                {
                    Type t = new Type();
                    AnyParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.ELEMENT2000))
                    parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
                else
                if(name.equals(Constants.GROUP2000))
                {
                    Type t = new Type();
                    GroupParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.CHOICE2000))
                {
                    Type t = new Type();
                    ChoiceParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.SEQUENCE2000))
                {
                    Type t = new Type();
                    parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.ANY2000))
                {
                    Type t = new Type();
                    AnyParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.ELEMENT1999))
                    parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
                else
                if(name.equals(Constants.GROUP1999))
                {
                    Type t = new Type();
                    GroupParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.CHOICE1999))
                {
                    Type t = new Type();
                    ChoiceParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.SEQUENCE1999))
                {
                    Type t = new Type();
                    parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else
                if(name.equals(Constants.ANY1999))
                {
                    Type t = new Type();
                    AnyParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                }
            }
            n = n.getNextSibling();
        } while(true);
        // Kind and bounds are applied after all children are added. The values 1 and 1 given to
        // setMinMaxOccurs are the XML Schema defaults for a particle's minOccurs and maxOccurs.
        parseInto.setKind(Type.KIND_SEQUENCE);
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        // A java-field attribute in the mapping namespace sets the Java name; without it the
        // Type's Java name is left as it was.
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if(javaName != null)
            parseInto.setJavaName(javaName);
        // Namespaces declared on the sequence element are combined with the mapping the Type
        // already carries, which is passed in.
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
