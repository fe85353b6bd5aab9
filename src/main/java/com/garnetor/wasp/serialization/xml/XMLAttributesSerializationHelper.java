package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.WaspSerializationHelper;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Helper class used to serialize attributes in ComplexTypes and AttributeGroups.
 */
public final class XMLAttributesSerializationHelper {

  /**
   * Static-only helper; instances are never created.
   */
  private XMLAttributesSerializationHelper() {
  }

  /**
   * Writes current ComplexType's attributes to the TokenWriter
   *
   * @param dataWriter      - TokenWriter
   * @param data            - object to be serialized
   * @param context         - SerializationContext
   * @param next            - next in the SerializationChain
   * @param type            - type construct of the object
   * @throws org.garnetor.xmlrpc.MessageCreatingException
   * @throws java.io.IOException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  public static void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context,
                                     SerializationChain next, Type type)
      throws MessageCreatingException, IOException, DuplicateAccessException,
      IntrospectionException, IllegalAccessException, InvocationTargetException {

    // serialize attributes from type
    writeAttributes(dataWriter, data, context, type.getAttributes());

    // serialize attributes from attribute groups
    writeAttributeGroups(dataWriter, data, context, next, type.getAttributeGroups());
  }

  /**
   * Writes the attributes (with the data from data) of the attribute group
   *
   * @param dataWriter      - TokenWriter
   * @param data            - object to be serialized
   * @param context         - SerializationContext
   * @param next            - next in the SerializationChain
   * @param attributeGroups - array of attribute groups to be written
   * @throws org.garnetor.xmlrpc.MessageCreatingException
   * @throws java.io.IOException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  private static void writeAttributeGroups(TokenWriter dataWriter, Object data,
                                           SerializationContext context, SerializationChain next,
                                           AttributeGroup[] attributeGroups)
      throws MessageCreatingException, IOException, DuplicateAccessException,
      IntrospectionException, IllegalAccessException, InvocationTargetException {

    // A null array means there are no attribute groups to write.
    if (attributeGroups == null) {
      return;
    }

    // Depth-first: a group's own attributes are written before its nested groups.
    // XMLAttributesDeserializationHelper reads in the same order, so both must change together.
    for (int i = 0; i < attributeGroups.length; i++) {

      // serialize attributes for attribute group
      writeAttributes(dataWriter, data, context, attributeGroups[i].getAttributes());

      // serialize attribute groups for attribute group
      writeAttributeGroups(dataWriter, data, context, next, attributeGroups[i].getAttributeGroups());
    }
  }

  /**
   * Writes attributes to the TokenWriter
   *
   * @param dataWriter   - TokenWriter
   * @param data         - object to be serialized
   * @param context      - SerializationContext
   * @param attributes   - array of Attributes to be written
   * @throws org.garnetor.xmlrpc.MessageCreatingException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  private static void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context,
                                      Attribute[] attributes)
      throws MessageCreatingException, DuplicateAccessException, IntrospectionException,
      IllegalAccessException, InvocationTargetException {

    // Null means no attributes; the bean properties are then not looked up.
    if (attributes == null) {
      return;
    }

    // get bean properties from data object
    Map props = WaspSerializationHelper.getProperties(data.getClass());

    for (int i = 0; i < attributes.length; i++) {
      // An attribute that refers to another declaration is written through the referenced
      // construct, otherwise through itself.
      SchemaConstruct attributeSchemaConstruct = ((SchemaConstruct) attributes[i]).
          getReferencedConstruct();
      if (attributeSchemaConstruct == null)
        attributeSchemaConstruct = (SchemaConstruct) attributes[i];

      // Makes this attribute the current schema construct for name lookup and for the serializer;
      // leave(state) restores the previous one.
      SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(
          attributeSchemaConstruct);

      // get the name of the attribute we want to serialize
      String javaName = WaspSerializationHelper.
          getConstructJavaMemberName(((SchemaContext) context).getCurrentSchemaConstruct());

      // get the data to be serialized
      Object toSerialize = data;
      // A null member name means the whole data object is passed on as the attribute value.
      if (javaName != null)
        toSerialize = XMLReflectionSerializer.getSerializedObject(data, props, javaName);

      // get the class of the data to be serialized
      Class c;
      // A null value has no runtime class, so the chain for java.lang.Object is used instead.
      if (toSerialize != null)
        c = toSerialize.getClass();
      else {
        // Cached lazily without locking. Concurrent first calls may each resolve it, and both get
        // the same Class.
        if (objectClass == null)
          c = objectClass = classForName("java.lang.Object");
        else
          c = objectClass;
      }

      // get a serialization chain
      SerializationChain chain = context.getSerializationChain(c);
      // Uses the same serializer identifier as the deserializing side.
      XMLSerializer attrSerializer =
          (XMLSerializer) chain.getNextSerializerAs("ixretia:xmlser/1.0");

      attrSerializer.serialize(dataWriter, toSerialize, context, chain);

      // release the serialization chain
      context.releaseSerializationChain(chain);
      ((SchemaContext) context).leave(state);
    }
  }

  /**
   * Cached Class of java.lang.Object, used only for null attribute values.
   */
  static Class objectClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error, so callers need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
