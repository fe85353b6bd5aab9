/*
 * Builds an exception instance by reflection from a class and a list of already-deserialized
 * constructor arguments. getConstructor gives a shortcut when the class has exactly one
 * constructor. Otherwise constructException searches the public constructors, then the declared
 * ones, for one whose parameter types fit the arguments. Matching runs in two passes: identical
 * classes first, then assignable classes only if nothing matched exactly. A search succeeds only
 * when exactly one candidate remains.
 */
package com.ixretia.wasp.rpc;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Helper class for creating exception on Wasp client side.
 */
public class ExceptionDeserializerHelper {

    /**
     * Matches only when the parameter type and the argument's runtime class are the same Class
     * object, e.g. a String parameter for a String argument.
     */
    private static Comparator exactMatch = new Comparator() {
        public int compare(Object o1, Object o2) {
            if(o1 == o2) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Matches when the argument's class is the parameter type or a subtype of it, e.g. a Throwable
     * parameter accepts an IOException argument.
     */
    private static Comparator inheritanceMatch = new Comparator() {
        public int compare(Object o1, Object o2) {
            Class c1 = (Class) o1;
            Class c2 = (Class) o2;
            if(c1.isAssignableFrom(c2)) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Returns the only constructor of the class, or null if there are several.
     */
    public static Constructor getConstructor(Class targetClass) throws MessageProcessingException {
        // Declared constructors are consulted only when the class has no public ones.
        Constructor[] constructors = targetClass.getConstructors();
        if (constructors == null || constructors.length == 0) {
            constructors = targetClass.getDeclaredConstructors();
        }

        if (constructors == null || constructors.length == 0) {
            throw new MessageProcessingException("Unable to deserialize exception " + targetClass + ". No constructor found!");
        }

        // With several constructors the choice depends on the arguments, so null is returned and
        // constructException picks one later.
        if ((constructors.length == 1)) {
            return constructors[0];
        }
        return null;
    }

    public static Object constructException(Constructor constructor, List params, Class targetClass) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        // A constructor supplied by getConstructor is used without checking the arguments against
        // its parameter types.
        if (constructor != null) {
            return constructor.newInstance(params.toArray());
        }

        Constructor[] constructors = targetClass.getConstructors();
        try {
            constructor = findConstructor(constructors, params, targetClass);
        } catch (RuntimeException e) {
            constructor = null;
        }
        if (constructor != null) {
            return constructor.newInstance(params.toArray());
        }

        constructors = targetClass.getDeclaredConstructors();
        constructor = findConstructor(constructors, params, targetClass);
        return constructor.newInstance(params.toArray());
    }

    private static Constructor findConstructor(Constructor[] constructors, List params, Class targetClass) {
        List result = new ArrayList(1);
        for (int i=0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            Class[] parameterTypes = constructor.getParameterTypes();
            if (compareParameters(parameterTypes, params, exactMatch)) {
                result.add(constructor);
            }
        }

        // The inheritance pass runs only when no constructor matched exactly, so looser matches
        // never make an exact match ambiguous.
        if (result.size() == 0) {
            for (int i=0; i < constructors.length; i++) {
                Constructor constructor = constructors[i];
                Class[] parameterTypes = constructor.getParameterTypes();
                if (compareParameters(parameterTypes, params, inheritanceMatch)) {
                    result.add(constructor);
                }
            }
        }

        if (result.size() == 1) {
            return (Constructor) result.iterator().next();
        }

        // Reached for zero or several matches; several can occur when null arguments, which fit
        // any type, leave constructors indistinguishable.
        throw new RuntimeException("Unable to construct exception class(" + targetClass.getName() + ") with parameters(" + params + "). Found constructors:" + result);
    }


    private static boolean compareParameters(Class[] parameterTypes, List params, Comparator cmp) {
        // A length mismatch rejects the constructor before any argument is examined.
        if (parameterTypes.length != params.size()) {
            return false;
        }

        Iterator it = params.iterator();
        for (int i=0; i < parameterTypes.length; i++) {
            Class parameterType =  parameterTypes[i];
            Object o =  it.next();
            // A null argument fits any parameter type in both passes.
            if (o != null) {
                Class c = o.getClass();
                // Example: for an int parameter a one-element int array yields a boxed Integer, so
                // an Integer argument then matches in the exact pass.
                if (parameterType.isPrimitive()) {
                    // an argument of a primitive parameter comes boxed: compare with the wrapper class
                    parameterType = Array.get(Array.newInstance(parameterType, 1), 0).getClass();
                }
                if (cmp.compare(parameterType,  c) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
