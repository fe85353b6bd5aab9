/*
 * Writes a Map as one XML element holding two arrays, keys then values, both filled from a single
 * entrySet pass so that index i of each array comes from the same entry. serialize opens the
 * member element with an xsi:type attribute, writes attributes, moves the SchemaContext onto the
 * map's members, calls serializeArray for keys and then for values, writes custom properties and
 * closes the element. serializeArray advances the schema context itself after each array, which is
 * how the second call reaches the values member. grabReferences walks the same member structure as
 * serialize, registering the map and then each key and each value under the array's item member.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.xml.XMLAttributesSerializationHelper;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLMapSerializer implements XMLSerializer {

    public void serialize(TokenWriter dataWriter, Object data,
                          SerializationContext context,
                          SerializationChain next) throws MessageCreatingException {
        try {
            Type currentType =
                    ((SchemaContext) context).getCurrentConstructSchemaType();
            QName memberQName = null;
            String prefix = null;

            Map map = (Map) data;

            // Both arrays are sized from the map and filled in one iteration; for {a=1, b=2} this
            // gives keys [a, b] and values [1, 2] in the map's iteration order.
            int i = map.size();
            Object[] arrayOfKeys = new Object[i];
            Object[] arrayOfValues = new Object[i];

            i = 0;
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); i++) {
                Map.Entry entry = (Map.Entry) iterator.next();
                arrayOfKeys[i] = entry.getKey();
                arrayOfValues[i] = entry.getValue();
            }

            SchemaConstruct schemaConstruct =
                    ((SchemaContext) context).getCurrentSchemaConstruct();
            // Only a member, which is written as an element, can carry the map; any other
            // construct type throws.
            if (schemaConstruct.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
                memberQName = schemaConstruct.getName();
                dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());

                // The member's schema type name is written as xsi:type so that a reader can
                // identify the map type.
                QName schemaTypeQName = ((Member)schemaConstruct).getType().getName();
                prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());
                // If no prefix is bound to the type's namespace yet, "msn" is bound to it first,
                // giving an attribute value such as "msn:LocalName".
                if (prefix == null) {
                    prefix = "msn";
                    dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
                }
                dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance",
			"type", prefix + ":" + schemaTypeQName.getLocalPart());
            } else {
                throw new MessageCreatingException("Only elements are supported in XML serialization.");
            }

            // Attributes go right after the element is opened, before any child element is
            // written.
            XMLAttributesSerializationHelper.writeAttributes(dataWriter, data, context, next, currentType);

            // The saved state is left after both arrays; nextMember places the context on the keys
            // member.
            SchemaContext.State mapState =
                    ((SchemaContext) context).enterCurrentMember();

            // Keys
            ((SchemaContext) context).nextMember();
            serializeArray(dataWriter, arrayOfKeys, context, next);

            // Values
            serializeArray(dataWriter, arrayOfValues, context, next);

            ((SchemaContext) context).leave(mapState);

            // Written after the arrays, which is where the deserializer looks for custom
            // properties.
            XMLCollectionSerializer.serializeCustomProperties(dataWriter, data, context, next, currentType);

            // Closes the element opened for memberQName.
            dataWriter.leave();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }
    
    /**
     * Writes one array element named after the current construct, with each item written inside
     * under m2, then closes it; an empty array still produces an empty element.
     */
    protected void serializeArray(TokenWriter dataWriter, Object[] data,
                          SerializationContext context,
                          SerializationChain next) throws MessageCreatingException {
        try {

            QName memberQName =
                    ((SchemaContext) context).getCurrentConstructName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());

            SchemaContext.State mapState =
                    ((SchemaContext) context).enterCurrentMember();

            Member m =
                    ((SchemaContext) context).nextMember();
            Member m2 =
                    new Member(m.getName(), m.getType(), true);

            for (int i = 0; i < data.length; i++) {
                SchemaContext.State state =
                        ((SchemaContext) context).putSchemaConstruct(m2);

                SerializationHelper.serialize(dataWriter, data[i], context);
                ((SchemaContext) context).leave(state);
            }

            ((SchemaContext) context).leave(mapState);

            // The nextSchemaConstruct after the element is closed moves the context from the keys
            // member to the values member between the two calls in serialize.
            dataWriter.leave();
            ((SchemaContext) context).nextSchemaConstruct();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException("Exception occured while serializing Map", e);
        }
    }

    /**
     * SchemaContext currentConstruct has to be set to member with complex map.
     */
    public void grabReferences(Object data, SerializationContext context,
                               SerializationChain next) throws MessageCreatingException {
        Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
        // A non-null result means the map was already registered, so the same map reached twice is
        // rejected.
        if (((ReferenceSerializationContext) context).registerReference(data,
                member.getType()) != null) {
            // Multireferences are denied in document/literal.
            throw new MessageCreatingException(
                    "In document/literal it is not allowed to have multireferences. " +
                    "Data already registered: "  + data.getClass().getName());
        }
        // The navigation below mirrors serialize: enter the map, move to the keys member, enter it
        // and take its item member.
        Map map = (Map) data;

        // Grab references from Array of Keys
        SchemaContext.State mapState =
                ((SchemaContext) context).enterCurrentMember();
        ((SchemaContext) context).nextMember();
        SchemaContext.State listState =
                ((SchemaContext) context).enterCurrentMember();
        member =
                ((SchemaContext) context).nextMember();
        // Each key is registered under the item member, with one push and one leave per entry.
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            SchemaContext.State state =
                    ((SchemaContext) context).putSchemaConstruct(member);
            SerializationHelper.grabReferences(entry.getKey(), context);
            ((SchemaContext) context).leave(state);
        }
        ((SchemaContext) context).leave(listState);

        // Grab references from Array of Values
        ((SchemaContext) context).nextMember();
        // The preceding nextMember, at map level, moved from the keys member to the values member;
        // values are then walked in the same way.
        listState =
                ((SchemaContext) context).enterCurrentMember();
        member =
                ((SchemaContext) context).nextMember();
        // A second pass over the same entries, now registering the values.
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            SchemaContext.State state =
                    ((SchemaContext) context).putSchemaConstruct(member);
            SerializationHelper.grabReferences(entry.getValue(), context);
            ((SchemaContext) context).leave(state);
        }
        ((SchemaContext) context).leave(listState);
        ((SchemaContext) context).leave(mapState);
    }

    /**
     * Same mechanism identifier as the deserializer.
     */
    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
