/*
 * Parses schema DOM elements by delegating to Schema2001ElementParser, and writes the definitions
 * a Schema holds for one namespace back out as an xs:schema DOM element. Writing first declares a
 * prefix for each namespace the Schema knows. It then emits types, groups, elements, attributes
 * and attribute groups in that order through their own writers, and finally prepends xs:import
 * elements for the imported namespaces.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.xml.Writer2Element;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaElementParser
{

    public SchemaElementParser()
    {
    }

    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseLocation, String defaultTargetNamespace)
        throws SchemaException
    {
        parse(schemaElement, parser, baseLocation, defaultTargetNamespace, null);
    }

    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseLocation, String defaultTargetNamespace, Schema schema)
        throws SchemaException
    {
        Schema2001ElementParser.parse(schemaElement, parser, baseLocation, defaultTargetNamespace, schema);
    }

    /**
     * Returns the schema element for namespaceURI, or null when nothing would be written. When
     * namespaceURI names a predefined schema, definitions that are themselves predefined are left
     * out, so only additions to that namespace appear.
     */
    public static Element write(String namespaceURI, Document doc, Set importedNamespaces, Schema schema)
        throws SchemaException
    {
        try
        {
            Writer2Element writer = new Writer2Element(doc);
            boolean isNamespaceNotPredefined = !PredefinedSchemas.isNamespacePredefined(namespaceURI);
            boolean atLeastOneDefinitionExists = false;
            writer.enter("http://www.w3.org/2001/XMLSchema", "schema");
            int nsId = 0;
            // Prefixes follow iteration order. The empty or null namespace gets the default prefix
            // and the XML namespace gets none here. Every other namespace gets sns0, sns1 and so
            // on, so urn:a then urn:b become sns0 and sns1.
            for(Iterator it = schema.getNamespaces().iterator(); it.hasNext();)
            {
                String nsURI = (String)it.next();
                if(nsURI == null || nsURI.length() == 0)
                {
                    writer.setPrefixForNamespace("", "");
                    continue;
                }
                if(!"http://www.w3.org/XML/1998/namespace".equals(nsURI))
                    writer.setPrefixForNamespace((new StringBuffer()).append("sns").append(nsId++).toString(), nsURI);
            }

            writer.setPrefixForNamespace("xs", "http://www.w3.org/2001/XMLSchema");
            writer.setPrefixForNamespace("map", "http://ixretia.com/mapping/");
            // A null or empty namespace produces no targetNamespace attribute, giving a
            // no-namespace schema.
            if(namespaceURI != null && namespaceURI.length() > 0)
                writer.writeAttribute(null, "targetNamespace", namespaceURI);
            Type tp;
            for(Iterator it = schema.getTypes(namespaceURI); it.hasNext();)
            {
                tp = (Type)it.next();
                // The per-type predefined check matters only when the namespace itself is
                // predefined; for any other namespace every type is written.
                if(isNamespaceNotPredefined || !PredefinedSchemas.isTypePredefined(namespaceURI, tp.getName().getLocalPart()))
                {
                    TypeParser.write(writer, tp, importedNamespaces, true);
                    atLeastOneDefinitionExists = true;
                }
            }

            for(Iterator it = schema.getGroups(namespaceURI); it.hasNext();)
            {
                tp = (Type)it.next();
                if(isNamespaceNotPredefined || !PredefinedSchemas.isGroupPredefined(namespaceURI, tp.getName().getLocalPart()))
                {
                    GroupParser.write(writer, tp, importedNamespaces);
                    atLeastOneDefinitionExists = true;
                }
            }

            Member m;
            for(Iterator it = schema.getElements(namespaceURI); it.hasNext();)
            {
                m = (Member)it.next();
                if(isNamespaceNotPredefined || !PredefinedSchemas.isElementPredefined(namespaceURI, m.getName().getLocalPart()))
                {
                    ElementParser.write(writer, m, importedNamespaces);
                    atLeastOneDefinitionExists = true;
                }
            }

            Attribute attr;
            for(Iterator it = schema.getAttributes(namespaceURI); it.hasNext();)
            {
                attr = (Attribute)it.next();
                if(isNamespaceNotPredefined || !PredefinedSchemas.isAttributePredefined(namespaceURI, attr.getName().getLocalPart()))
                {
                    AttributeParser.write(writer, attr, importedNamespaces);
                    atLeastOneDefinitionExists = true;
                }
            }

            AttributeGroup attrGroup;
            for(Iterator it = schema.getAttributeGroups(namespaceURI); it.hasNext();)
            {
                attrGroup = (AttributeGroup)it.next();
                if(isNamespaceNotPredefined || !PredefinedSchemas.isAttributeGroupPredefined(namespaceURI, attrGroup.getName().getLocalPart()))
                {
                    AttributeGroupParser.write(writer, attrGroup, importedNamespaces);
                    atLeastOneDefinitionExists = true;
                }
            }

            // If every category was empty or fully predefined, null is returned and no schema
            // element is produced.
            if(!atLeastOneDefinitionExists)
                return null;
            writer.leave();
            writer.flush();
            // The schema element is the only one entered at the top level, so it is the first root
            // element.
            Element top = (Element)writer.getRootElements().get(0);
            // Imported namespaces are read only after all definitions have been written. Each
            // non-empty one other than the target gets an xs:import with only a namespace
            // attribute. Because each is inserted before the current first child, the imports sit
            // ahead of all definitions in reverse iteration order: urn:a then urn:b puts urn:b's
            // import first.
            Iterator i = importedNamespaces.iterator();
            do
            {
                if(!i.hasNext())
                    break;
                String nsURI = (String)i.next();
                if(nsURI != null && !"".equals(nsURI) && !nsURI.equals(namespaceURI))
                {
                    Element el = doc.createElement("xs:import");
                    el.setAttribute("namespace", nsURI);
                    top.insertBefore(el, top.getFirstChild());
                }
            } while(true);
            return top;
        }
        catch(IOException e)
        {
            // I/O failures from the writer surface as SchemaException.
            throw new SchemaException(e);
        }
    }
}
