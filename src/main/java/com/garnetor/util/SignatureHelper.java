package com.garnetor.util;

import java.lang.reflect.Method;

/**
 * Builds JVM signature strings (e.g. "(Ljava/lang/String;I)V") of methods and types,
 * from reflection objects or from Java type names such as "int[]".
 */
public class SignatureHelper {

    private static final String[][] PRIMITIVES = {
        {"boolean", "Z"}, {"byte", "B"}, {"char", "C"}, {"short", "S"},
        {"int", "I"}, {"long", "J"}, {"float", "F"}, {"double", "D"}, {"void", "V"}};

    /**
     * Index-aligned with PRIMITIVES; getPrimitiveClass reads both arrays with the same index, so
     * the order of the two must match.
     */
    private static final Class[] PRIMITIVE_CLASSES = {
        Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE,
        Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE};

    /** Signature of the method's parameter and return types. */
    public static String getSignature(Method method) {
        return getSignature(method.getParameterTypes(), method.getReturnType());
    }

    /** Method signature of the given parameter and return types. */
    public static String getSignature(Class[] params, Class returnType) {
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < params.length; i++) {
            sb.append(getSignature(params[i]));
        }
        sb.append(')');
        sb.append(getSignature(returnType));
        return sb.toString();
    }

    /** Type signature of a class, e.g. "I", "[B", "Ljava/lang/String;". */
    public static String getSignature(Class type) {
        if (type.isArray()) {
            // Class.getName already gives descriptor form for arrays, e.g. String[] gives
            // "[Ljava.lang.String;", so only the dots need replacing.
            return type.getName().replace('.', '/');
        }
        if (type.isPrimitive()) {
            return getSimpleTypeSignature(type.getName());
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /** Type signature of a Java type name, e.g. "java.lang.String[]" gives "[Ljava/lang/String;". */
    public static String getSignature(String typeName) {
        StringBuffer sb = new StringBuffer();
        String name = typeName.trim();
        // Each trailing "[]" adds one '[': "int[][]" gives "[[I".
        while (name.endsWith("[]")) {
            sb.append('[');
            name = name.substring(0, name.length() - 2).trim();
        }
        // Dots are replaced only here; getSimpleTypeSignature on its own turns "java.lang.String"
        // into "Ljava.lang.String;".
        return sb.append(getSimpleTypeSignature(name).replace('.', '/')).toString();
    }

    /** Number of "[]" pairs in a Java type name. */
    public static int countBrackets(String typeName) {
        int count = 0;
        int pos = typeName.indexOf("[]");
        while (pos >= 0) {
            count++;
            // Stepping by pos + 2 counts pairs without overlap; pairs anywhere in the name are
            // counted, not only trailing ones.
            pos = typeName.indexOf("[]", pos + 2);
        }
        return count;
    }

    /** Method signature from Java type names of the return value and the arguments. */
    public static String methodTypeToSignature(String returnType, String[] args) {
        return methodTypeToSignature(args) + getSignature(returnType);
    }

    /**
     * Signature of the argument list only, e.g. "(I[B)"; an argument is a type name or a
     * declaration of type and name ("int p0").
     */
    public static String methodTypeToSignature(String[] args) {
        StringBuffer sb = new StringBuffer("(");
        // A null array gives "()".
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i].trim();
                // The last space splits off the parameter name: "java.lang.String[] a" keeps
                // "java.lang.String[]".
                int space = arg.lastIndexOf(' ');
                sb.append(getSignature(space < 0 ? arg : arg.substring(0, space)));
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Signature of a non-array type name: the letter of a primitive type, otherwise
     * "L" + name + ";" with the name kept as given.
     */
    public static String getSimpleTypeSignature(String typeName) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i][0].equals(typeName)) {
                return PRIMITIVES[i][1];
            }
        }
        return "L" + typeName + ";";
    }

    /** The primitive class of the name ("int" gives int.class), or null for other names. */
    public static Class getPrimitiveClass(String typeName) {
        for (int i = 0; i < PRIMITIVES.length; i++) {
            if (PRIMITIVES[i][0].equals(typeName)) {
                return PRIMITIVE_CLASSES[i];
            }
        }
        return null;
    }

    /** The class name under which type mappings know the class (as Class.forName takes it). */
    public static String convertName(Class type) {
        return type.getName();
    }
}
