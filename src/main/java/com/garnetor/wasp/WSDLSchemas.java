package com.garnetor.wasp;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Definition;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;

/**
 * Cache of schemas parsed from a WSDL, keyed by serialization id and encoding.
 */
public class WSDLSchemas {
    private Definition definition;
    /**
     * Maps a key made of serialization id and encoding URI to a Schema. Every access is
     * synchronized on this instance.
     */
    private Map preparedSchemas = new HashMap(19);
    /**
     * A single mutable probe key, reused for lookups to avoid allocating one per call. It is safe
     * only because every user is synchronized and it is replaced once it is stored in the map.
     */
    private PreparedSchemaKey lookupKey = new PreparedSchemaKey();

    public WSDLSchemas(Definition definition) {
        this.definition = definition;
    }

    /**
     * Cleans cached parsed WSDL schemas for specified serialization id.
     * @param serializationID the serialization id.
     */
    public synchronized void clean(String serializationID) {
        // Matches are collected first and removed afterwards, so the key set is not changed while
        // it is being iterated.
        Set keys = preparedSchemas.keySet();

        List remove = new Vector();

        Iterator i = keys.iterator();
        while (i.hasNext()) {
            PreparedSchemaKey pk = (PreparedSchemaKey)i.next();
            // Every key for the id is dropped, whatever its encoding. A stored null serialization
            // id would throw here.
            if (pk.serializationId.equals(serializationID)) remove.add(pk);
        }

        Iterator rmt = remove.iterator();
        while (rmt.hasNext()) {
            preparedSchemas.remove(rmt.next());
        }
    }

    /**
     * Prepares schema for specified serialization and encoding.
     * @param serializationId - the serialization id.
     * @param encodingURI - the encoding to use.
     * @param namespaceURIToLocationMap - the map of namespace URIs to schema locations.
     */
    public synchronized void prepareSchema(String serializationId, String encodingURI, Map namespaceURIToLocationMap) throws SchemaException {
        // Reuses the probe key; a key already present means this pair has been parsed and nothing
        // more is done.
        lookupKey.serializationId = serializationId;
        lookupKey.encodingURI = encodingURI;

        if (preparedSchemas.containsKey(lookupKey)) return;

        // Parsing uses only the definition and the location map; the encoding URI serves only as
        // part of the cache key.
        Schema schema = XMLSchemaUtil.parseTypes(definition, namespaceURIToLocationMap, true);

        // The probe object itself becomes the stored key.
        preparedSchemas.put(lookupKey, schema);

        // the stored key must not be reused for lookups
        lookupKey = new PreparedSchemaKey();
    }

    /**
     * Stores under a new key object, replacing any schema already held for the pair.
     */
    public synchronized void setSchema(String serializationId, String encodingURI, Schema schema) {
        preparedSchemas.put(new PreparedSchemaKey(serializationId, encodingURI), schema);
    }

    /**
     * Gets prepared schema if there is such. Null otherwise.
     * @param serializationId - the serialization id.
     * @param encodingURI - the encoding URI used.
     * @return the schema.
     */
    public synchronized Schema getSchema(String serializationId, String encodingURI) {
        // Mutates the shared probe key; this is correct only under the method's lock.
        lookupKey.serializationId = serializationId;
        lookupKey.encodingURI = encodingURI;
        return (Schema)preparedSchemas.get(lookupKey);
    }

    /**
     * Same effect as clean, but removes through the iterator in a single pass.
     */
    public synchronized void removeUnusedSchmeas(String serializationId) {
        Iterator i = preparedSchemas.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            PreparedSchemaKey key = (PreparedSchemaKey)entry.getKey();
            if (key.serializationId.equals(serializationId)) i.remove();
        }
    }

    public static class PreparedSchemaKey {
        PreparedSchemaKey() {
        }

        PreparedSchemaKey(String serializationId, String encodingURI) {
            this.serializationId = serializationId;
            this.encodingURI = encodingURI;
        }

        String serializationId;
        String encodingURI;

        /**
         * Both fields are compared with null-safe equality, so null matches only null.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PreparedSchemaKey)) return false;

            final PreparedSchemaKey preparedSchemaKey = (PreparedSchemaKey)o;

            if (encodingURI != null ? !encodingURI.equals(preparedSchemaKey.encodingURI) : preparedSchemaKey.encodingURI != null) return false;
            if (serializationId != null ? !serializationId.equals(preparedSchemaKey.serializationId) : preparedSchemaKey.serializationId != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (serializationId != null ? serializationId.hashCode() : 0);
            // Example: ids hashing to 3 and 5 give 29*3+5 = 92. Two null fields give 0. Fields
            // must not change while the key sits in the map.
            result = 29 * result + (encodingURI != null ? encodingURI.hashCode() : 0);
            return result;
        }
    }
}
