package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.WaspSerializationHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Helper class used to deserialize attributes in ComplexTypes and AttributeGroups.
 */
public final class XMLAttributesDeserializationHelper {

  /**
   * Static-only helper; instances are never created.
   */
  private XMLAttributesDeserializationHelper() {}

  /**
   * Reads current object attributes from the Tokenizer
   *
   * @param dataTokenizer - Tokenizer to read next() from
   * @param currentToken - current Token to be read into while calling readToken()
   * @param fillInto - the object into which the attributes should be filled in
   * @param context - DeserializationContext
   * @param next - next deserializer in the chain
   * @param type - current ComplexType
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws java.io.IOException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  public static void deserializeAttributes(Tokenizer dataTokenizer, Token currentToken,
                                           Object fillInto, DeserializationContext context, DeserializationChain next, Type type)
      throws MessageProcessingException, IOException, DuplicateAccessException,
      IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {

    // get attributes from type
    deserializeAttributes(dataTokenizer, fillInto, context, currentToken, type.getAttributes());

    // get attributes from attribute groups
    deserializeAttributeGroups(dataTokenizer, currentToken, fillInto, context, next,
                               type.getAttributeGroups());
  }

  /**
   * Reads current object attributes from the Tokenizer
   *
   * @param dataTokenizer - Tokenizer to read next() from
   * @param currentToken - current Token to be read into while calling readToken()
   * @param fillInto - the object into which the attributes should be filled in
   * @param context - DeserializationContext
   * @param next - next deserializer in the chain
   * @param attributeGroups - array of attribute groups to be parsed
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws java.io.IOException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  private static void deserializeAttributeGroups(Tokenizer dataTokenizer, Token currentToken,
                                                 Object fillInto, DeserializationContext context, DeserializationChain next, AttributeGroup[] attributeGroups)
      throws MessageProcessingException, IOException, DuplicateAccessException,
      IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {

    // A null array means the type or group declares no attribute groups, so nothing is read.
    if (attributeGroups == null) {
      return;
    }

    // Depth-first: a group's own attributes are read before its nested groups. Tokens are consumed
    // in this order, so it must stay the same as the write order in
    // XMLAttributesSerializationHelper.
    for (int i = 0; i < attributeGroups.length; i++) {

      // get attributes from attribute group
      deserializeAttributes(dataTokenizer, fillInto, context, currentToken,
                            attributeGroups[i].getAttributes());

      // get attribute groups from attribute group
      deserializeAttributeGroups(dataTokenizer, currentToken, fillInto, context, next,
                                 attributeGroups[i].getAttributeGroups());
    }
  }

  /**
   * Reads the given attributes and fills them into the object.
   *
   * @param dataTokenizer - Tokenizer to read next() from
   * @param fillInto - the object into which the attributes should be written
   * @param context - DeserializationContext
   * @param currentToken - current Token to be read into while calling readToken()
   * @param attributes - array of attributes to get
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws com.garnetor.wasp.serialization.DuplicateAccessException
   * @throws java.beans.IntrospectionException
   * @throws org.garnetor.xmlrpc.MessageProcessingException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.reflect.InvocationTargetException
   */
  private static void deserializeAttributes(Tokenizer dataTokenizer, Object fillInto,
                                            DeserializationContext context, Token currentToken,
                                            Attribute[] attributes)
      throws MessageProcessingException, DuplicateAccessException,
      IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {

    // Null means no attributes; the bean properties are then not looked up at all.
    if (attributes == null) {
      return;
    }

    // get object bean properties
    Map props = WaspSerializationHelper.getProperties(fillInto.getClass());

    for (int i = 0; i < attributes.length; i++) {
      // An attribute that refers to another declaration is read through the referenced construct.
      // A local attribute, which has no referenced construct, is used as it is.
      SchemaConstruct attributeConstruct = ((SchemaConstruct) attributes[i]).getReferencedConstruct();
      if (attributeConstruct == null) {
        attributeConstruct = (SchemaConstruct) attributes[i];
      }

      // Makes this attribute the current schema construct, so the member name below is derived
      // from it; leave(state) restores the previous one after the value is read.
      SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(
          attributeConstruct);

      // get the name of the java field to store the serialized contents into
      String name = WaspSerializationHelper.
          getConstructJavaMemberName(((SchemaContext) context).getCurrentSchemaConstruct());

      // Values in props are either PropertyDescriptor or Field. The lookup order is: the exact
      // name, the mapped name, the decapitalized name, then the mapped name with its first letter
      // upper-cased.
      Object o = props.get(name);
      PropertyDescriptor prop = null;
      Field field = null;

      if (o == null) {
        // ...try to find a suitable property name (by mapping names)
        o = props.get(WaspSerializationHelper.mapElementName(name));

        if (o == null) {
          o = props.get(WaspSerializationHelper.decapitalizeName(name));
          // A decapitalized match counts only if it is a bean property; a plain Field found under
          // that name is ignored.
          if (!(o instanceof PropertyDescriptor))
            o = null;
        }

        if (o == null) {
          // ... try to capitalize the first letter of the name
          char[] chars = name.toCharArray();
          // Assumes a non-empty member name; the first character is upper-cased before mapping.
          chars[0] = Character.toUpperCase(chars[0]);
          o = props.get(WaspSerializationHelper.mapElementName(new String(chars)));
        }

        // No candidate matched, so the attribute cannot be stored.
        if (o == null)
          throw new NoSuchFieldException("Don't know how to map <" + name + "> in " + fillInto.getClass());
      }

      if (o instanceof PropertyDescriptor)
        prop = (PropertyDescriptor) o;
      else
        field = (Field) o;

      // get class of the data to be read
      Class memberClass;

      // The declared type of the member, not the runtime type of any current value, selects the
      // deserializer.
      if (prop == null)
        memberClass = field.getType();
      else
        memberClass = prop.getPropertyType();

      // get a deserialization chain
      DeserializationChain chain = context.getDeserializationChain(memberClass);
      XMLDeserializer memberDeserializer =
          (XMLDeserializer) chain.getNextDeserializerAs("ixretia:xmlser/1.0");

      // read first token
      try {
        // Each attribute consumes exactly one token before its deserializer runs; the deserializer
        // receives it in currentToken.
        dataTokenizer.readToken(currentToken);
      } catch (TokenizerException e) {
        // Tokenizer and I/O failures are wrapped because this method does not declare IOException
        // or TokenizerException.
        throw new MessageProcessingException(e);
      } catch (IOException e) {
        throw new MessageProcessingException(e);
      }

      Object member = memberDeserializer.deserialize(dataTokenizer, currentToken, memberClass,
                                                     context, chain);

      // release the deserialization chain
      context.releaseDeserializationChain(chain);
      ((SchemaContext) context).leave(state);

      // A property is written through its setter. A property without a setter raises
      // DeserializationException rather than falling back to a field.
      if (prop != null) {
        Method writeMethod = prop.getWriteMethod();
        if (writeMethod == null)
          throw new DeserializationException("No write method for property " + prop.getName() + ", class " + fillInto.getClass());
        writeMethod.invoke(fillInto, member);
      } else {
        // Members without a property descriptor are stored directly into the field.
        XMLReflectionDeserializer.setField(fillInto, field, member);
      }
    }
  }

}
