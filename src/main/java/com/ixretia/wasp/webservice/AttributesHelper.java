/*
 * Reads attribute key/value pairs from a deployment descriptor and stores them in an Attributes
 * store. Entries are keyed by reflective Class, Field, Method and method-parameter position.
 * parseAttributes narrows the descriptor and walks each class. parseClass loads the class and
 * calls parseField and parseMethod, and parseMethod calls parseMethodParameter for each parameter.
 * Any name that does not resolve stops the walk with a reflection exception.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.util.MethodResolverHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.dd.AttributablePart;
import org.ixretia.wasp.webservice.Attributes;

public class AttributesHelper {

    /**
     * Lazily cached Class for AttributablePart, filled on the first parseAttributes call.
     */
    static Class attributablePartClass;

    /**
     * A null descriptor, a missing attributes section or an empty class list all return without
     * touching attrs.
     */
    public static void parseAttributes(Configurable depl, ClassLoader loader, Attributes attrs) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        if (depl == null) {
            return;
        }
        AttributablePart config = (AttributablePart) depl.narrow(attributablePartClass == null ? (attributablePartClass = classForName("org.ixretia.wasp.dd.AttributablePart")) : attributablePartClass);

        org.ixretia.wasp.dd.Attributes dattrs = config.getAttributes();
        if (dattrs == null) return;

        org.ixretia.wasp.dd.Attributes.Class[] dclss = dattrs.getClasses();
        if (dclss == null) return;

        for (int i = 0; i < dclss.length; i++) {
            parseClass(dclss[i], loader, attrs);
        }
    }

    private static void parseClass(org.ixretia.wasp.dd.Attributes.Class cls, ClassLoader loader, Attributes attrs) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        String clsName = cls.getName();
        // Loads through the supplied loader with initialize=false, so static initialisers of the
        // described class do not run here.
        Class clsObject = Class.forName(clsName, false, loader);

        // Parse Class Attributes
        org.ixretia.wasp.dd.Attributes.Class.Attribute[] clas = cls.getAttributes();
        if (clas != null) {
            Map map = new HashMap();
            // The map is handed to attrs before it is filled. AttributesImpl wraps it in a
            // synchronized view of the same map, so the later puts are still seen. With a HashMap,
            // a repeated key keeps its last value.
            attrs.set(clsObject, map);

            for (int i = 0; i < clas.length; i++) {
                map.put(clas[i].getKey(), clas[i].getValue());
            }
        }

        // Parse Class fields
        org.ixretia.wasp.dd.Attributes.Class.Field[] fields = cls.getFields();
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                parseField(fields[i], clsObject, attrs);
            }
        }

        // Parse Class methods
        org.ixretia.wasp.dd.Attributes.Class.Method[] methods = cls.getMethods();
        if (methods == null) return;

        for (int i = 0; i < methods.length; i++) {
            parseMethod(methods[i], clsObject, attrs);
        }
    }

    /**
     * Class.getField finds only public fields, including inherited ones; any other name throws
     * NoSuchFieldException.
     */
    private static void parseField(org.ixretia.wasp.dd.Attributes.Class.Field fls, Class cls, Attributes attrs) throws NoSuchFieldException {
        String fls_name = fls.getName();
        Field field = cls.getField(fls_name);

        // Parse field attribute
        org.ixretia.wasp.dd.Attributes.Class.Attribute[] flds = fls.getAttributes();
        if (flds == null) return;

        Map map = new HashMap();
        attrs.set(field, map);

        for (int i = 0; i < flds.length; i++) {
            map.put(flds[i].getKey(), flds[i].getValue());
        }
    }


    /**
     * The descriptor name is resolved by MethodResolverHelper. A null result is turned into
     * NoSuchMethodException, so parameters are never parsed for an unknown method.
     */
    private static void parseMethod(org.ixretia.wasp.dd.Attributes.Class.Method mth, Class cls, Attributes attrs) throws NoSuchMethodException {
        String mth_name = mth.getName();

        Method method = parseMethodDescriptor(cls, mth_name);
        if (method == null) {
            throw new NoSuchMethodException("Cannot found method " + mth_name + " on class " + cls.getName());
        }

        // Parse method attributes
        org.ixretia.wasp.dd.Attributes.Class.Attribute[] mths = mth.getAttributes();
        if (mths != null) {
            Map map = new HashMap();
            attrs.set(method, map);

            for (int i = 0; i < mths.length; i++) {
                map.put(mths[i].getKey(), mths[i].getValue());
            }
        }

        // Parse method param attribute
        org.ixretia.wasp.dd.Attributes.Class.Method.Parameter[] params = mth.getParameters();
        if (params == null) return;

        for (int i = 0; i < params.length; i++) {
            parseMethodParameter(params[i], mth_name, method, attrs);
        }
    }

    private static void parseMethodParameter(org.ixretia.wasp.dd.Attributes.Class.Method.Parameter param, String methodName, Method method, Attributes attrs) throws NoSuchMethodException {
        int pos = param.getNumber();

        // The position must be below the parameter count. For a two-parameter method, positions 0
        // and 1 pass and position 2 throws.
        if (!(method.getParameterTypes().length > pos)) {
            throw new NoSuchMethodException("Cannot found method" + "  " + methodName + " with " + pos + " paramter(s) on class " + method.getDeclaringClass().getName());
        }

        org.ixretia.wasp.dd.Attributes.Class.Attribute[] prms = param.getAttributes();
        if (prms == null) return;

        Map map = new HashMap();
        attrs.set(method, pos, map);

        for (int i = 0; i < prms.length; i++) {
            map.put(prms[i].getKey(), prms[i].getValue());
        }
    }

    private static Method parseMethodDescriptor(Class cls, String mth_descr) throws NoSuchMethodException {
        return MethodResolverHelper.resolveMethod(cls, mth_descr);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
     * the expression in parseAttributes.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
