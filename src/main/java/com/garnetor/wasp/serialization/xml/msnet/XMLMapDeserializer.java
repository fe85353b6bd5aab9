/*
 * Reads a map from XML stored as two sibling array elements, keys first and values second, and
 * pairs them by position into a Map. deserialize picks the Map implementation, reads leading
 * attributes for user extension types, moves the SchemaContext onto the map's members, calls
 * deserializeArray twice on the same tokenizer and then restores the context. deserializeArray
 * reads one array element into an Object array in document order, stopping at its end token. Class
 * objects are loaded through loadClass on first use and kept in static cache fields.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.xml.XMLAttributesDeserializationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLMapDeserializer implements XMLDeserializer {
    /**
     * Compared by identity in createMapImplementation, so an exact HashMap target skips reflective
     * creation; loadClass turns a missing class into NoClassDefFoundError during class
     * initialization.
     */
    private static final Class HASH_MAP_CLASS = XMLMapDeserializer.hashMapClassCache == null ?
            (XMLMapDeserializer.hashMapClassCache = loadClass("java.util.HashMap")): XMLMapDeserializer.hashMapClassCache;

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
                              Class targetClass, DeserializationContext context,
                              DeserializationChain next) throws MessageProcessingException {
        try {
            Type currentType =
                    ((SchemaContext) context).getCurrentConstructSchemaType();
            // Types outside the Ixretia namespace are user extensions, which may carry attributes
            // before the arrays and custom properties after them.
            boolean deserializingUserCollectionExtension = !XMLCollectionSerializer.fromSystinetsNamespace(currentType);

            // Created before any content is read so that attributes of a user extension can be
            // stored into this map instance.
            Map map = createMapImplementation(targetClass);

            if (deserializingUserCollectionExtension) {
                XMLAttributesDeserializationHelper.deserializeAttributes(dataTokenizer,
                        currentToken, map, context, next, currentType);
            }

            // Moves the tokenizer past the map's start element to its first child, the keys array.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            // The saved state is left after both arrays are read; nextMember positions the context
            // on the first member, the keys array, which deserializeArray then enters.
            SchemaContext.State state =
                    ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();

            // Order matters: keys must come before values in the document, because both calls
            // consume the same tokenizer one after the other.
            Object[] arrayOfKeys = deserializeArray(dataTokenizer, currentToken, context, next);
            Object[] arrayOfValues = deserializeArray(dataTokenizer, currentToken, context, next);

            ((SchemaContext) context).leave(state);

            // Pairing by index needs equal lengths; for example 3 keys and 2 values throws with
            // "#Keys=3, #Values=2" instead of dropping the extra key.
            if (arrayOfKeys.length != arrayOfValues.length) {
                throw new MessageProcessingException("Number of Keys is different from Values. #Keys=" +
                        arrayOfKeys.length + ", #Values=" + arrayOfValues.length);
            }

            // keys[i] maps to values[i]; if a key repeats, put overwrites, so the later value
            // wins.
            for (int i=0; i<arrayOfKeys.length; i++) {
                map.put(arrayOfKeys[i], arrayOfValues[i]);
            }

            // another element starts after the values array
            if (deserializingUserCollectionExtension &&
                    dataTokenizer.currentState() == Tokenizer.START_TOKEN) {
                // Runs only when a start token follows the values array, that is, when a user
                // extension adds properties after the arrays.
                XMLCollectionDeserializer.deserializeCustomProperties(dataTokenizer, context,
						currentType, targetClass, map);
            }

            return map;
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while checked ones are wrapped so callers
            // only see MessageProcessingException.
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Enters the array member, takes its item member and reads each child as an Object under a
     * single-occurrence copy of it; an empty array element gives a length-0 result.
     */
    protected Object[] deserializeArray(Tokenizer dataTokenizer, Token currentToken, DeserializationContext context, DeserializationChain next) throws MessageProcessingException {
        try {
            List valueArray = new ArrayList();

            SchemaContext.State listState =
                    ((SchemaContext) context).enterCurrentMember();
            // The member is cloned so that forcing min and max occurs to 1 leaves the shared
            // schema member unchanged.
            Member member =
                    (Member) ((SchemaContext) context).nextMember().clone();
            ((RepeatableSchemaConstruct) member).setMinOccurs(1);
            ((RepeatableSchemaConstruct) member).setMaxOccurs(1);
            // until the end of the array element
            while (SerializationHelper.nextNonWhitespace(dataTokenizer) != Tokenizer.END_TOKEN) {
                SchemaContext.State state =
                        ((SchemaContext) context).putSchemaConstruct(member);

                // Requesting Object lets the item's own type information choose how it is
                // deserialized.
                Object item = SerializationHelper.deserializeCurrent(dataTokenizer, currentToken, objectClassCache == null ?
                        (objectClassCache = loadClass("java.lang.Object")) : objectClassCache, context);

                valueArray.add(item);
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(listState);
            // Steps past the array's end token to the next sibling, so the second call in
            // deserialize starts on the values array.
            SerializationHelper.nextNonWhitespace(dataTokenizer);

            return  valueArray.toArray();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException("Exception occured while parsing Map structure", e);
        }
    }

    /**
     * For any target other than HashMap, asks createFromTargetClass for an instance checked
     * against Map; a null result, or a HashMap target, falls back to a new HashMap.
     */
    protected Map createMapImplementation(Class targetClass) {

        // If the class is not the same as ours, it is either a map
        // or unknown target class.
        if (targetClass != HASH_MAP_CLASS) {

            Map map = (Map) XMLCollectionDeserializer.createFromTargetClass(targetClass,
                    mapClassCache == null ?
                            (mapClassCache = loadClass("java.util.Map")) : mapClassCache);

            if (map != null) {
                return map;
            }
        }
        return new HashMap();
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

    static Class objectClassCache;
    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError so static field
     * initializers need no checked handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class hashMapClassCache;
    static Class mapClassCache;
}
