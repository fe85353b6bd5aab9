package com.garnetor.wasp.serialization.javabuiltin;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Set;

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

/**
 * Writes a Set as a struct of structType whose children are the items directly, with no wrapper
 * element.
 */
public class SetSerializer implements Serializer {

    protected QName structType;

    /**
     * Get the type of mechanism e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     * 
     * @return Mechanism type e.g. "garnetor.com/serializer" or "garnetor.com/deserializer"
     */
    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    /**
     * Creates struct type with "http://garnetor.com/containers" namespace and "Set" name.
     */
    public SetSerializer() {
        // The default struct type is Set in the garnetor containers namespace.
        this("http://garnetor.com/containers", "Set");
    }

    /**
     * Sets struct type name and namespace.
     */
    protected SetSerializer(String structNamespace, String structName) {
        setStructParams(structNamespace, structName);
    }

    /**
     * Serialize given <code>Set</code> to output
     * 
     * @see org.garnetor.wasp.serialization.Serializer#serialize(EncodingTokenWriter, Object, int[],
     * SerializationContext, SerializationChain)
     */
    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {

        Set dataSet = (Set) data;

        Member m = ((SchemaContext)context).getCurrentMember();
        // check if we need to output id attribute
        String id = ((ReferenceSerializationContext)context).getMultirefId(data);

        // A non-null id means the set is multi-referenced, so it is written once with that id.
        dataWriter.writeStructureStart(((SchemaConstruct)m).getName(), structType, arrayPos, id);

        Iterator it = dataSet.iterator();
        while (it.hasNext()) {
            Object item = it.next();

            // Each item is written inside its own entered schema state. Dropping the leave call
            // would shift member positions for the following items.
            SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

            ((SchemaContext)context).nextMember();

            SerializationHelper.serialize(dataWriter, item, (int[]) null, context);

            ((SchemaContext)context).leave(state);
        }

        dataWriter.writeStructureEnd(); // /Set
    }

    /**
     * Registers the set and grabs references of its items
     * 
     * @see org.garnetor.wasp.serialization.Serializer#grabReferences(Object, SerializationContext,
     * SerializationChain)
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {

        Member m = ((SchemaContext)context).getCurrentMember();
        // Registration returns null only on the first visit, so shared or cyclic sets are
        // traversed only once.
        if (((ReferenceSerializationContext)context).registerReference(data, m.getType()) == null) {
            Set dataSet = (Set) data;

            Iterator it = dataSet.iterator();
            while (it.hasNext()) {
                Object item = it.next();

                SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();

                ((SchemaContext)context).nextMember();

                SerializationHelper.grabReferences(item, context);

                ((SchemaContext)context).leave(state);
            }
        }
    }

    /**
     * Sets struct name and namespace. Derived classes use it to change the struct type.
     */
    protected void setStructParams(String structNamespace, String structName) {
        structType = new QName(structNamespace, structName);
    }

    /**
     * Configuration is ignored.
     */
    public void init(Configurable config) {
    }
}
