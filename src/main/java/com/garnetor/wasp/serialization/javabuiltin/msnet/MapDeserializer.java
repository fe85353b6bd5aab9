/*
 * Reads a map written as a keys list followed by a values list. It returns a map from
 * createMapImplementation, a HashMap unless overridden, in which the key at each index maps to the
 * value at the same index. Each list is either read through the deserialization chain registered
 * for java.util.List or, when it is a reference, registered with the context as a KeysReference or
 * ValuesReference that supplies the resolved list later. MapReference keeps both lists as arrays,
 * replaces unresolved elements with MapValueReference slots and counts them. It copies the pairs
 * into the map only when both arrays are present and the count is zero, so the returned map may be
 * filled in place after deserialize returns.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;

import java.util.List;
import java.util.Map;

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

// FIXME: fix this class to support combinations of reference / id

/**
 * Deserializer for use with maps of a known type.
 * 
 * <SSUF>
 *  <Key/> 
 *  <Value/></SSUF>
 * 
 * Returns java.util.HashMap.
 */
public class MapDeserializer implements Deserializer 
{   
	/**
	 * State shared by the returned map and the references that complete it; setKeysArray,
	 * setValuesArray and referenceOut may arrive in any order, and copyEntriesToMap waits for all
	 * of them.
	 */
	public static class MapReference 
	{
        // map to be filled
		private Map map;

        // intermediate arrays of keys and values
		private Object[] keys;

		/**
		 * Stays null until the values list is supplied, which keeps copyEntriesToMap from running
		 * before both sides exist.
		 */
		private Object[] values;

		// number of references (keys and values) wainting to be `out'
		// before populating a map
		private int refCount;
    
        public MapReference(Map map) 
        {
            refCount = 0;
            keys = null;
            values = null;
            this.map = map;
        }

        /**
         * Copies the keys into an array, putting a counted MapValueReference at each index that
         * holds an unresolved reference; for [k1, R, k3], refCount rises by 1 and keys[1] waits
         * for R.
         */
        public void setKeysArray(List keysList) 
        {
            int len  = keysList.size();
            keys = new Object[len];
            for (int i = 0; i < len; i++) 
            {
                Object item = keysList.get(i);
                if (item instanceof org.garnetor.wasp.serialization.Reference) 
                {
                    org.garnetor.wasp.serialization.Reference tempRef = (org.garnetor.wasp.serialization.Reference) item;
                    org.garnetor.wasp.serialization.Reference ref = 
                        new MapValueReference(this, keys, i, tempRef.getSchemaType());
                    tempRef.setNextReference(ref);
                    keys[i] = ref;
                    refCount++;
                } 
                else 
                {
                    keys[i] = item;
                }
            }
            // Copies only if the values are also present and no reference is pending.
            copyEntriesToMap();
        }

        /**
         * Handles the values the same way as setKeysArray handles the keys; references in both
         * lists add to the one shared count.
         */
        public void setValuesArray(List valuesList) 
        {
            int len  = valuesList.size();
            values = new Object[len];
            for (int i = 0; i < len; i++) 
            {
                Object item = valuesList.get(i);
                if (item instanceof org.garnetor.wasp.serialization.Reference) 
                {
                    org.garnetor.wasp.serialization.Reference tempRef = (org.garnetor.wasp.serialization.Reference) item;
                    org.garnetor.wasp.serialization.Reference ref = 
                        new MapValueReference(this, values, i, tempRef.getSchemaType());
                    tempRef.setNextReference(ref);
                    values[i] = ref;
                    refCount++;
                } 
                else 
                {
                    values[i] = item;
                }
            }
            copyEntriesToMap();
        }

        private void referenceOut() 
        {
            refCount--;
        }

        private void copyEntriesToMap() 
        {
            // For keys [a, b] with b a reference and values [1, 2], refCount is 1 after both
            // arrays are set and nothing is copied; when b resolves, referenceOut makes it 0 and
            // a→1, b→2 are put. The loop runs over keys.length, so values must have at least as
            // many entries as keys.
            if ((keys != null) && (values != null) && (refCount == 0)) 
            {
    	        for (int i = 0; i < keys.length; i++) 
    	            map.put(keys[i], values[i]);    			
            }
        }
    }
    
	/**
	 * Slot for one unresolved key or value; it knows the array and index to fill and the
	 * MapReference to notify.
	 */
	public static class MapValueReference extends AbstractReference 
    {
	    private MapReference mapReference;

        private Object[] array;

        private int pos;

        public MapValueReference(MapReference mapReference, Object[] array, int pos, Type type) 
        {
            super(type);
            this.mapReference = mapReference;
            this.array = array;
            this.pos = pos;
        }

        public Object getObjectValue() 
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val) 
        {
            // The array slot is written before the count drops and the copy is tried, so the copy
            // sees the resolved value.
            array[pos] = val;
            super.setObjectValue(val);
            mapReference.referenceOut();
            mapReference.copyEntriesToMap();
        }

