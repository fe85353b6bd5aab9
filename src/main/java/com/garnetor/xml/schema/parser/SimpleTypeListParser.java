/*
 * Reads and writes list simple types. Parsing marks the Type as a primitive list, attaches a
 * whitespace collapse facet and records the item type in a SimpleTypeListExtension. Writing emits
 * an xs:list element from that extension.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class SimpleTypeListParser
{

    public SimpleTypeListParser()
    {
    }

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String namespaceURI = el.getNamespaceURI();
        parseInto.setKind(Type.KIND_PRIMITIVE_LIST);
        String itemType = ElementHelper.getAttributeNS(el, null, "itemType");
        Element simpleType = ElementHelper.getChildElementByTagName(el, namespaceURI, "simpleType");
        // The item type comes from either the itemType attribute or an inline simpleType child,
        // never both; with neither, anySimpleType is used.
        if(itemType != null && simpleType != null)
            throw new SchemaException((new StringBuffer()).append("Type of list's item should be defined using attribute <itemType> or element <simpleType>, not both. Context : ").append(ElementHelper.getFullPath(el)).toString());
        Set facets = new HashSet();
        // The collapse facet is attached before the item type is resolved, whichever way the item
        // type is given.
        facets.add(new Facet.WhiteSpace("collapse", true));
        SimpleTypeFacetsExtension fe = new SimpleTypeFacetsExtension(facets);
        parseInto.setExtension("SimpleTypeFacetsExtension", fe);
        Type itemTypeType;
        if(itemType != null)
        {
            QName itemQName = ElementHelper.getQName(el, itemType);
            // The prefixed name is resolved against the list element's namespace declarations. It
            // then goes through chameleonQName with the chameleon namespace, which is null unless
            // this document was included with a default target namespace.
            itemQName = ElementHelper.chameleonQName(itemQName, params.chameleonNamespace);
            itemTypeType = parser.getSchemaType(itemQName, false);
        } else
        if(simpleType != null)
        {
            itemTypeType = new Type();
            SimpleTypeParser.parse(itemTypeType, simpleType, parser, params, false);
        } else
        {
            itemTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
        }
        parseInto.setExtension("SimpleTypeListExtension", new SimpleTypeListExtension(itemTypeType));
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

    public static void write(TokenWriter writer, Type type, Set importedNamespaces)
        throws IOException, SchemaException
    {
        writer.enter("http://www.w3.org/2001/XMLSchema", "list");
        SimpleTypeListExtension ext = (SimpleTypeListExtension)type.getExtension("SimpleTypeListExtension");
        Type t = ext.getItemType();
        // A named item type is referenced by its QName in the itemType attribute; an anonymous one
        // is written inline as a nested simple type.
        if(t.getName() != null)
            Helper.writeQNameAttribute(writer, null, "itemType", t.getName());
        else
            SimpleTypeParser.write(writer, t, importedNamespaces);
        writer.leave();
    }
}
