/*
 * Turns an attribute element into an Attribute and writes one back out. A name makes a declaration
 * whose namespace follows the form rules and whose type comes from parseType. A ref makes an empty
 * Attribute that points at the parser's attribute of that name. Global declarations are obtained
 * from the parser by name, and local ones are new objects. Writing mirrors this, emitting either a
 * ref or a name with a named or inline type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses and writes &lt;attribute&gt; declarations and references.
 */
public class AttributeParser
{

    /**
     * @param topLevel true for a global declaration, which is registered with the parser and is
     * always qualified
     */
    public static Attribute parse(Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
        throws SchemaException
    {
        String name = ElementHelper.getAttributeNS(el, null, "name");
        String ref = ElementHelper.getAttributeNS(el, null, "ref");
        Attribute ret;
        // Name and ref exclude each other; when neither is present, the error is raised in the
        // last branch.
        if (name != null)
        {
            if (ref != null)
                throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el));
            String form = ElementHelper.getAttribute(el, "form");
            String tn = null;
            // Traced cases: with form absent, a global declaration or attributeFormDefault gives
            // the target namespace, while a local declaration with the default off gets no
            // namespace. form="qualified" gives the target namespace for both, and any other form
            // value gives none.
            if (form == null ? (params.attributeFormDefault || topLevel) : "qualified".equals(form))
                tn = params.targetNamespace;
            QName qname = new QName(tn, name);
            ret = topLevel ? parser.getAttribute(qname, true) : new Attribute(qname);
            // The type is parsed only after ret exists because an inline simple type takes ret as
            // its parent.
            ret.setType(parseType(ret, el, parser, params));
        }
        else if (ref != null)
        {
            ret = new Attribute();
            QName refName = ElementHelper.chameleonQName(ElementHelper.getQName(el, ref), params.chameleonNamespace);
            // The referenced name is resolved with the prefixes in scope, adjusted by
            // chameleonNamespace, and looked up with false as a reference rather than a
            // definition.
            ret.setReferencedConstruct(parser.getAttribute(refName, false));
        }
        else
            throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el));

        Helper.fillFacets(el, ret, parser.isParsingFacets());
        if (topLevel)
            ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
        else
            ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");
        if (javaName != null)
            ret.setJavaName(javaName);
        Helper.setAppInfo(el, ret);
        return ret;
    }

    /** type given by the type attribute or an inline simpleType; anySimpleType if none */
    private static Type parseType(Attribute attr, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        String type = ElementHelper.getAttributeNS(el, null, "type");
        Element simpleType = ElementHelper.getChildElementByTagName(el, el.getNamespaceURI(), "simpleType");
        // Giving both a type attribute and an inline simpleType is an error; the inline child is
        // looked for only in the attribute element's own namespace.
        if (type != null && simpleType != null)
            throw new SchemaException("Attribute's type should be defined using attribute <type> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));
        if (type != null)
            return parser.getSchemaType(ElementHelper.chameleonQName(ElementHelper.getQName(el, type), params.chameleonNamespace), false);
        if (simpleType != null)
        {
            Type t = new Type();
            SimpleTypeParser.parse(t, simpleType, parser, params, false);
            t.setParent(attr);
            return t;
        }
        // With neither, the attribute falls back to anySimpleType from the 2001 XML Schema
        // namespace.
        return parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
    }

    /** writes the attributes of a type or group; null writes nothing */
    public static void write(TokenWriter writer, Attribute[] attributes, Set importedNamespaces)
        throws IOException, SchemaException
    {
        if (attributes == null)
            return;
        for (int i = 0; i < attributes.length; i++)
            write(writer, attributes[i], importedNamespaces);
    }

    public static void write(TokenWriter writer, Attribute attribute, Set importedNamespaces)
        throws IOException, SchemaException
    {
        writer.enter("http://www.w3.org/2001/XMLSchema", "attribute");
        Helper.writeExtension(writer, attribute);
        Helper.writeNamespacesAndFacets(writer, attribute, importedNamespaces);
        Attribute referenced = (Attribute) attribute.getReferencedConstruct();
        // A reference writes only ref plus the shared extension, namespaces and facets, because
        // name and type belong to the global declaration.
        if (referenced != null)
        {
            Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
            importedNamespaces.add(referenced.getName().getNamespaceURI());
        }
        else
        {
            QName name = attribute.getName();
            writer.writeAttribute(null, "name", name.getLocalPart());
            Type type = attribute.getType();
            if (type != null)
            {
                // A named type becomes a type QName attribute and its namespace is recorded. An
                // anonymous type is written inline as a child simpleType. A null type writes
                // neither.
                if (type.getName() != null)
                {
                    importedNamespaces.add(type.getName().getNamespaceURI());
                    Helper.writeQNameAttribute(writer, null, "type", type.getName());
                }
                else
                    SimpleTypeParser.write(writer, type, importedNamespaces);
            }
        }
        writer.leave();
    }
}
