package com.garnetor.wasp.serialization;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.util.Base64;
import org.garnetor.wasp.serialization.xsdbuiltin.DateTime;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Maps XML Schema simple types to Java classes and converts simple values between their
 * lexical form and Java objects.
 */
public class PrimitiveTypeAccessor {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** namespaces whose simple types are the built-in XML Schema ones */
    private static final Set XSD_NAMESPACES = new HashSet();

    /** XSD local name -> Java class read from it */
    private static final Map xsdToClass = new HashMap();

    /** XSD local name -> component class of an array of that type */
    private static final Map xsdToArrayComponent = new HashMap();

    /** Java class -> XSD local name */
    private static final Map classToXsd = new HashMap();

    /** primitive type names -> primitive classes */
    private static final Map primitiveNames = new HashMap();

    /** Java class names handled here */
    private static final Set primitiveClassNames = new HashSet();

    /** immutable value classes, never written as multirefs */
    private static final Set literalClasses = new HashSet();

    static {
        XSD_NAMESPACES.add(XSD);
        XSD_NAMESPACES.add("http://www.w3.org/2000/10/XMLSchema");
        XSD_NAMESPACES.add("http://www.w3.org/1999/XMLSchema");
        XSD_NAMESPACES.add("http://schemas.xmlsoap.org/soap/encoding/");
        XSD_NAMESPACES.add("http://www.w3.org/2003/05/soap-encoding");

        put("string", String.class, String.class);
        put("boolean", Boolean.class, Boolean.TYPE);
        put("int", Integer.class, Integer.TYPE);
        put("long", Long.class, Long.TYPE);
        put("short", Short.class, Short.TYPE);
        put("byte", Byte.class, Byte.TYPE);
        put("float", Float.class, Float.TYPE);
        put("double", Double.class, Double.TYPE);
        put("decimal", BigDecimal.class, BigDecimal.class);
        put("integer", BigInteger.class, BigInteger.class);
        put("base64Binary", byte[].class, byte[].class);
        put("dateTime", Calendar.class, Calendar.class);
        put("QName", QName.class, QName.class);
        put("date", org.garnetor.wasp.serialization.xsdbuiltin.Date.class, null);
        put("time", org.garnetor.wasp.serialization.xsdbuiltin.Time.class, null);
        put("duration", org.garnetor.wasp.serialization.xsdbuiltin.Duration.class, null);
        put("gDay", org.garnetor.wasp.serialization.xsdbuiltin.GDay.class, null);
        put("gMonth", org.garnetor.wasp.serialization.xsdbuiltin.GMonth.class, null);
        put("gMonthDay", org.garnetor.wasp.serialization.xsdbuiltin.GMonthDay.class, null);
        put("gYear", org.garnetor.wasp.serialization.xsdbuiltin.GYear.class, null);
        put("gYearMonth", org.garnetor.wasp.serialization.xsdbuiltin.GYearMonth.class, null);
        put("hexBinary", org.garnetor.wasp.serialization.xsdbuiltin.HexBinary.class, null);
        put("normalizedString", org.garnetor.wasp.serialization.xsdbuiltin.NormalizedString.class, null);
        put("token", org.garnetor.wasp.serialization.xsdbuiltin.Token.class, null);
        // read-only mappings of derived types
        String[] bigIntegers = {"nonPositiveInteger", "negativeInteger", "nonNegativeInteger",
                                "positiveInteger", "unsignedLong"};
        for (int i = 0; i < bigIntegers.length; i++) {
            xsdToClass.put(bigIntegers[i], BigInteger.class);
        }
        xsdToClass.put("unsignedInt", Long.class);
        xsdToClass.put("unsignedShort", Integer.class);
        xsdToClass.put("unsignedByte", Short.class);
        String[] strings = {"anyURI", "language", "Name", "NCName", "NMTOKEN", "ID", "IDREF",
                            "ENTITY", "NOTATION", "anySimpleType"};
        for (int i = 0; i < strings.length; i++) {
            xsdToClass.put(strings[i], String.class);
        }
        classToXsd.put(Boolean.TYPE, "boolean");
        classToXsd.put(Integer.TYPE, "int");
        classToXsd.put(Long.TYPE, "long");
        classToXsd.put(Short.TYPE, "short");
        classToXsd.put(Byte.TYPE, "byte");
        classToXsd.put(Float.TYPE, "float");
        classToXsd.put(Double.TYPE, "double");
        classToXsd.put(GregorianCalendar.class, "dateTime");
        classToXsd.put(java.util.Date.class, "dateTime");
        classToXsd.put(DateTime.class, "dateTime");

        primitiveNames.put("boolean", Boolean.TYPE);
        primitiveNames.put("int", Integer.TYPE);
        primitiveNames.put("long", Long.TYPE);
        primitiveNames.put("short", Short.TYPE);
        primitiveNames.put("byte", Byte.TYPE);
        primitiveNames.put("float", Float.TYPE);
        primitiveNames.put("double", Double.TYPE);
        primitiveNames.put("char", Character.TYPE);

        primitiveClassNames.addAll(primitiveNames.keySet());
        primitiveClassNames.add("byte[]");
        for (java.util.Iterator i = classToXsd.keySet().iterator(); i.hasNext();) {
            primitiveClassNames.add(((Class)i.next()).getName());
        }
        primitiveClassNames.add(Character.class.getName());

        Class[] literals = {String.class, Boolean.class, Integer.class, Long.class, Short.class,
                            Byte.class, Float.class, Double.class, Character.class,
                            BigDecimal.class, BigInteger.class, QName.class};
        for (int i = 0; i < literals.length; i++) {
            literalClasses.add(literals[i]);
        }
    }

