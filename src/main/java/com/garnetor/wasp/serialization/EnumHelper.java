/*
 * Converts between Java type-safe enumeration objects and their string forms using reflection; all
 * three methods are static and share no state. getEnumValue reads the object's "value" property
 * through its getter or field and renders it as a primitive string. getEnumField finds the name of
 * the public static final constant that holds the given instance. deserializeEnumeration works the
 * other way: it maps a wire value to a field name, through the schema's enum extension when
 * present, and reads that static field.
 */
package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

public class EnumHelper {

    public static String getEnumValue(Object data) throws IllegalAccessException, IntrospectionException, InvocationTargetException, DuplicateAccessException {
        if (data == null) return null;
        // The map holds either a PropertyDescriptor or a Field for each name; a missing "value"
        // entry or getter gives null rather than an error.
        Map props = WaspSerializationHelper.getProperties(data.getClass());
        Object fieldOrMethod = props.get("value");
        if (fieldOrMethod == null) return null;
        Object memberObject;
        if (fieldOrMethod instanceof PropertyDescriptor) {
            PropertyDescriptor pd = (PropertyDescriptor) fieldOrMethod;
            Method readMethod = pd.getReadMethod();
            if (readMethod == null) return null;
            memberObject = readMethod.invoke(data);
        } else memberObject =  ((Field)fieldOrMethod).get(data);
        return PrimitiveTypeAccessor.writePrimitiveObject(memberObject);
    }

    public static String getEnumField(Object data) throws IllegalAccessException {
        if (data == null) return null;
        Field[] typeFields = data.getClass().getDeclaredFields();
        for (int i=0; i<typeFields.length; i++) {
            int modifiers = typeFields[i].getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                // Comparison is by identity, so only the constant instance itself matches; an
                // equal but distinct object falls through to null.
                if (data == WaspSerializationHelper.getField(null, typeFields[i])) {
                    return typeFields[i].getName();
                }
            }
        }
        return null;
    }
       
    
    public static Object deserializeEnumeration(Class targetClass, String value, Type schemaType) throws MessageProcessingException {
        try {
            if (value == null) return null; //<e xsi:null="true"/>

            String elemName = null;
            SimpleTypeEnumExtension ext = (SimpleTypeEnumExtension)schemaType.getExtension("SimpleTypeEnumExtension");
            if(ext!=null){ 
                // When an enum extension exists, its mapping is required, and an unmapped value
                // fails instead of falling back to the raw string.
                elemName = ext.getJavaValue(value);
                if(elemName==null) throw new MessageProcessingException("Couldn't map a value '" + value + "' to a Java field in a class '" + targetClass.getName() + "'");
            }else elemName = value;
            
            String mappedElemName = WaspSerializationHelper.mapElementName(elemName);
            Field fld;
            try {
                fld = targetClass.getDeclaredField(mappedElemName);
            } catch (NoSuchFieldException e) {
                fld = null;
            }

            // A second naming scheme is tried when the first finds nothing; its
            // NoSuchFieldException is wrapped by the outer catch.
            if (fld == null){ 
                mappedElemName = WaspSerializationHelper.mapElementNameForJava5(elemName);
                fld = targetClass.getDeclaredField(mappedElemName);
            }
            
            if (fld == null)  throw new MessageProcessingException("Can not find field '" + mappedElemName + "' within " + targetClass);

            // A null target reads a static field; an instance field would throw here and be
            // wrapped below.
            return fld.get(null);        
        }catch(MessageProcessingException e){
            // Rethrown unchanged so this method's own errors are not wrapped a second time.
            throw e;
        }catch(Exception e){
            throw new MessageProcessingException(e);                    
        }                                            
    }    
    
}
