/*
 * Reflective helpers that let serialization code read, write and classify output-parameter holders
 * of two kinds: the standard JAX-RPC holder classes and the WASP Holder type. The holder and value
 * classes are loaded first, as static fields in declaration order. The static block then builds
 * three tables keyed by JAX-RPC holder class: the public value field, the Java type that field
 * holds, and a zero default for primitive holders. A fourth, private table maps Java type names to
 * holder class names. The get and set methods check these tables first and otherwise reflect on a
 * declared field named value, so unlisted holder classes work if they declare that field.
 */
package com.garnetor.wasp.serialization;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.types.Holder;

/**
 * Has only static members; every table is filled once when the class initializes and is read-only
 * afterwards as far as this class goes.
 */
public class JaxRPC
{
    // JAX-RPC holders support
    public static Map /*Class -> Field*/ JAXRPC_HOLDER_CLASSES_TO_FIELD;
    /**
     * Only the seven primitive holders (int, long, byte, double, short, float, boolean) have
     * entries; setHolderValue uses them to replace a null value.
     */
    public static Map /*Class -> Object*/ JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE;
    /**
     * Covers every listed holder except the Holder interface, whose value type is unknown;
     * primitive holders map to primitive class objects such as int.class.
     */
    public static Map /*Class -> Class - java value class associated with holder class*/ JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS;
    
    // mapping of java types to JAX-RPC holder class names
    private static Map /*String->String*/ JAXRPC_HOLDER_TYPES;
    /**
     * Declared but not read anywhere in this class; the table below spells out full holder names
     * instead.
     */
    private static final String JAXRPC_H = "javax.xml.rpc.holders.";
    
    //JAX-RPC holder classes
    static Class calendarHolderClass = loadClass("javax.xml.rpc.holders.CalendarHolder");
    /**
     * loadClass throws NoClassDefFoundError for a missing class, so if the JAX-RPC holder classes
     * are absent the whole class fails to initialize rather than loading with partial tables.
     */
    static Class calendarClass = loadClass("java.util.Calendar");
    
    static Class booleanWrapperHolderClass = loadClass("javax.xml.rpc.holders.BooleanWrapperHolder");
    static Class booleanClass = loadClass("java.lang.Boolean");
    
    static Class byteWrapperHolderClass = loadClass("javax.xml.rpc.holders.ByteWrapperHolder");
    static Class byteClass = loadClass("java.lang.Byte");
    
    static Class bigIntegerHolderClass = loadClass("javax.xml.rpc.holders.BigIntegerHolder");
    static Class bigIntegerClass = loadClass("java.math.BigInteger");
    
    static Class intHolderClass = loadClass("javax.xml.rpc.holders.IntHolder");
    static Class longHolderClass = loadClass("javax.xml.rpc.holders.LongHolder");
    static Class byteHolderClass = loadClass("javax.xml.rpc.holders.ByteHolder");
    static Class doubleHolderClass = loadClass("javax.xml.rpc.holders.DoubleHolder");
    
    static Class qNameHolderClass = loadClass("javax.xml.rpc.holders.QNameHolder");
    static Class qNameClass = loadClass("javax.xml.namespace.QName");
    
    static Class bigDecimalHolderClass = loadClass("javax.xml.rpc.holders.BigDecimalHolder");
    static Class bigDecimalClass = loadClass("java.math.BigDecimal");
    
    static Class shortHolderClass = loadClass("javax.xml.rpc.holders.ShortHolder");
    
    static Class floatHolderClass = loadClass("javax.xml.rpc.holders.FloatHolder");
    
    static Class byteArrayHolderClass = loadClass("javax.xml.rpc.holders.ByteArrayHolder");
    /**
     * "[B" is the JVM binary name for byte[], which Class.forName accepts; the source-style name
     * "byte[]" would not load.
     */
    static Class byteArrayClass = loadClass("[B");
    
    static Class booleanHolderClass = loadClass("javax.xml.rpc.holders.BooleanHolder");
    static Class longWrapperHolderClass = loadClass("javax.xml.rpc.holders.LongWrapperHolder");
    static Class longClass = loadClass("java.lang.Long");
    