    private static void put(String xsdName, Class cls, Class arrayComponent) {
        xsdToClass.put(xsdName, cls);
        classToXsd.put(cls, xsdName);
        if (arrayComponent != null) {
            xsdToArrayComponent.put(xsdName, arrayComponent);
        }
    }

    private PrimitiveTypeAccessor() {
    }

    /**
     * True for the names of the Java classes (and primitive types) that are read and written as
     * simple values, e.g. "int", "java.lang.Long", "[B".
     */
    public static boolean isPrimitive(String className) {
        return primitiveClassNames.contains(className);
    }

    /**
     * True for immutable value classes whose instances are always written in place.
     */
    public static boolean isJavaLiteralType(Class cls) {
        return cls.isPrimitive() || literalClasses.contains(cls);
    }

    /**
     * Returns the (object) class read from the given built-in simple type, or null.
     */
    public static Class getPrimitiveClass(String namespaceURI, String localName) {
        if (localName == null || !XSD_NAMESPACES.contains(namespaceURI)) {
            return null;
        }
        return (Class)xsdToClass.get(localName);
    }

    /**
     * Returns the component class of a Java array holding the given built-in simple type (a
     * primitive class for numbers and booleans), or null.
     */
    public static Class getPrimitiveArrayClass(String localName, String namespaceURI) {
        if (localName == null || !XSD_NAMESPACES.contains(namespaceURI)) {
            return null;
        }
        return (Class)xsdToArrayComponent.get(localName);
    }

    /**
     * Returns the primitive class named by a Java primitive type name ("int"), or null.
     */
    public static Class convertPrimitiveToJavaClass(String name) {
        return (Class)primitiveNames.get(name);
    }

    /**
     * Returns the XML Schema type a class is written as, or null for other classes.
     */
    public static QName getPrimitiveType(Class cls) {
        String name = (String)classToXsd.get(cls);
        if (name == null) {
            if (Calendar.class.isAssignableFrom(cls)) {
                name = "dateTime";
            } else {
                return null;
            }
        }
        return new QName(XSD, name);
    }

    /**
     * Reads the current simple token of an encoding tokenizer as an instance of the class.
     */
    public static Object getPrimitiveObject(Class cls, EncodingTokenizer tokenizer) throws MessageProcessingException {
        String value = tokenizer.getPrimitiveTokenValue();
        if (cls == QName.class && value != null) {
            return tokenizer.convertToQName(value.trim());
        }
        return getPrimitiveObject(cls, value);
    }

