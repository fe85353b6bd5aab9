/*
 * Writes a Java collection as XML that XMLCollectionDeserializer reads back: an optional wrapper
 * element with an xsi:type attribute, the type's attributes, an Items element holding one child
 * per item, and, for user subtypes, property elements after Items. serialize and grabReferences
 * walk the SchemaContext the same way, entering the collection type and then the Items content to
 * reach the item member, and leaving states innermost first. The static helpers tell
 * container-namespace types from user subtypes and build the stripped type used for user
 * properties; the deserializer uses them too.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.xml.XMLAttributesSerializationHelper;
import com.garnetor.wasp.serialization.xml.XMLReflectionSerializer;

import java.util.Collection;
import java.util.Iterator;

import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLCollectionSerializer implements org.garnetor.wasp.serialization.XMLSerializer {

    /**
     * Namespace of the built-in container schema types; a type named in it is treated as a plain
     * container with no user properties.
     */
    private static final String IXRETIA_MSNET_LITERAL_CONTAINERS_NAMESPACE = "http://ixretia.com/containers/literal/ms.net";

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws org.garnetor.xmlrpc.MessageCreatingException {
        try {
            Type currentType = ((SchemaContext) context).getCurrentConstructSchemaType();
            javax.xml.namespace.QName qName;
            boolean member = false;                       
            SchemaConstruct currentSchemaConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
            // A Member construct means the collection is a named field, so a wrapper element is
            // opened here and closed at the end; its xsi:type attribute records the schema type of
            // the value.
            if (currentSchemaConstruct instanceof Member) {
                member = true;
                final Member listMember = (Member) currentSchemaConstruct;
                qName = listMember.getName();
                dataWriter.enter(qName.getNamespaceURI(), qName.getLocalPart());
                // write xsi:type
                final javax.xml.namespace.QName schemaTypeQName = ((SchemaConstruct) ((SchemaContext) context).getCurrentConstructSchemaType()).getName();
                String prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());
                // When the type's namespace has no prefix bound yet, it is bound to msn before the
                // attribute value uses it.
                if (prefix == null) {
                    prefix = "msn";
                    dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
                }
                dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());
            }
            XMLAttributesSerializationHelper.writeAttributes(dataWriter, data, context, next, currentType);
            org.garnetor.wasp.serialization.SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();          
            SchemaConstruct arrayMember = ((SchemaContext) context).nextSchemaConstruct();            
            qName = arrayMember.getName();
            dataWriter.enter(qName.getNamespaceURI(), qName.getLocalPart());
            org.garnetor.wasp.serialization.SchemaContext.State itemState = ((SchemaContext) context).enterCurrentMember();
            Member itemMember = (Member) ((SchemaContext) context).nextSchemaConstruct();
            qName = itemMember.getName();
            Collection collection = (Collection) data;
            // Every item is written under a new Member built from the item member's name and type,
            // pushed for each item and left afterwards so the context depth is the same at each
            // iteration.
            Member fakeMember = new Member(itemMember.getName(), itemMember.getType(), true);
            for (Iterator collectionIterator = collection.iterator(); collectionIterator.hasNext();) {
                org.garnetor.wasp.serialization.SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, collectionIterator.next(), context);
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(itemState);
            // Closes Items before the custom properties, since those are written as siblings after
            // Items within the collection's element.
            dataWriter.leave();
            serializeCustomProperties(dataWriter, data, context, next, currentType);
            ((SchemaContext) context).leave(arrayState);
            if (member) {
                dataWriter.leave();
            }
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            throw new org.garnetor.xmlrpc.MessageCreatingException(e);
        }
    }

    /**
     * Writes the user-declared properties of a subtype only; container-namespace types write
     * nothing here. The pushed stripped type makes the reflection serializer see just the
     * properties below the container base.
     */
    static void serializeCustomProperties(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, Type currentType)
            throws MessageCreatingException {
        if (!fromSystinetsNamespace(currentType)) {
            Type newTypeWithoutContentButWithProperties = createArtificalType(currentType);
            org.garnetor.wasp.serialization.SchemaContext.State state1 = ((SchemaContext) context).putSchemaConstruct(newTypeWithoutContentButWithProperties);
            XMLReflectionSerializer.serializeStatic(dataWriter, data, context, next);
            ((SchemaContext) context).leave(state1);
        }
    }

    /**
     * Creates a copy of the given type whose base type chain is cloned up to the MS.NET container type; that container
     * base is detached and the name of the copy is cleared, so only the user-defined properties remain.
     * 
     * @param actualType
     *            the user-defined collection type
     */
    static Type createArtificalType(Type actualType) {
        // Example: for UserList extending MidList extending a container type, the result is a
        // nameless copy of UserList whose base is a copy of MidList with no base. The loop ends
        // only at a base type in the container namespace.
        final Type result = (Type) actualType.clone();
        Type curType = result;
        Type parent;
        while (true) {
            parent = curType.getBaseType();
            if (fromSystinetsNamespace(parent)) {
                // we point to the correct schema type - some MS.NET collectio at the top
                curType.setBaseType(null);
                result.setName(null);
                return result;
            }
            parent = (Type) parent.clone(); // copy technique to avoid changing definition
            curType.setBaseType(parent);
            curType = parent;
        }
    }

    /**
     * Compares the name's namespace URI with the constant on the left, so a type whose name has no
     * namespace gives false.
     */
    static boolean fromSystinetsNamespace(Type type) {
        return IXRETIA_MSNET_LITERAL_CONTAINERS_NAMESPACE.equals(((SchemaConstruct) type).getName().getNamespaceURI());
    }    

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws org.garnetor.xmlrpc.MessageCreatingException {
        Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
        // A null result from registerReference is taken as the first sighting of data; then every
        // item is visited under the item member so nested references are registered too. Any other
        // result means the same collection appears twice, which is rejected because
        // document/literal has no multi-references.
        if (((ReferenceSerializationContext) context).registerReference(data, member.getType()) == null) {
            Collection collection = (Collection) data;
            org.garnetor.wasp.serialization.SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextSchemaConstruct();
            org.garnetor.wasp.serialization.SchemaContext.State itemState = ((SchemaContext) context).enterCurrentMember();
            org.garnetor.xml.schema.SchemaConstruct itemMember = ((SchemaContext) context).nextSchemaConstruct();
            for (Iterator collectionIterator = collection.iterator(); collectionIterator.hasNext();) {
                org.garnetor.wasp.serialization.SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(itemMember);
                SerializationHelper.grabReferences(collectionIterator.next(), context);
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(itemState);
            ((SchemaContext) context).leave(arrayState);
        } else {
            throw new org.garnetor.xmlrpc.MessageCreatingException("In document/literal it is not allowed to have multireferences. Data already registered: " + data.getClass().getName());
        }
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(org.garnetor.config.Configurable conf) {}
}
