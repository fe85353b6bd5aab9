/*
 * An in-memory Attributes store that keeps four separate maps, each keyed by a reflective member.
 * Per-parameter maps are nested under their Method and keyed by position. Every stored map is
 * wrapped in a synchronized view. clone builds an independent store by copying each attribute map
 * through the set methods.
 */
package com.ixretia.wasp.webservice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ixretia.wasp.webservice.Attributes;

/**
 * Default Attributes implementation
 */
public class AttributesImpl implements Attributes {

    /**
     * Keyed by Class; the values are attribute maps.
     */
    private Map classAttributes = Collections.synchronizedMap(new HashMap(11, 0.75f));
    private Map fieldAttributes = Collections.synchronizedMap(new HashMap(11, 0.75f));
    private Map methodAttributes = Collections.synchronizedMap(new HashMap(11, 0.75f));
    /**
     * Keyed by Method; each value maps an Integer parameter position to that parameter's attribute
     * map.
     */
    private Map methodParameterAttributes = Collections.synchronizedMap(new HashMap(11, 0.75f));

    public Map get(Class cls) {
        return (Map) classAttributes.get(cls);
    }

    public Map get(Field fld) {
        return (Map) fieldAttributes.get(fld);
    }

    public Map get(Method mth) {
        return (Map) methodAttributes.get(mth);
    }

    /**
     * Returns null when the method has no parameter entries or nothing is stored at that position.
     */
    public Map get(Method mth, int number) {
        Map param = (Map) methodParameterAttributes.get(mth);
        if (param != null) {
            return (Map) param.get(new Integer(number));
        }
        return null;
    }

    public void set(Class cls, Map map) {
        classAttributes.put(cls, Collections.synchronizedMap(map));
    }

    public void set(Field fld, Map map) {
        fieldAttributes.put(fld, Collections.synchronizedMap(map));
    }

    public void set(Method mth, Map map) {
        methodAttributes.put(mth, Collections.synchronizedMap(map));
    }

    /**
     * Fetches the method's position map or starts a new one, stores the given map at the boxed
     * position, and puts the position map back. Setting the same position again replaces the
     * previous map.
     */
    public void set(Method mth, int number, Map map) {
        Map param = null;
        if ((param = (Map) methodParameterAttributes.get(mth)) == null) {
            param = new HashMap();
        }
        param.put(new Integer(number), map);
        methodParameterAttributes.put(mth, Collections.synchronizedMap(param));
    }

    /**
     * Each attribute map is copied into a new HashMap, so adding or removing keys on the clone
     * leaves this store alone; the attribute values themselves are shared.
     */
    public Object clone() {
        Attributes clone = new AttributesImpl();

        for (Iterator i = classAttributes.keySet().iterator(); i.hasNext();) {
            Class cls = (Class) i.next();
            Map map = (Map) classAttributes.get(cls);
            Map cloned = new HashMap();
            cloned.putAll(map);
            clone.set(cls, cloned);
        }

        for (Iterator i = fieldAttributes.keySet().iterator(); i.hasNext();) {
            Field fld = (Field) i.next();
            Map map = (Map) fieldAttributes.get(fld);
            Map cloned = new HashMap();
            cloned.putAll(map);
            clone.set(fld, cloned);
        }

        for (Iterator i = methodAttributes.keySet().iterator(); i.hasNext();) {
            Method mth = (Method) i.next();
            Map map = (Map) methodAttributes.get(mth);
            Map cloned = new HashMap();
            cloned.putAll(map);
            clone.set(mth, cloned);
        }

        for (Iterator i = methodParameterAttributes.keySet().iterator(); i.hasNext();) {
            Method mth = (Method) i.next();
            Map param = (Map) methodParameterAttributes.get(mth);
            for (Iterator a = param.keySet().iterator(); a.hasNext();) {
                Integer pos = (Integer) a.next();
                Map map = (Map) param.get(pos);
                Map cloned = new HashMap();
                cloned.putAll(map);
                // Going through set rebuilds the nested position maps in the clone instead of
                // sharing this store's maps.
                clone.set(mth, pos.intValue(), cloned);
            }
        }
        return clone;
    }
}
