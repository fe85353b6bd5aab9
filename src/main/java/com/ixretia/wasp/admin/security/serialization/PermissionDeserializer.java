/*
 * Rebuilds a java.security.Permission from an encoded structure holding three strings in fixed
 * order: class name, permission name and actions. This is the order PermissionSerializer writes.
 * Each string is decoded through SerializationHelper inside the entered schema member, and that
 * member is left in a finally block. The permission is then created by reflection. The code picks
 * a public constructor whose String parameters match how many of name and actions are non-null.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class PermissionDeserializer implements Deserializer {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PermissionDeserializer");

    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException {

        SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

        try {
            // One nextToken call comes before each of the three members, and one more follows the
            // last.
            int token = dataTokenizer.nextToken();
            String className = (String) SerializationHelper.deserialize(
                dataTokenizer,
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                context);

            token = dataTokenizer.nextToken();
            String permName = (String) SerializationHelper.deserialize(
                dataTokenizer,
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                context);

            token = dataTokenizer.nextToken();
            String actions = (String) SerializationHelper.deserialize(
                dataTokenizer,
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                context);

            token = dataTokenizer.nextToken();

            // name or actions may be null, and createPermission adapts the constructor it looks
            // for to match.
            return createPermission(className, permName, actions);


        } catch (RuntimeException ex) {
            // Runtime exceptions, including RuntimeWrappedException from createPermission,
            // propagate unchanged. Checked reflection failures are logged and wrapped.
            throw ex;
        } catch (Exception ex) {
            cat.error("Error while deserializing Permission:", ex);
            throw new MessageProcessingException(ex);
        } finally {
            ((SchemaContext) context).leave(state);
        }
    }

    public void init(Configurable conf) {

    }

    private Object createPermission(String className, String name, String actions) throws NoSuchMethodException, InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {

        // The class is loaded without running its static initializers, through this class's
        // loader, and checked to be a Permission before any constructor is chosen.
        Class permClass = Class.forName(className, false, PermissionDeserializer.class.getClassLoader());
        if (!Permission.class.isAssignableFrom(permClass))
            throw new RuntimeWrappedException("Unable to construct wrapped permission: " + className + " is not a permission class!");

        // Counts the non-null arguments. For example, name "x" with actions null gives 1, so a
        // one-argument constructor is sought.
        int what = 0;
        if (name != null) what++;
        if (actions != null) what++;

        Object[] params = new Object[what];

        Class[] signature;
        Constructor constr;
        what = 0;

        // Non-null values are packed to the front in name, actions order. So with name null and
        // actions set, the single argument is the actions string.
        if (name != null) params[what++] = name;
        if (actions != null) params[what++] = actions;


        signature = new Class[what];
        // Each parameter type is the argument's runtime class, which is String for both values.
        // The lookup therefore asks for (), (String) or (String, String).
        for (int i = 0; i < what; i++)
            signature[i] = params[i].getClass();

        constr = null;
        // getConstructor matches public constructors only. It throws NoSuchMethodException when
        // none fits, and deserialize logs and wraps that.
        constr = permClass.getConstructor(signature);
        if (constr == null)
            throw new RuntimeWrappedException("Unable to construct wrapped permission: No suitable constructor " + what + " parameters!");

        // Arguments go in the same order as the signature. An exception thrown inside the
        // constructor arrives as InvocationTargetException.
        return constr.newInstance(params);

    }

    static Class stringClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
