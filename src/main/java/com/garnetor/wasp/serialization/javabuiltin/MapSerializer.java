/*
 * Writes a java.util.Map as an encoded struct of type structType, with one item element per entry
 * holding the key and then the value, which is the layout MapDeserializer reads back. serialize
 * and grabReferences walk the entries the same way: they enter the current member, advance with
 * nextMember and leave in reverse order, so the SchemaContext position matches in both passes.
 * grabReferences recurses into keys and values only when registerReference returns null for the
 * map. Subclasses change only the struct type, through the protected constructor or
 * setStructParams.
 */
package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class MapSerializer implements Serializer {

    /**
     * Qualified name written as the struct type. It is set by setStructParams and defaults to Map
     * in the xml-soap namespace.
     */
    protected QName structType;

    /**
     * Element name for each entry wrapper, with no namespace.
     */
    static QName itemQName = new QName(null, "item");

    /**
     * Get the type of the mechanism e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Mechanism type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://xml.apache.org/xml-soap" namespace and "Map" name.
     */
    public MapSerializer() {
        this("http://xml.apache.org/xml-soap", "Map");
    }

    /**
     * Sets struct type name and namespace.
     */
    protected MapSerializer(String structNamespace, String structName) {
        setStructParams(structNamespace, structName);
    }

    /**
     * Serialize given <code>Map</code> to output
     * 
     * @see org.garnetor.wasp.serialization.Serializer#serialize(EncodingTokenWriter, Object, int[],
     * SerializationContext, SerializationChain)
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {

        Map dataMap = (Map) data;
        Iterator it = dataMap.entrySet().iterator();

        // The current member's name becomes the element name of the map itself.
        Member m = ((SchemaContext)context).getCurrentMember();
        // check if we need to output id attribute
        String id = ((ReferenceSerializationContext)context).getMultirefId(data);

        // arrayPos and the multi-ref id apply only to the map element; entry wrappers below get
        // null for both.
        dataWriter.writeStructureStart(((SchemaConstruct)m).getName(), structType, arrayPos, id);

        SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

        // Moves the schema context to the first child member before the loop. Each entry then
        // advances again inside its own state.
        Member nextMember = ((SchemaContext)context).nextMember();

        while (it.hasNext()) {
            // Item wrappers are written with Constants.nullQName as their type.
            dataWriter.writeStructureStart(itemQName, Constants.nullQName, null, null); // element item
            Map.Entry mapEntry = (Map.Entry) it.next();

            // Per-entry state, so the key and value are serialized relative to the item. leave
            // restores it before the next entry.
            SchemaContext.State itemState = ((SchemaContext)context).enterCurrentMember();

            nextMember = ((SchemaContext)context).nextMember();
            Object key = mapEntry.getKey();
            // The key is written before the value because MapDeserializer reads them in that
            // order. Swapping them would swap keys and values on the reading side.
            SerializationHelper.serialize(dataWriter, key, (int[]) null, context);

            Object value = mapEntry.getValue();
            SerializationHelper.serialize(dataWriter, value, (int[]) null, context);
            dataWriter.writeStructureEnd(); // /element

            ((SchemaContext)context).leave(itemState);
        }
        ((SchemaContext)context).leave(state);

        // Closes the map struct after the state entered above has been left.
        dataWriter.writeStructureEnd(); // /Map
    }

    /**
     * Registers the map and grabs references of its keys and values
     * 
     * @see org.garnetor.wasp.serialization.Serializer#grabReferences(Object, SerializationContext,
     * SerializationChain)
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {

        Member m = ((SchemaContext)context).getCurrentMember();
        // The entries are walked only when registerReference returns null. A non-null result skips
        // the walk.
        if (((ReferenceSerializationContext)context).registerReference(data, m.getType()) == null) {
            Map dataMap = (Map) data;
            Iterator it = dataMap.entrySet().iterator();

            // Uses the same enter and nextMember order as serialize, so references are grabbed at
            // the schema positions later used for writing.
            SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
            Member nextMember = ((SchemaContext)context).nextMember();

            while (it.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) it.next();

                SchemaContext.State internalState = ((SchemaContext)context).enterCurrentMember();

                nextMember = ((SchemaContext)context).nextMember();
                Object key = mapEntry.getKey();

                // Both key and value go through grabReferences, matching serialize, which writes
                // both.
                SerializationHelper.grabReferences(key, context);

                Object value = mapEntry.getValue();
                SerializationHelper.grabReferences(value, context);

                ((SchemaContext)context).leave(internalState);
            }
            ((SchemaContext)context).leave(state);
        }
    }

    /**
     * Sets struct name and namespace. Derived classes use it to change the struct type.
     */
    protected void setStructParams(String structNamespace, String structName) {
        // structType is read on each serialize call, so a change applies to maps serialized
        // afterwards.
        structType = new QName(structNamespace, structName);
    }

    /**
     * Configuration is ignored.
     */
    public void init(Configurable config) {
    }
}
