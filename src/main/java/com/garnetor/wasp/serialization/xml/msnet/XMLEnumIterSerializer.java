/*
 * Serializes an object that is walked one item at a time, such as an enumeration or iterator, as
 * an Object array; subclasses supply hasNext and next for their data type. grabReferences is meant
 * to run first: it drains data into a list in the static cache, turns it into an array and
 * registers the items' references. serialize then takes the array from the cache, removes the
 * entry and writes it; without a cache entry it drains data itself.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;

public abstract  class XMLEnumIterSerializer implements org.garnetor.wasp.serialization.XMLSerializer {

    /**
     * Shared across instances and threads through a synchronized map; keys come from
     * toHashCodeString.
     */
    protected static Map cachedEnumIters = Collections.synchronizedMap(new HashMap());

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable configurable) {
    }

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
                          SerializationChain next)
            throws MessageCreatingException {

       try {
            final org.garnetor.xml.schema.Member m = ((SchemaContext) context).getCurrentMember();
            final javax.xml.namespace.QName schemaTypeQName = ((SchemaConstruct) ((SchemaContext) context).getCurrentConstructSchemaType()).getName();

            dataWriter.enter(m.getName().getNamespaceURI(), m.getName().getLocalPart());            
            String prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());
            // The xsi:type prefix is taken from the namespace binding already present in the
            // writer.
            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());            
            
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();                       
            ((SchemaContext) context).nextMember();
            Object [] objs = getAllFromCache(data);
            // The entry is dropped before writing so the static map does not keep the items after
            // this call.
            removeDataFromCache(data);
            SerializationHelper.serialize(dataWriter, objs, context);            
            ((SchemaContext) context).leave(state);   
            dataWriter.leave();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException {
        final org.garnetor.xml.schema.Member m = ((SchemaContext) context).getCurrentMember();
        if (((ReferenceSerializationContext) context).registerReference(data, m.getType()) == null) {            
            // Draining consumes data, so the items are kept in the cache for serialize to reuse;
            // data already registered is not drained here.
            while (hasNext(data)) {
                Object item = next(data);
                toCache(data, item);
            }
            listCacheToArray(data);
            SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();                 
            ((SchemaContext) context).nextMember();
            SerializationHelper.grabReferences(getAllFromCache(data), context);
            ((SchemaContext) context).leave(state);            
        }
    }

    /**
     * Replaces the cached list with an array of its items, the form that getAllFromCache casts to;
     * with no entry, as when data had no items, it does nothing.
     */
    private void listCacheToArray(Object data) {
       ArrayList cei = null;
       String dataKey = toHashCodeString(data);
       if (cachedEnumIters.containsKey(dataKey)) {
           cei = (ArrayList) cachedEnumIters.get(dataKey);
           cachedEnumIters.put(dataKey, cei.toArray());
       }
   }

   void removeDataFromCache(Object data) {
       String dataKey = toHashCodeString(data);
       if (cachedEnumIters.containsKey(dataKey)) {
           cachedEnumIters.remove(dataKey);
       }
   }

   /**
    * Returns the cached array when present; otherwise drains data directly and returns its items,
    * or null when there are none. A cached entry must already be an array, so listCacheToArray has
    * to run between toCache and this call.
    */
   Object [] getAllFromCache(Object data) {
       String dataKey = toHashCodeString(data);
       if (cachedEnumIters.containsKey(dataKey)) {
           Object [] ret = (Object [])cachedEnumIters.get(dataKey);
           return ret;
       } else {
           ArrayList al = new ArrayList();
           while (hasNext(data)) {
               Object item = next(data);
               al.add(item);
           }
           if (al.size() > 0) {
               return al.toArray();
           }
       }
       return null;
   }

   /**
    * Appends one item to the list under data's key, creating the list on first use.
    */
   private void toCache(Object data, Object item) {
       ArrayList cei = null;
       if (cachedEnumIters.containsKey(toHashCodeString(data))) {
           cei = (ArrayList)cachedEnumIters.get(toHashCodeString(data));
       } else {
           cei = new ArrayList();
           cachedEnumIters.put(toHashCodeString(data), cei);
       }
       cei.add(item);
   }

   /**
    * Keys on class name and identity hash, so the key does not depend on equals or hashCode.
    * Example: an object of class a.B with identity hash 255 gives a.B@ff.
    */
   private String toHashCodeString(Object data) {
       return data.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(data));
   }

    /**
     * Subclasses report whether data has another item and return it, advancing data.
     */
    protected abstract boolean hasNext(Object data);
    protected abstract Object next(Object data);
}