        private static Class objectClass;
        public Class getValueClass() 
        {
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

    public static class ValuesReference extends AbstractReference 
    {
        private MapReference mapReference;

        public ValuesReference(MapReference mapReference, Type type) 
        {
            super(type);
            this.mapReference = mapReference;
        }

        public Object getObjectValue() 
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val) 
        {
            // The resolved value must be a List; it becomes the values array and may complete the
            // map.
            mapReference.setValuesArray((List) val);
            super.setObjectValue(val);
        }

        private static Class objectClass;
        public Class getValueClass() 
        {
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

    public static class KeysReference extends AbstractReference
    {
        private MapReference mapReference;

        public KeysReference(MapReference mapReference, Type type)
        {
            super(type);
            this.mapReference = mapReference;
        }

        public Object getObjectValue() 
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object val) 
        {
            // The resolved value must be a List; it becomes the keys array and may complete the
            // map.
            mapReference.setKeysArray((List) val);
            super.setObjectValue(val);
        }

        private static Class objectClass;
        public Class getValueClass() 
        {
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

    /**
     * Loaded lazily on first use and cached in a static field shared by all instances.
     */
    private static Class listClass; // constant for MapDeserializer always List
    public Object deserialize(EncodingTokenizer dataTokenizer,
            Class targetClass, DeserializationContext ctx,
            DeserializationChain chain) throws MessageProcessingException 
	{
	    try 
	    {
            Map map = createMapImplementation();
            MapReference mapReference = new MapReference(map);

            // The first token is the keys child.
            int tokenType = dataTokenizer.next();

    		// After entering the map member, each nextMember call steps to the next child member:
    		// keys first, values second.
    		SchemaContext.State currentState = ((SchemaContext)ctx).enterCurrentMember();
            // <Key> (key member definition) 
            Member memberDef = ((SchemaContext)ctx).nextMember();
            // key or key reference
            if (tokenType == EncodingToken.REFERENCE) 
            { 
                ((ReferenceDeserializationContext)ctx).addReference(dataTokenizer.getReference(),                    
                    new MapDeserializer.KeysReference(mapReference, memberDef.getType()));
            } 
            else 
            {
	            // The keys are read by the deserializer registered for java.util.List, and its
	            // chain is released right after.
	            DeserializationChain mechanism = 
	                ctx.getDeserializationChain(listClass == null? (listClass = loadClass("java.util.List")) : listClass);
	            Deserializer deser = (Deserializer) mechanism.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
	            Object keyList = deser.deserialize(dataTokenizer,
	                listClass == null? (listClass = loadClass("java.util.List")) : listClass, ctx, mechanism);
	            ctx.releaseDeserializationChain(mechanism);
	
	            // Fills the keys array at once; the map stays empty until the values are set as
	            // well.
	            mapReference.setKeysArray((List) keyList);
            }

    		// Steps to the values member, whose Type is given to a ValuesReference.
    		memberDef = ((SchemaContext)ctx).nextMember();
    		// 2 = structure end
    		if (dataTokenizer.nextToken() == EncodingToken.TOKEN_END)
    		{
                  //TODO: localize
                  throw new org.garnetor.xmlrpc.MessageProcessingException("<Values> element is missing.");
    		}
    		
            // <Value> (value member definition); the key token decides whether values are a reference too
    		if (tokenType == EncodingToken.REFERENCE) 
            { 
                ((ReferenceDeserializationContext)ctx).addReference(dataTokenizer.getReference(),                    
                    new MapDeserializer.ValuesReference(mapReference, memberDef.getType()));
            } 
            else 
            { 
	            DeserializationChain mechanism = 
	                ctx.getDeserializationChain(listClass == null? (listClass = loadClass("java.util.List")) : listClass);
	            Deserializer deser = (Deserializer) mechanism.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
	            // The values are read in the same way as the keys; setValuesArray then copies the
	            // pairs if no reference is pending.
	            Object valueList = deser.deserialize(dataTokenizer,
	                listClass == null? (listClass = loadClass("java.util.List")) : listClass, ctx, mechanism);
	            ctx.releaseDeserializationChain(mechanism);
	
	            mapReference.setValuesArray((List) valueList);
            }
            // skip structure end
            dataTokenizer.next();
        	((SchemaContext)ctx).leave(currentState);

            return map;
	    }
        // do not logg system exception (keep original exception and stack trace)
        catch (RuntimeException ex) 
        {       
            throw ex;
        } 
        catch (Exception ex) 
        {
            throw new MessageProcessingException("Exception occured while deserializing Map structure", ex);
        }
	}

    /**
     * Subclass hook for the map type; entries are added only through put, so duplicate keys keep
     * the value with the highest index.
     */
    protected Map createMapImplementation()
    {
        return new java.util.HashMap();        
    }

    public String getMechanismType() 
    {
		return Deserializer.MECHANISM_TYPE;
	}

	public void init(org.garnetor.config.Configurable conf) 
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
