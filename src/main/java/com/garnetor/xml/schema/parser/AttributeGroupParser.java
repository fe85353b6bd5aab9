/*
 * Reads attributeGroup definitions and references from a DOM schema and writes them back through a
 * TokenWriter. Parsing a named group gets it from the parser and adds its attribute children and
 * its nested groups, handling the nested groups by recursion. A ref instead returns the parser's
 * group for that name without building anything. The write methods emit either ref-only elements
 * for groups used elsewhere or a full global definition, adding each referenced namespace to the
 * caller's importedNamespaces set.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses and writes &lt;attributeGroup&gt;. A reference gives the named group itself, so its
 * attributes are seen where it is used.
 */
public class AttributeGroupParser
{

    public static AttributeGroup parse(Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
        throws SchemaException
    {
        // A ref wins over a name: when both are present, the referenced group is returned and
        // neither the name nor any child is read.
        String ref = ElementHelper.getAttributeNS(el, null, "ref");
        if (ref != null)
        {
            QName refName = ElementHelper.chameleonQName(ElementHelper.getQName(el, ref), params.chameleonNamespace);
            return parser.getAttributeGroup(refName, false);
        }
        String name = ElementHelper.getAttributeNS(el, null, "name");
        if (name == null)
            throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el));
        // Definitions pass true to the parser and references pass false. The group is named in the
        // schema's target namespace whether it is global or nested.
        AttributeGroup ret = parser.getAttributeGroup(new QName(params.targetNamespace, name), true);
        String ns = el.getNamespaceURI();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Text, comments and children from other namespaces are skipped, and any other schema
            // child, such as anyAttribute, falls through the checks below unread.
            if (!(n instanceof Element) || !ns.equals(n.getNamespaceURI()))
                continue;
            Element child = (Element) n;
            if ("attribute".equals(child.getLocalName()))
                ret.addAttribute(AttributeParser.parse(child, parser, params, false));
            else if ("attributeGroup".equals(child.getLocalName()))
                ret.addAttributeGroup(parse(child, parser, params, false));
        }
        Helper.fillFacets(el, ret, parser.isParsingFacets());
        Helper.setAppInfo(el, ret);
        // A global group takes every namespace in scope and a local one only those declared on its
        // own element; either way the result replaces the group's mapping, built from its current
        // value.
        if (topLevel)
            ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
        else
            ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
        return ret;
    }

    /** writes references to the groups used by a type or group; null writes nothing */
    public static void write(TokenWriter writer, AttributeGroup[] groups, Set importedNamespaces)
        throws IOException, SchemaException
    {
        if (groups == null)
            return;
        for (int i = 0; i < groups.length; i++)
        {
            writer.enter("http://www.w3.org/2001/XMLSchema", "attributeGroup");
            Helper.writeQNameAttribute(writer, null, "ref", groups[i].getName());
            // importedNamespaces belongs to the caller and collects the namespace of every group
            // written as a reference.
            importedNamespaces.add(groups[i].getName().getNamespaceURI());
            writer.leave();
        }
    }

    /** writes a global attribute group definition */
    public static void write(TokenWriter writer, AttributeGroup group, Set importedNamespaces)
        throws IOException, SchemaException
    {
        writer.enter("http://www.w3.org/2001/XMLSchema", "attributeGroup");
        Helper.writeNamespacesAndFacets(writer, group, importedNamespaces);
        writer.writeAttribute(null, "name", group.getName().getLocalPart());
        AttributeParser.write(writer, group.getAttributes(), importedNamespaces);
        // Local attributes come first, then references to the nested groups; the nested groups'
        // own definitions are not written here.
        write(writer, group.getAttributeGroups(), importedNamespaces);
        writer.leave();
    }
}
