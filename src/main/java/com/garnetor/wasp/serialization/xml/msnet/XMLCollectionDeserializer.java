/*
 * Rebuilds a Java collection from the XML shape that XMLCollectionSerializer writes: an optional
 * wrapper element, an Items element holding one child per item, then, for user types that derive
 * from a container namespace type, extra property elements. deserialize walks the SchemaContext
 * down two levels to the item member, reads each child as an Object into a collection from
 * createCollectionImplementation, and leaves the context states in reverse order of entry.
 * User-defined subtypes also get their attributes and trailing properties read onto the same
 * collection object. Checked failures reach callers wrapped in MessageProcessingException, runtime
 * exceptions unchanged.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.xml.XMLAttributesDeserializationHelper;
import com.garnetor.wasp.serialization.xml.XMLReflectionDeserializer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLCollectionDeserializer implements org.garnetor.wasp.serialization.XMLDeserializer {

    private static final Class[] EMPTY_CLASS_ARRAY = new Class[] {};
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[] {};
    /**
     * Static fields initialize in textual order, so arrayListClass is still null here and the lazy
     * expression loads and stores it; arrayListClass has no initializer of its own, so the stored
     * value is kept.
     */
    private static final Class ARRAY_LIST_CLASS = (XMLCollectionDeserializer.arrayListClass == null) ? (XMLCollectionDeserializer.arrayListClass = loadClass("java.util.ArrayList")) : XMLCollectionDeserializer.arrayListClass;
    static Class objectClass;
    static Class arrayListClass;
    static Class collectionClass;

    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, org.garnetor.wasp.serialization.DeserializationContext context, org.garnetor.wasp.serialization.DeserializationChain chain) throws org.garnetor.xmlrpc.MessageProcessingException {
        Collection collection=null;
        try {
            Type currentType = ((org.garnetor.wasp.serialization.SchemaContext) context).getCurrentConstructSchemaType();
            // A type outside the container namespace is a user subtype, which may carry attributes
            // before Items and properties after it.
            final boolean deserializingUserCollectionExtension = !XMLCollectionSerializer.fromSystinetsNamespace(currentType);
            collection = createCollectionImplementation(targetClass);
            if (deserializingUserCollectionExtension) {
                XMLAttributesDeserializationHelper.deserializeAttributes(dataTokenizer, token, collection, context, chain, currentType);
            }
            final org.garnetor.xml.schema.SchemaConstruct currentSchemaConstruct = ((org.garnetor.wasp.serialization.SchemaContext) context).getCurrentSchemaConstruct();
            boolean member = false;
            // When the current construct is a Member, the collection sits inside a wrapper
            // element, so the first child must be the Items element; otherwise the Items element
            // is read directly.
            if (currentSchemaConstruct instanceof org.garnetor.xml.schema.Member) {
                member = true;
                // There is a wrapping element around <Items>
                final byte bufferedNext = SerializationHelper.nextNonWhitespace(dataTokenizer);
                // END_TOKEN from nextNonWhitespace is treated as an end tag here, so a wrapper that
                // closes before any Items element is rejected.
                if (bufferedNext == Tokenizer.END_TOKEN) {
                    throw new org.garnetor.xmlrpc.MessageProcessingException("<Items> element is expected");
                }
            }
            // Two levels are entered: the collection type's content to reach the Items member,
            // then the Items content to reach the item member; the returned states are left
            // innermost first after the loop.
            org.garnetor.wasp.serialization.SchemaContext.State arrayState = ((org.garnetor.wasp.serialization.SchemaContext) context).enterCurrentMember();
            ((org.garnetor.wasp.serialization.SchemaContext) context).nextSchemaConstruct();
            org.garnetor.wasp.serialization.SchemaContext.State itemState = ((org.garnetor.wasp.serialization.SchemaContext) context).enterCurrentMember();
            // The item member is cloned before its occurrence bounds are forced to exactly one, so
            // each child is read as a single value without changing the member held by the schema.
            org.garnetor.xml.schema.Member itemMember = (org.garnetor.xml.schema.Member) ((org.garnetor.wasp.serialization.SchemaContext) context).nextSchemaConstruct().clone();
            ((org.garnetor.xml.schema.RepeatableSchemaConstruct) itemMember).setMinOccurs(1);
            ((org.garnetor.xml.schema.RepeatableSchemaConstruct) itemMember).setMaxOccurs(1);
            itemMember.getName();
            // Each child up to the end tag of Items becomes one element; with an empty Items the
            // loop adds nothing and an empty collection is returned.
            while (SerializationHelper.nextNonWhitespace(dataTokenizer) != Tokenizer.END_TOKEN) {
                // we know that this is our name so we can write it to the context
                org.garnetor.wasp.serialization.SchemaContext.State state = ((org.garnetor.wasp.serialization.SchemaContext) context).putSchemaConstruct(itemMember);
                final Object o = SerializationHelper.deserializeCurrent(dataTokenizer, token, (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass, context);            
                collection.add(o);
                ((org.garnetor.wasp.serialization.SchemaContext) context).leave(state);
            }
            ((org.garnetor.wasp.serialization.SchemaContext) context).leave(itemState);
            ((org.garnetor.wasp.serialization.SchemaContext) context).leave(arrayState);
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            // Only user extensions can have properties after Items, and only when the next token
            // is a start element.
            if (deserializingUserCollectionExtension && dataTokenizer.currentState() == Tokenizer.START_TOKEN) {
                deserializeCustomProperties(dataTokenizer, context, currentType, targetClass, collection);
            }
            // A wrapper must close right after Items and any properties; the offending token is
            // read only to name it in the error.
            if (member && dataTokenizer.currentState() != Tokenizer.END_TOKEN) {
                dataTokenizer.readToken(token);
                throw new org.garnetor.xmlrpc.MessageProcessingException("Unexpected token " + token.getLocalName() + ", end token was expected");
            }
            return collection;
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            throw new org.garnetor.xmlrpc.MessageProcessingException(e);
        }        
    }

    /**
     * Reads the properties that follow Items by pushing a copy of the user type stripped of its
     * container base, so the reflection deserializer sets only user-declared properties onto the
     * already-built collection; the caller here invokes it only when the current state is a start
     * element.
     */
    static void deserializeCustomProperties(Tokenizer dataTokenizer, DeserializationContext context, Type currentType,
            Class targetClass, Object collection) throws MessageProcessingException, IOException, TokenizerException {
        final Type newCoType = XMLCollectionSerializer.createArtificalType(currentType);
        final SchemaContext.State state1 = ((SchemaContext) context).putSchemaConstruct(newCoType);
        final Token currentToken = new Token();
        dataTokenizer.readToken(currentToken);
        XMLReflectionDeserializer.deserializeStatic(dataTokenizer, currentToken, targetClass, context, collection);
        ((SchemaContext) context).leave(state1);
    }

    /**
     * Returns a new instance of targetClass through its public no-argument constructor, or null
     * when targetClass is an interface, is not a subtype of homeClass, has no such constructor, or
     * construction fails with one of the caught reflection exceptions, including an exception
     * thrown by the constructor itself; callers then fall back to a default class. For example, an
     * abstract class yields InstantiationException and so null.
     */
    protected static final Object createFromTargetClass(final Class targetClass, final Class homeClass) {
        if (targetClass.isInterface()) {
            return null;
        }
        if (!homeClass.isAssignableFrom(targetClass)) {
            return null;
        }
        Constructor constructor;
        try {
            constructor = targetClass.getConstructor(EMPTY_CLASS_ARRAY);
            return constructor.newInstance(EMPTY_OBJECT_ARRAY);
        } catch (NoSuchMethodException e) {// user probably wants to use his
                                            // implementation but we can not
                                            // create it so fallback
        } catch (SecurityException e) {// no access fallback
        } catch (InstantiationException e) {// we can not instantiate class so
                                            // fallback
        } catch (IllegalAccessException e) {// we can not access class so fallback
        } catch (IllegalArgumentException e) {// wrong argument call fallback
        } catch (InvocationTargetException e) {// wrong target fallback
        }
        return null;
    }

    /**
     * An exact ArrayList target skips reflection; any other target is instantiated when it is a
     * concrete Collection with a public no-argument constructor. For example, HashSet gives a new
     * HashSet, while the Collection interface or an unrelated class such as String gives an
     * ArrayList.
     */
    protected Collection createCollectionImplementation(final Class targetClass) {
        if (targetClass != ARRAY_LIST_CLASS) {
            final Collection fromTargetClass = (Collection) createFromTargetClass(targetClass, (collectionClass == null) ? (collectionClass = loadClass("java.util.Collection")) : collectionClass);
            if (null != fromTargetClass) {
                return fromTargetClass;
            }
        }
        return new ArrayList();
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(org.garnetor.config.Configurable conf) {}

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so the static
     * initializer and the lazy class lookups need no try block.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
