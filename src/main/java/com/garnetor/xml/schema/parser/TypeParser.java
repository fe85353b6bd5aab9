/*
 * Writes a schema Type back out as XML Schema elements through a TokenWriter, picking the element
 * by the type's kind. Primitive kinds go to SimpleTypeParser and groups to GroupParser, nested
 * particles go to writeParticle, and top-level definitions become complexType. Namespaces the
 * output refers to are collected in the caller's importedNamespaces set. Each enter on the writer
 * is matched by a leave, so elements nest in the order the calls are made.
 */
package com.garnetor.xml.schema.parser;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Writes a Type: simple kinds as simpleType, a type definition (topLevel) as complexType, and a
 * particle inside a model group as sequence, choice, all or any.
 */
public class TypeParser
{
    /**
     * Namespace of the XML Schema elements written here.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public static void write(TokenWriter writer, Type type, Set importedNamespaces, boolean topLevel)
        throws IOException, SchemaException
    {
        short kind = type.getKind();
        // The primitive bits form a mask, so any kind with one of them set counts as simple, not
        // only one exact value.
        if ((kind & Type.KIND_PRIMITIVE_MASK) != 0)
        {
            SimpleTypeParser.write(writer, type, importedNamespaces);
            return;
        }
        if (kind == Type.KIND_GROUP)
        {
            GroupParser.write(writer, type, importedNamespaces);
            return;
        }
        // Below the top level, a type that is neither simple nor a group is a particle of an
        // enclosing model group, not a type definition.
        if (!topLevel)
        {
            writeParticle(writer, type, importedNamespaces);
            return;
        }

        QName name = type.getName();
        if (name != null)
            importedNamespaces.add(name.getNamespaceURI());
        writer.enter(XSD, "complexType");
        if (name != null)
            writer.writeAttribute(null, "name", name.getLocalPart());
        if (type.isMixed())
            writer.writeAttribute(null, "mixed", "true");
        if (type.isAbstract())
            writer.writeAttribute(null, "abstract", "true");
        // Written before the content so the annotation is the first child, as XML Schema requires
        // of complexType.
        writeJavaMapping(writer, type);

        Type baseType = type.getBaseType();
        // A derived type nests its content two levels deeper, in complexContent and then extension
        // or restriction; the two leaves further down close them in reverse order.
        if (baseType != null)
        {
            writer.enter(XSD, "complexContent");
            writer.enter(XSD, type.isInheritedByExtension() ? "extension" : "restriction");
            Helper.writeQNameAttribute(writer, null, "base", baseType.getName());
            importedNamespaces.add(baseType.getName().getNamespaceURI());
        }
        // A structure kind writes no model group here, only its attributes.
        if (kind != Type.KIND_STRUCTURE)
            writeParticle(writer, type, importedNamespaces);
        // Attributes and attribute groups follow the particle, since XML Schema puts them after
        // the model group.
        AttributeParser.write(writer, type.getAttributes(), importedNamespaces);
        AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);
        if (baseType != null)
        {
            writer.leave();
            writer.leave();
        }
        writer.leave();
    }

    /** sequence, choice, all or any with its occurrences and content */
    private static void writeParticle(TokenWriter writer, Type type, Set importedNamespaces)
        throws IOException, SchemaException
    {
        String tag;
        // Every kind other than choice, all and any is written as sequence; any closes its own
        // element and returns early without subconstructs.
        switch (type.getKind())
        {
            case Type.KIND_CHOICE:
                tag = "choice";
                break;
            case Type.KIND_ALL:
                tag = "all";
                break;
            case Type.KIND_ANY:
                writer.enter(XSD, "any");
                Helper.writeExtension(writer, type);
                Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                writer.leave();
                return;
            default:
                tag = "sequence";
        }
        writer.enter(XSD, tag);
        Helper.writeExtension(writer, type);
        Helper.writeNamespacesAndFacets(writer, type, false);
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        // A null subconstruct array yields an empty model group element.
        if (subconstructs != null)
        {
            for (int i = 0; i < subconstructs.length; i++)
                Helper.writeConstruct(writer, subconstructs[i], importedNamespaces, false);
        }
        writer.leave();
    }

    /** annotation/appinfo/java-type with the Java class name of the type, if it has one */
    private static void writeJavaMapping(TokenWriter writer, Type type) throws IOException
    {
        String javaTypeName = type.getJavaTypeName();
        // Only a type with a Java class name gets the annotation; java-type sits under appinfo in
        // its own mapping namespace, and the three leaves close java-type, appinfo and annotation.
        if (javaTypeName == null)
            return;
        writer.enter(XSD, "annotation");
        writer.enter(XSD, "appinfo");
        writer.enter("http://ixretia.com/mapping/", "java-type");
        writer.writeAttribute(null, "name", javaTypeName);
        writer.leave();
        writer.leave();
        writer.leave();
    }
}