    /**
     * Converts the lexical form of a simple value into an instance of the class (the wrapper
     * class for primitive types).
     */
    public static Object getPrimitiveObject(Class cls, String value) throws MessageProcessingException {
        if (value == null) {
            return null;
        }
        try {
            if (cls == String.class || cls == Object.class) {
                return value;
            }
            String v = value.trim();
            if (cls == Integer.class || cls == Integer.TYPE) {
                return Integer.valueOf(v.startsWith("+") ? v.substring(1) : v);
            }
            if (cls == Boolean.class || cls == Boolean.TYPE) {
                if ("true".equals(v) || "1".equals(v)) {
                    return Boolean.TRUE;
                }
                if ("false".equals(v) || "0".equals(v)) {
                    return Boolean.FALSE;
                }
                throw new MessageProcessingException("Invalid boolean value '" + value + "'");
            }
            if (cls == Long.class || cls == Long.TYPE) {
                return Long.valueOf(v.startsWith("+") ? v.substring(1) : v);
            }
            if (cls == Short.class || cls == Short.TYPE) {
                return Short.valueOf(v.startsWith("+") ? v.substring(1) : v);
            }
            if (cls == Byte.class || cls == Byte.TYPE) {
                return Byte.valueOf(v.startsWith("+") ? v.substring(1) : v);
            }
            if (cls == Double.class || cls == Double.TYPE) {
                return new Double(parseDouble(v));
            }
            if (cls == Float.class || cls == Float.TYPE) {
                return new Float((float)parseDouble(v));
            }
            if (cls == Character.class || cls == Character.TYPE) {
                return value.length() > 0 ? new Character(value.charAt(0)) : null;
            }
            if (cls == BigDecimal.class) {
                return new BigDecimal(v);
            }
            if (cls == BigInteger.class) {
                return new BigInteger(v.startsWith("+") ? v.substring(1) : v);
            }
            if (cls == byte[].class) {
                return Base64.decode(v);
            }
            if (cls == java.util.Date.class) {
                return new DateTime(v).toJavaUtilDate();
            }
            if (Calendar.class.isAssignableFrom(cls)) {
                DateTime dt = new DateTime(v);
                Calendar c = new GregorianCalendar(dt.getTimeZone() != null
                    ? dt.getTimeZone().toJavaUtilTimeZone()
                    : java.util.TimeZone.getTimeZone("GMT"));
                c.setTime(dt.toJavaUtilDate());
                return c;
            }
            // the xsdbuiltin value classes are built from their lexical form
            Constructor c = cls.getConstructor(new Class[] {String.class});
            return c.newInstance(new Object[] {v});
        } catch (MessageProcessingException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw new MessageProcessingException("Can not convert '" + value + "' to " + cls.getName(), e.getTargetException());
        } catch (Exception e) {
            throw new MessageProcessingException("Can not convert '" + value + "' to " + cls.getName(), e);
        }
    }

    private static double parseDouble(String v) {
        if ("INF".equals(v)) {
            return Double.POSITIVE_INFINITY;
        }
        if ("-INF".equals(v)) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(v);
    }

    /**
     * Returns the lexical form of a simple value as writePrimitiveObject(Object) does, except that
     * a QName is written with the writer's prefix for its namespace, which the writer declares
     * when it has none yet.
     */
    public static String writePrimitiveObject(Object data, TokenWriter writer) throws IOException {
        if (data instanceof QName) {
            QName qName = (QName)data;
            String prefix = writer.getPrefixForNamespace(qName.getNamespaceURI());
            if (prefix != null && prefix.length() > 0) {
                return prefix + ":" + qName.getLocalPart();
            }
        }
        return writePrimitiveObject(data);
    }

    /**
     * Returns the lexical form of a simple value, or null when the object is null or not a simple
     * value. A QName gives its local part only; use writePrimitiveObject(Object, TokenWriter) to
     * keep its namespace.
     */
    public static String writePrimitiveObject(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof String) {
            return (String)data;
        }
        if (data instanceof Double || data instanceof Float) {
            double d = ((Number)data).doubleValue();
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
            return data.toString();
        }
        if (data instanceof BigDecimal) {
            return ((BigDecimal)data).toPlainString();
        }
        if (data instanceof byte[]) {
            return new String(Base64.encode((byte[])data));
        }
        if (data instanceof Calendar) {
            return new DateTime(((Calendar)data).getTime()).toString();
        }
        if (data instanceof java.util.Date) {
            return new DateTime((java.util.Date)data).toString();
        }
        if (data instanceof QName) {
            return ((QName)data).getLocalPart();
        }
        if (classToXsd.containsKey(data.getClass()) || literalClasses.contains(data.getClass())) {
            return data.toString();
        }
        return null;
    }
}
