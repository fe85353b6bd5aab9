/*
 * Reads a wrapper structure whose single child holds the list items, and returns them in a list
 * made by createListImplementation, an ArrayList unless overridden. Normally the child is read
 * through the deserialization chain registered for java.util.List and then copied into the new
 * list. When the child is a reference, a ListReference is registered with the context instead, and
 * it fills the still empty list once the referenced list arrives. In both paths, an element that
 * is itself an unresolved reference becomes a ListValueReference bound to its index and linked to
 * the original placeholder. The structure end token after the child is consumed before returning.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;

import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Deserializer for use with lists of a known type.
 * 
 * <SSUF> <Items> <Item name="a">...</Item>
 * 
 * <Item name="b">...</Item> ... </Items> </SSUF>
 * 
 * Returns java.util.List.
 * java.util.ArrayList by default.
 * If you want to change list implementation you need to override createListImplementation().
 */
public class ListDeserializer implements Deserializer
{
    /**
     * Placeholder for one element of the returned list; its index is passed in by the caller,
     * which gives the position at which the placeholder is being added.
     */
    public static class ListValueReference extends AbstractReference
    {
        private List list;

        private int pos;

        public ListValueReference(List list, int pos, Type type)
        {
            super(type);
            this.list = list;
            this.pos = pos;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val)
        {
            try
            {
                // Writes the resolved value over this placeholder at pos; on a list without set,
                // remove and then add at pos keep the size and order.
                list.set(pos, val);
            }
            catch (java.lang.UnsupportedOperationException ex)
            {
                // no list.set() support (i.e. in case of empty, immutable
                // list)
                list.remove(pos);
                list.add(pos, val);
            } // catch

            super.setObjectValue(val);
        }

        private static Class objectClass;
        public Class getValueClass() {
            return (objectClass == null)? (objectClass = loadClass("java.lang.Object")) : objectClass;
        }

        static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
    }

    /**
     * Stands for the whole list when the items child is a reference: the list returned to the
     * caller starts empty and is filled when setObjectValue receives the resolved list.
     */
    public static class ListReference extends AbstractReference
    {
        private List list;

        public ListReference(List list, Type type)
        {
            super(type);
            this.list = list;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val)
        {
            List valList = (List) val;
            // Items are appended in order to a list that starts empty, so index i is also the
            // position each item lands at; for [a, R, c] with R unresolved, the list becomes [a,
            // ListValueReference at 1, c].
            for (int i = 0, len = valList.size(); i < len; i++) {
                Object item = valList.get(i);
                if (item instanceof org.garnetor.wasp.serialization.Reference) {
                    org.garnetor.wasp.serialization.Reference ref = (org.garnetor.wasp.serialization.Reference) item;
                    // Linked to the inner placeholder through setNextReference; when its own
                    // setObjectValue runs, it writes into slot i of this list.
                    org.garnetor.wasp.serialization.Reference elementRef = new ListValueReference(list, i, ref.getSchemaType());
                    ref.setNextReference(elementRef);
                	list.add(elementRef);
                } else {
                	list.add(item);
                }
            }
            super.setObjectValue(val);
        }

        private static Class listClass;
        public Class getValueClass()
        {
            return (listClass == null)? (listClass = loadClass("java.util.List")) : listClass;
        }

        static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
    }
    
    /**
     * Loaded lazily on first use and cached in a static field shared by all instances.
     */
    private static Class listClass; // constant for ListDeserializer should always be List
    public Object deserialize(EncodingTokenizer dataTokenizer,
            Class targetClass, DeserializationContext ctx,
            DeserializationChain chain) throws MessageProcessingException
    {
        List list;
        try
        {
            // The first token is the items child; a structure end here means the child is absent.
            int tokenType = dataTokenizer.next();
            // 2 = structure end
            if (tokenType == EncodingToken.TOKEN_END)
            {
                //TODO: localize
                throw new org.garnetor.xmlrpc.MessageProcessingException("<Items> element is missing.");
            }
            // Entering the list member and taking its next member gives the items member, whose
            // Type is used for a referenced child.
            SchemaContext.State state = ((SchemaContext) ctx).enterCurrentMember();
            Member member = ((SchemaContext)ctx).nextMember();
        
            // REFERENCE: the list content is a reference, so an empty list is returned and filled
            // when the reference resolves.
            if (tokenType == EncodingToken.REFERENCE)
            { //reference
            	list = createListImplementation();
                org.garnetor.wasp.serialization.Reference ref = new ListReference(list, member.getType());
                ((ReferenceDeserializationContext)ctx).addReference(dataTokenizer.getReference(), ref);
            }
            else
            {
                // The items are read by the deserializer registered for java.util.List, and that
                // chain is released once they are read.
                DeserializationChain mechanism = ctx.getDeserializationChain(listClass == null? (listClass = loadClass("java.util.List")) : listClass);
                Deserializer deser = (Deserializer) mechanism.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
                Object listData = deser.deserialize(dataTokenizer,listClass == null? (listClass = loadClass("java.util.List")) : listClass, ctx, mechanism);
                ctx.releaseDeserializationChain(mechanism);
                List tempArray = (List) listData;
                // A fresh list is filled from the intermediate one, so the returned list is of the
                // implementation chosen by createListImplementation.
                list = createListImplementation();
                // Same copy rule as in ListReference: the list starts empty, so index i matches
                // the add position and each ListValueReference points at its own slot.
                for (int i = 0, len = tempArray.size(); i < len; i++) {
                	Object item = tempArray.get(i);
                	if (item instanceof org.garnetor.wasp.serialization.Reference) {
                		org.garnetor.wasp.serialization.Reference tempRef = (org.garnetor.wasp.serialization.Reference) item;
                		org.garnetor.wasp.serialization.Reference ref = new ListValueReference(list, i, tempRef.getSchemaType());
                		tempRef.setNextReference(ref);
                		list.add(ref);
                	} else {
                		list.add(item);
                	}
                }
            }
            // skip structure end <Items>
            dataTokenizer.next();
            ((SchemaContext)ctx).leave(state);
            return list;
        }
        // do not logg system exception (keep original exception and stack
        // trace)
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new MessageProcessingException(
                "Exception occured while deserializing List structure", ex);
        }
    }

    /**
     * Subclass hook for the list type; the list must accept add in order and either set, or remove
     * and add, at an index, as the reference classes use them.
     */
    protected List createListImplementation()
    {
        return new java.util.ArrayList();        
    }

    public String getMechanismType()
    {
        return Deserializer.MECHANISM_TYPE;
    }

    public void init(Configurable conf)
    {

    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
