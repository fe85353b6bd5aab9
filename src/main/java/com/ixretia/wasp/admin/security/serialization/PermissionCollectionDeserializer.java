/*
 * Rebuilds a java.security.PermissionCollection from an encoded structure with three members read
 * in fixed order: the collection's class name, its Permission array and a readOnly flag. This is
 * the order PermissionCollectionSerializer writes. Each member is decoded through
 * SerializationHelper, using a target class cached in a static field. The named class is then
 * loaded, checked to be a PermissionCollection, created with its no-argument constructor, filled
 * with the permissions and, when the flag is set, made read-only. The schema member entered at the
 * start is left in a finally block, so the context is restored on success and on failure.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;
import java.security.PermissionCollection;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

// PermissionCollection(String className, Permission[] elements, boolean readOnly)
public class PermissionCollectionDeserializer implements Deserializer {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PermissionCollectionDeserializer");

    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException {

        // Entering the current member makes the reads below walk the structure's own members. The
        // returned state is what leave needs to restore.
        SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

        try {
            // The tokenizer is advanced once before each of the three members and once more after
            // the last.
            dataTokenizer.nextToken();
            String className = (String) SerializationHelper.deserialize(
                dataTokenizer,
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                context);

            dataTokenizer.nextToken();
            Permission[] elementArray = (Permission[]) SerializationHelper.deserialize(
                dataTokenizer,
                permissionArrayClass != null ? permissionArrayClass :
                (permissionArrayClass = classForName("[Ljava.security.Permission;")),
                context);

            dataTokenizer.nextToken();
            Boolean readOnly = (Boolean) SerializationHelper.deserialize(
                dataTokenizer,
                booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")),
                context);

            dataTokenizer.nextToken();
            // readOnly is unboxed later, so a missing flag is rejected here with a message
            // exception instead of surfacing as a NullPointerException.
            if (readOnly == null)
                throw new MessageProcessingException("PermissionCollection attribute readOnly cannot be null");


            return createPermissionCollection(className, elementArray, readOnly);


        } catch (RuntimeException ex) {
            // Runtime exceptions pass through unwrapped. Only checked failures, such as loading or
            // instantiating the class, are logged and wrapped.
            throw ex;
        } catch (Exception ex) {
            cat.error("Error while deserializing PermissionCollection:", ex);
            throw new MessageProcessingException(ex);
        } finally {
            ((SchemaContext) context).leave(state);
        }
    }

    public void init(Configurable conf) {

    }

    private Object createPermissionCollection(String className, Permission[] array, Boolean readOnly) throws InstantiationException, ClassNotFoundException, IllegalAccessException {
        // The class named in the message is loaded without being initialized, through this class's
        // loader.
        Class collectionClass = Class.forName(className, false, PermissionCollectionDeserializer.class.getClassLoader());
        // The type check runs before newInstance, so a class that is not a PermissionCollection is
        // never instantiated.
        if (!PermissionCollection.class.isAssignableFrom(collectionClass))
            throw new InstantiationException("Class " + className + " is not a PermissionCollection");
        // Needs an accessible no-argument constructor. Otherwise InstantiationException or
        // IllegalAccessException is thrown, and deserialize wraps it.
        PermissionCollection result = (PermissionCollection)collectionClass.newInstance();
        if (array == null)
            return result;

        for (int i = 0; i < array.length; i++)
           result.add(array[i]);

        // setReadOnly comes after every add, because a read-only PermissionCollection rejects add
        // with SecurityException.
        if (readOnly.booleanValue())
            result.setReadOnly();

        return result;
    }

    static Class stringClass;
    static Class permissionArrayClass;
    static Class booleanClass;

    /**
     * Converts a missing class into the unchecked NoClassDefFoundError, so the lazy lookups inside
     * expressions need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
