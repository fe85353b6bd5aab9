/*
 * Reads items of one component type from the tokenizer into an ArrayList until the structure end
 * token. The component class comes from the type named on the current token. Each item is handed
 * to the deserialization chain registered for that class, with the items' schema member as the
 * current construct. An item given as a reference is stored as a CommonValueReference placeholder
 * and registered with the context; when the referenced value is set, it overwrites its own slot in
 * the list. Schema context states are entered and left in nested order around the whole array and
 * around each item.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;
import com.garnetor.wasp.serialization.BasicConstructDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Deserializer for use with arrays of a known type.
 * 
 * <SSUF> <Array> <Item Type="<i>component schema type</i>"
 * ArraySize="10">...</Item> </Array> </SSUF>
 * 
 * Returns java.util.ArrayList holding the deserialized items.
 */
public class ArrayDeserializer implements Deserializer
{
    /**
     * Placeholder for a list element whose value arrives later; it remembers the index it will
     * occupy so setObjectValue can replace it in place.
     */
    public static class CommonValueReference extends AbstractReference 
    {
        private List list;

        private int pos;

        public CommonValueReference(List list, Type type) 
        {
            super(type);
            this.list = list;
            // Taken before the caller adds this placeholder, so pos is the index it is about to
            // occupy; with two items already read, pos is 2 and the placeholder becomes the third
            // element.
            pos = list.size();
        }

        public Object getObjectValue() 
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val)
        {
            try 
            {
                // Puts the resolved value at the placeholder's index, so items read after it keep
                // their positions.
                list.set(pos, val);
            } 
            catch (java.lang.UnsupportedOperationException ex) 
            {
                // no list.set() support (i.e. in case of empty, immutable
                // list)
                list.remove(pos);
                // For a list without set, removing and then inserting at pos keeps the list length
                // and the order of the other elements.
                list.add(pos, val);
            } // catch
            super.setObjectValue(val);
        }

        private static Class objectClass;
        public Class getValueClass() 
        {
            // Loaded on first call and cached in a static field shared by all instances.
            return (objectClass == null)? (objectClass = loadClass("java.lang.Object")) : objectClass;
        }

        static Class loadClass(String className)
        {
            try 
            {
                return Class.forName(className);
            } 
            catch (ClassNotFoundException ex) 
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
    }

    public Object deserialize(EncodingTokenizer dataTokenizer,
            Class targetClass, DeserializationContext ctx,
            DeserializationChain chain) throws MessageProcessingException
    {
        //FIXME: do a propert object structure (like Map) or check the array size attribute and allocate a list with that size
        List arr = new ArrayList();

        Class compClass;
        try 
        {
            // The component class is resolved from the namespace and name of the type on the
            // current token; a schema lookup failure is rethrown as MessageProcessingException.
            compClass = BasicConstructDeserializer.getArrayComponentClass(dataTokenizer
                    .getTokenTypeNamespaceURI(),
                    dataTokenizer.getTokenTypeName(), ctx);
        } 
        catch (SchemaException ex) 
        {
            throw new MessageProcessingException(ex);
        }

        int next;
        // Entering the current member and taking its next member yields the one item member, used
        // for every element whether it is read or referenced.
        SchemaContext.State state = ((SchemaContext) ctx).enterCurrentMember();
        Member member = ((SchemaContext) ctx).nextMember();
        // 2 = structure end
        while ((next = dataTokenizer.next()) != EncodingToken.TOKEN_END)
        {
        	// REFERENCE marks a reference; a placeholder is stored now and filled in later through
        	// the context.
        	if (next == EncodingToken.REFERENCE) { //reference
                    CommonValueReference ref = new CommonValueReference(arr, member.getType());
                    arr.add(ref);
                    ((ReferenceDeserializationContext)ctx).addReference(dataTokenizer.getReference(), ref);
        	} else {
	            // Makes the item member the current construct so the component deserializer reads
	            // the element against it.
	            SchemaContext.State itemState = ((SchemaContext) ctx).putSchemaConstruct(member);
	            // A chain is obtained for each item and released right after that item is read.
	            DeserializationChain mechanism = ctx.getDeserializationChain(compClass);
	            Deserializer deser = (Deserializer) mechanism
	                    .getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
	            Object itemData = deser.deserialize(dataTokenizer, compClass, ctx, mechanism);
	            ctx.releaseDeserializationChain(mechanism);
	            arr.add(itemData);
	            // leave because of putSchemaConstruct
	            ((SchemaContext) ctx).leave(itemState);
        	}
        } // while
        // leave because of enterCurrentMember
        ((SchemaContext) ctx).leave(state);
        return arr;
    }

    public String getMechanismType() 
    {
        return Deserializer.MECHANISM_TYPE;
    }

    public void init(Configurable conf) 
    {
    }
}
