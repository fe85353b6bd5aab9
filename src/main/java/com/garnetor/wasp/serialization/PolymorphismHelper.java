/*
 * Resolves the XML Schema type used for a Java class when it is written to or read from a message,
 * and builds one on the fly when no mapping exists. getClassSchemaType looks the class up through
 * the type-mapping context, walking superclasses and then interfaces. It generates a type in the
 * generated-type namespace only when the enclosing construct's type is an any-type or is itself
 * generated. Generated types are registered in the context's schema, with a Java mapping, before
 * their array item or property member types are resolved through the same path.
 * getGeneratedSchemaType goes the other way, turning a generated type name back into a class, and
 * isExtendedFrom decides type compatibility with loose rules for ur-types and generated types.
 */
package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Utility class for supporting polymorphism.
 */
public class PolymorphismHelper {
    
    /**
     * Used as the extension type when resolving array items and property types, so those members
     * are generated when they have no mapping.
     */
    private static QName ANY_TYPE=new QName("http://www.w3.org/2001/XMLSchema", "anyType");
    /**
     * Base type given to every generated array type.
     */
    private static QName SOAPENC_ARRAY=new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
    
    /**
     * Ur-types of three XML Schema namespace revisions; isExtendedFrom treats every type as
     * extending these, matching by QName equality on namespace and local part.
     */
    private static Set baseSchemaTypes = new HashSet(23);
    static {
        baseSchemaTypes.add(new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/2001/XMLSchema", "anySimpleType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema", "anyType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema", "anySimpleType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "anyType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "anySimpleType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "urType"));
        baseSchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "simpleType"));
    }
    
    /**
     * Looks up the schema type name mapped to a class name, returning null when nothing is mapped.
     * For arrays it tries the JVM name first, then a source-style name: int[][] has the JVM name
     * "[[I", so the loop strips two dimensions down to int and the second lookup asks for
     * "int[][]".
     */
    private QName getSchemaTypeFromRepository(TypeMappingContext ctx, Class dataClass) throws SchemaException
    {
        // Handle non-array classes
        if (!dataClass.isArray()) 
            return ctx.getSchemaType(dataClass.getName());
        
        // Handle arrays of all dimensions of registered types, e.g. String[][][]
        QName ret = ctx.getSchemaType(dataClass.getName());
        if (ret != null) return ret;
        
        // handle arrays of all dimensions of primitives or nonregistered classes, e.g. int[][]
        StringBuffer name = new StringBuffer();
        int dims = 0;
        while (dataClass.isArray()) {
            dataClass = dataClass.getComponentType();
            dims++;
        }
        
        name.append(dataClass.getName());
        
        while (dims-- > 0) {
            name.append('[').append(']');
        }
        
        return ctx.getSchemaType(name.toString());
    }
    
    /**
     * Searches the class, then each superclass short of Object, then the interfaces of the class
     * and its superclasses (recursively), returning null when nothing matches. dirty admits types
     * in the generated-type namespace and holds only for the starting class, so a generated type
     * mapped to a superclass or interface is skipped. A match found above the starting class is
     * also registered as the starting class's Java mapping, so the next lookup hits directly.
     */
    private Type getTypeFromRepository(TypeMappingContext ctx, Class dataClass, boolean dirty) 
        throws SchemaException 
    {
        Class origClass = dataClass;
        boolean addMapping = false;

        do {
            QName n = getSchemaTypeFromRepository(ctx, dataClass);
            if (n != null && 
                (dirty || !n.getNamespaceURI().equals("http://garnetor.com/package/"))) 
            {
                Type ret = ctx.getSchemaType(n);
                if (addMapping)
                    ctx.getSchema().addJavaSchemaTypeMapping(origClass.getName(), ret);
                return ret;
            }
            // Because this step always runs before the interface phase is reached, addMapping is
            // true there.
            dataClass = dataClass.getSuperclass();
            dirty = false;
            addMapping = true;
        } while (dataClass != null && dataClass != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))));
        // The interfaces of the starting class and of its superclasses are searched, each with
        // dirty false.
        for (Class c = origClass; c != null; c = c.getSuperclass()) {
        Class ifaces[] = c.getInterfaces();
        for (int i = 0; i < ifaces.length; ++i) {
            // For an interface the superclass is null, so this recursion checks the interface
            // itself and then its superinterfaces.
            Type ret = getTypeFromRepository(ctx, ifaces[i], false);
            if (ret != null) {
                if (addMapping)
                    ctx.getSchema().addJavaSchemaTypeMapping(origClass.getName(), ret);
                return ret;
            }

        }
        }
        return null;
    }
    
    /**
     * Returns schema type of class, optionally creates this type.
     * @param dataClass class which is needed to be transfered over wire
     * @throws MessageCreatingException 
     */
    public Type getClassSchemaType(SerializationContext ctx, Class dataClass) throws MessageCreatingException 
    {
        // The current construct's schema type is the extension type that decides whether an
        // unmapped class may be generated; with no current construct nothing is generated and null
        // can come back.
        Type ext = ctx.getCurrentConstructSchemaType();
        return getSchemaType(ctx, dataClass, ext != null ? ext.getName() : null);
    }
    
    /**
     * Same resolution as the serialization overload, driven by the construct currently being read.
     */
    public Type getClassSchemaType(DeserializationContext ctx, Class dataClass) throws MessageCreatingException {
        Type ext = ctx.getCurrentConstructSchemaType();
        return getSchemaType(ctx, dataClass, ext != null ? ext.getName() : null);
    }
    
    /**
     * Returns the mapped type, or a generated one only when extType is XSD anyType or
     * anySimpleType or lies in the generated-type namespace, else null. For example, an unmapped
     * com.example.Foo under an anyType construct yields a new type named com.example.Foo in the
     * generated-type namespace. Any exception is wrapped in MessageCreatingException.
     */
    private Type getSchemaType(TypeMappingContext ctx, Class dataClass, QName extType) 
            throws MessageCreatingException 
    {
        try {
            Type ret = getTypeFromRepository(ctx, dataClass, true);
            if (ret != null) return ret;
            if (extType != null) {
                boolean gen = false;
                if (extType.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
                    String lp = extType.getLocalPart();
                    if (lp.equals("anyType") || lp.equals("anySimpleType"))
                        gen = true;
                } else if (extType.getNamespaceURI().equals("http://garnetor.com/package/"))
                    gen = true;         
                if (gen) {  
                    ret = generateSchemaType(ctx, dataClass);
                    return ret;
                }
            }
            return null;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }
    
    /**
     * One ArrayOf prefix is added per array dimension before the element class name, so String[][]
     * becomes ArrayOfArrayOfjava.lang.String.
     */
    private String getGeneratedTypeName(Class cls) {
        if (cls.isArray())
            return new StringBuffer().append("ArrayOf").append(getGeneratedTypeName(cls.getComponentType())).toString();
        else return cls.getName();
    }
    
    /**
     * Inverts getGeneratedTypeName: each leading seven-character ArrayOf adds one array dimension
     * through a zero-length Array.newInstance. The rest is tried as a primitive name, then as an
     * XML Schema built-in, and finally loaded and initialized with the context's class loader,
     * which may throw ClassNotFoundException.
     */
    private Class getGeneratedClass(DeserializationContext ctx, String clsName) throws ClassNotFoundException {
        if (clsName.startsWith("ArrayOf")) {
            Class compCls = getGeneratedClass(ctx, clsName.substring(7));
            return Array.newInstance(compCls, 0).getClass();
        }
        Class ret = PrimitiveTypeAccessor.convertPrimitiveToJavaClass(clsName);
        if (ret != null) return ret;
        ret = PrimitiveTypeAccessor.getPrimitiveClass("http://www.w3.org/2001/XMLSchema", clsName);
        if (ret != null) return ret;
        
        return Class.forName(clsName, true, ctx.getClassLoader());
    }
    
    /**
     * Rebuilds the type for a name in the generated-type namespace while reading, and returns null
     * for any other namespace. SchemaException passes through unchanged; other failures, such as
     * an unknown class, are wrapped in one.
     */
    public Type getGeneratedSchemaType(DeserializationContext ctx, QName t) throws SchemaException {
        try {
            if ("http://garnetor.com/package/".equals(t.getNamespaceURI())) {
                Class cls = getGeneratedClass(ctx, t.getLocalPart());
                return generateSchemaType(ctx, cls);
            } else return null;
        } catch (SchemaException se) {
            throw se;
        } catch (Exception e) {
            throw new SchemaException(e);
        }
    }
    
    /**
     * Returns the type the schema already maps to the class name, else creates, registers and
     * fills a new one in the generated-type namespace.
     */
    private Type generateSchemaType(TypeMappingContext ctx, Class cls) 
        throws IntrospectionException, DuplicateAccessException, SchemaException, MessageCreatingException 
    {
        Type ret = ctx.getSchema().getSchemaType(cls.getName());
        if (ret != null) return ret;
        
        ret = new Type(new QName("http://garnetor.com/package/", getGeneratedTypeName(cls)));
        ret.setJavaTypeName(cls.getName());
        
        // Registration comes before member types are resolved, so a member that refers back to cls
        // finds this type through the check at the top of this method instead of generating it
        // again.
        ctx.getSchema().addSchemaType(ret);
        ctx.getSchema().addJavaSchemaTypeMapping(cls.getName(), ret);
        
        // An array becomes a one-dimensional sequence based on the SOAP-encoded Array, with a
        // single item member whose type is looked up or generated for the component class; for
        // int[][] that component is int[].
        if (cls.isArray()) {
            ret.setKind(Type.KIND_SEQUENCE);
            ret.setDimensions(1);
            ret.setBaseType(ctx.getSchemaType(SOAPENC_ARRAY));
            QName memberQName = new QName(null, "item");
            Member[] ms = new Member[] { new Member(memberQName, getSchemaType(ctx, cls.getComponentType(), ANY_TYPE), true) };
            ms[0].setMaxOccurs(-1);
            ret.setSubconstructs(ms);
            
        } else if (cls != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))) {
            // Any other class except Object becomes a sequence with one member per property from
            // WaspSerializationHelper.getProperties, each value being a PropertyDescriptor or else
            // taken as a Field. Object itself gets a registered type with no kind or members set.
            ret.setKind(Type.KIND_SEQUENCE);
            Map props = WaspSerializationHelper.getProperties(cls);
            int propsCount = props.size();
            int pCount = 0;
            Member ms[] = new Member[propsCount];
            for (Iterator itr = props.entrySet().iterator(); itr.hasNext();) {
                Map.Entry pair = (Map.Entry) itr.next();
                String name = (String) pair.getKey();
                Object m = pair.getValue();
                final Class dt;
                if (m instanceof PropertyDescriptor) {
                    PropertyDescriptor pd = (PropertyDescriptor) m;    
                    dt = pd.getPropertyType();
                } else {
                    Field f = (Field) m;    
                    dt = f.getType();
                }
                QName memberQName = new QName(null, name);
                Type t = getSchemaType(ctx, dt, ANY_TYPE);
                // A property type that can be neither found nor generated stops the build; the
                // partly built type stays registered in the schema.
                if (t == null)
                    throw new RuntimeException("Can not get schema type for "+dt+" in "+ctx.toString());
                ms[pCount++] = new Member(memberQName, t, true);
            }
            ret.setSubconstructs(ms);
        }
        return ret;
    }
 
    /**
     * Class for java.lang.Object, filled lazily through classForName by whichever method first
     * needs it and compared by identity.
     */
    static Class objectClass;
    
    /**
     * Decides whether t may stand where base is expected. Any base in baseSchemaTypes or in the
     * generated-type namespace, and any generated t, count as extending; otherwise t's base-type
     * chain is walked by name. With B based on A, isExtendedFrom(B, A) fails on B, steps to A and
     * returns true; a null argument returns false.
     */
    public static boolean isExtendedFrom(Type t, Type base) {
        if (t == null || base == null) return false;

        QName n = base.getName();
        if (n != null) {
            if (baseSchemaTypes.contains(n)) return true;
            if ("http://garnetor.com/package/".equals(n.getNamespaceURI()))
                return true;
        }

        n = t.getName();
        if (n != null && "http://garnetor.com/package/".equals(n.getNamespaceURI()))
            return true;

        while (t != null) {
            if (t.getName() != null && t.getName().equals(base.getName()))
                return true;
            t = t.getBaseType();
        }
        return false;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so callers need not declare a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