    static Class shortWrapperHolderClass = loadClass("javax.xml.rpc.holders.ShortWrapperHolder");
    static Class shortClass = loadClass("java.lang.Short");
    
    static Class doubleWrapperHolderClass = loadClass("javax.xml.rpc.holders.DoubleWrapperHolder");
    static Class doubleClass = loadClass("java.lang.Double");
    
    static Class floatWrapperHolderClass = loadClass("javax.xml.rpc.holders.FloatWrapperHolder");
    static Class floatClass = loadClass("java.lang.Float");
    
    static Class integerWrapperHolderClass = loadClass("javax.xml.rpc.holders.IntegerWrapperHolder");
    static Class integerClass = loadClass("java.lang.Integer");
    
    static Class holderClass = loadClass("javax.xml.rpc.holders.Holder");
    
    static Class stringHolderClass = loadClass("javax.xml.rpc.holders.StringHolder");
    static Class stringClass = loadClass("java.lang.String");
    
    //end of JAX-RPC holder classes
    
    static Class waspHolderClass = loadClass("org.garnetor.wasp.types.Holder");
    
    /**
     * Static initializers run in textual order, so all the Class fields above are already loaded
     * here; moving this block above them would pass nulls to put and getField.
     */
    static 
    {
        JAXRPC_HOLDER_CLASSES_TO_FIELD = new HashMap();
        JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE = new HashMap();
        JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS = new HashMap();
        
        // getField finds only public fields, including inherited ones; a holder whose value field
        // is missing or not public makes the whole initializer fail.
        try
        {    
            //calendar holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(calendarHolderClass, 
                calendarHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(calendarHolderClass, 
                calendarClass);
    
            //wrappers holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(booleanWrapperHolderClass, 
                booleanWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(booleanWrapperHolderClass, 
                booleanClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(byteWrapperHolderClass, 
                byteWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(byteWrapperHolderClass, 
                byteClass);
    
            //java.math.BigInteger holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(bigIntegerHolderClass, 
                bigIntegerHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(bigIntegerHolderClass, 
                bigIntegerClass);
    
            //primitive holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(intHolderClass,
                 intHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(intHolderClass, int.class);
            // Stored boxed because Field.set on a primitive field unboxes its argument; new
            // Integer(0) becomes int 0 in the holder.
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(intHolderClass, new Integer(0));
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(longHolderClass,
                 longHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(longHolderClass, long.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(longHolderClass, new Long(0));
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(byteHolderClass,
                 byteHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(byteHolderClass, byte.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(byteHolderClass, new Byte((byte) 0));
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(doubleHolderClass,
                 doubleHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(doubleHolderClass, double.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(doubleHolderClass, new Double(0));
    
            //QName holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(qNameHolderClass, 
                qNameHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(qNameHolderClass, 
                qNameClass);
    
            //BigDecimal holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(bigDecimalHolderClass, 
                bigDecimalHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(bigDecimalHolderClass, 
                bigDecimalClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(shortHolderClass,
                 shortHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(shortHolderClass, short.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(shortHolderClass, new Short((short) 0));
    
            //float holders
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(floatHolderClass, 
                floatHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(floatHolderClass, float.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(floatHolderClass, new Float(0));
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(byteArrayHolderClass,
                 byteArrayHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(byteArrayHolderClass, byteArrayClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(booleanHolderClass,
                 booleanHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(booleanHolderClass, boolean.class);
            JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.put(booleanHolderClass, new Boolean(false));
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(longWrapperHolderClass, 
                longWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(longWrapperHolderClass, 
                longClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(shortWrapperHolderClass, 
                shortWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(shortWrapperHolderClass, 
                shortClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(doubleWrapperHolderClass, 
                doubleWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(doubleWrapperHolderClass, 
                doubleClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(floatWrapperHolderClass,
                 floatWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(floatWrapperHolderClass, 
                floatClass);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(integerWrapperHolderClass, 
                integerWrapperHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(integerWrapperHolderClass, 
                integerClass);
    
            // Holder interface
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(holderClass, null);
    
            JAXRPC_HOLDER_CLASSES_TO_FIELD.put(stringHolderClass,
                 stringHolderClass.getField("value"));
            JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.put(stringHolderClass, 
                stringClass);
        }
        catch (Exception ex)
        {
            // A static initializer cannot throw checked exceptions, so the NoSuchFieldException or
            // SecurityException from getField is wrapped; class initialization then fails on first
            // use.
            throw new RuntimeWrappedException(ex);
        }
        
        // Both a wrapper type and its primitive map to the primitive holder, e.g.
        // "java.lang.Integer" and "int" both give IntHolder, not IntegerWrapperHolder.
        JAXRPC_HOLDER_TYPES = new HashMap(23);
        JAXRPC_HOLDER_TYPES.put("java.lang.String", "javax.xml.rpc.holders.StringHolder");
        JAXRPC_HOLDER_TYPES.put("java.util.Calendar", "javax.xml.rpc.holders.CalendarHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Boolean", "javax.xml.rpc.holders.BooleanHolder");
        JAXRPC_HOLDER_TYPES.put("boolean", "javax.xml.rpc.holders.BooleanHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Byte", "javax.xml.rpc.holders.ByteHolder");
        JAXRPC_HOLDER_TYPES.put("byte", "javax.xml.rpc.holders.ByteHolder");
        JAXRPC_HOLDER_TYPES.put("byte[]", "javax.xml.rpc.holders.ByteArrayHolder");
        JAXRPC_HOLDER_TYPES.put("java.math.BigInteger", "javax.xml.rpc.holders.BigIntegerHolder");
        JAXRPC_HOLDER_TYPES.put("java.math.BigDecimal", "javax.xml.rpc.holders.BigDecimalHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Integer", "javax.xml.rpc.holders.IntHolder");
        JAXRPC_HOLDER_TYPES.put("int", "javax.xml.rpc.holders.IntHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Long", "javax.xml.rpc.holders.LongHolder");
        JAXRPC_HOLDER_TYPES.put("long", "javax.xml.rpc.holders.LongHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Double", "javax.xml.rpc.holders.DoubleHolder");
        JAXRPC_HOLDER_TYPES.put("double", "javax.xml.rpc.holders.DoubleHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Short", "javax.xml.rpc.holders.ShortHolder");
        JAXRPC_HOLDER_TYPES.put("short", "javax.xml.rpc.holders.ShortHolder");
        JAXRPC_HOLDER_TYPES.put("java.lang.Float", "javax.xml.rpc.holders.FloatHolder");
        JAXRPC_HOLDER_TYPES.put("float", "javax.xml.rpc.holders.FloatHolder");
        JAXRPC_HOLDER_TYPES.put("javax.xml.namespace.QName", "javax.xml.rpc.holders.QNameHolder");
    }
    
    /**
     * Looks up by source-style name, so arrays must be written "byte[]"; any type not listed,
     * including java.lang.Object, returns null.
     */
    public static String getJAXRPCHolderType(final String javaType)
    {
        return (String)JAXRPC_HOLDER_TYPES.get(javaType);
    }
    
    /**
     * Checks in order: exact key in the field table, then any subtype of the WASP Holder, then any
     * subtype of the JAX-RPC Holder interface. The first check is needed for the listed holders;
     * the interface check catches user-defined JAX-RPC holders. A null class throws from
     * isAssignableFrom.
     */
    public static boolean isHolder(Class cls)
    {
        boolean ret = JAXRPC_HOLDER_CLASSES_TO_FIELD.containsKey(cls);
        if (!ret)
        {
            ret = waspHolderClass.isAssignableFrom(cls);// wasp
            if (!ret)
            {
                ret = holderClass.isAssignableFrom(cls);// jaxrpc
            }
        }
        
        return ret;
    }
    
    public static boolean isHolder(Object obj)
    {
        if (obj == null)
            return false;
        
        return isHolder(obj.getClass());
    }
    
    /**
     * Returns the type of value the holder carries, or null when it cannot tell. The WASP Holder
     * is asked first; a JAX-RPC holder is then inspected for a field named value declared on its
     * own class, e.g. IntHolder yields int.class. If reflection fails, the exception is dropped
     * and the static table is the last resort.
     */
    public static Class getHolderValueClass(Object holder)
    {
        if (holder == null) return null;
        
        if (holder instanceof Holder)
        {
            Holder h = (Holder)holder;
            return h.getValueClass();
        }
        
        // JAX-RPC holder support
        if (holder instanceof javax.xml.rpc.holders.Holder)
        {
            try
            {
                // getDeclaredField sees only fields declared on the exact runtime class, not
                // inherited ones, so a holder subclass that inherits value falls through to the
                // table lookup below.
                Field f = holder.getClass().getDeclaredField("value");
                f.setAccessible(true);
                if (f != null)	return f.getType();			
        	}
            catch (Exception ex)
            {
            }
        }
        
        // The key is the exact runtime class, so a subclass of a listed holder does not match
        // here.
        if (JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.containsKey(holder.getClass()))
            return (Class)JAXRPC_HOLDER_CLASSES_TO_VALUE_CLASS.get(holder.getClass());
        
        return null;
    }
    
    /**
     * Reflection is tried before the WASP interface, so a WASP Holder whose class declares a field
     * named value is read through that field rather than through getObjectValue. Primitive fields
     * come back boxed, e.g. an IntHolder holding 5 returns Integer 5.
     */
    public static Object getHolderValue(Object holder)
    {
        try
        {
            // A miss returns null, both for unlisted classes and for the Holder interface entry,
            // which stores null.
            Field f = (Field)JAXRPC_HOLDER_CLASSES_TO_FIELD.get(holder.getClass());
            if (f == null)
            {
                // JAX-RPC holder support
                f = holder.getClass().getDeclaredField("value");
                f.setAccessible(true);
            }

            if (f != null) return f.get(holder);
        }
        catch (Exception ex)
        {
        }
	
        // WASP holder is tried last, through Holder.getObjectValue()
        if (holder instanceof Holder)
        {
            Holder h = (Holder)holder;
            return h.getObjectValue();
        }
        
        // Reached when neither reflection nor the WASP interface applies, e.g. an arbitrary object
        // with no value field.
        throw new RuntimeException("Class " + holder.getClass().getName() +
            " is not proper holder class.");
    }
    
    /**
     * The opposite order from getHolderValue: a WASP Holder is always written through
     * setObjectValue, even if its class also declares a value field. Other holders are written by
     * reflection, and every failure surfaces as IllegalArgumentException.
     */
    public static void setHolderValue(Object holder, Object value) throws IllegalAccessException
    {
        if (holder instanceof Holder)
        {
            Holder h = (Holder)holder;
            h.setObjectValue(value);
            return;
        }
        
        // A listed holder uses its cached public field, which needs no setAccessible; only the
        // reflective fallback below does.
        Field f = (Field)JAXRPC_HOLDER_CLASSES_TO_FIELD.get(holder.getClass());
        if (f == null)
        {
            // JAX-RPC holder support
            try
            {
                f = holder.getClass().getDeclaredField("value");
            }
            catch (Exception e)
            {
    	        throw new IllegalArgumentException("Class "+holder.getClass()+" is not a JAX-RPC holder.");
            }
            f.setAccessible(true);
        }

        if (f == null)
    	{
    	    throw new IllegalArgumentException("Class "+holder.getClass()+" is not a JAX-RPC holder.");
    	}
        
        // For primitive holders a null becomes the boxed zero, e.g. null into IntHolder stores 0,
        // since Field.set would refuse null for a primitive field. Wrapper and object holders have
        // no default and store null as given.
        if (value == null)
            value = JAXRPC_HOLDER_CLASSES_TO_DEFAULT_VALUE.get(holder.getClass());
        
        try {
	    // Field.set unboxes and applies widening, so an Integer can go into a LongHolder, but a
	    // Long into an IntHolder fails and is reported with the value's class.
	    f.set(holder, value);
	}catch (Exception e)
	{
            throw new IllegalArgumentException("Error setting "+(value != null ? value.getClass().toString() : "<null>")+" to "+ holder.getClass());
	}
    }
    
    /**
     * Uses the class loader of this class through the one-argument Class.forName, and initializes
     * the loaded class.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
