package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Deserializer for basic constructs. It handles nil values, references and
 * polymorphic types (xsi:type) and then passes the actual deserialization
 * to the next deserializer in the chain.
 * 
 * @see Deserializer
 */
public class BasicConstructDeserializer implements Deserializer
{
  private final static Category cat =
    Category.getCategory("com.garnetor.wasp.serialization.BasicConstructDeserializer");
  PolymorphismHelper helper = new PolymorphismHelper();

  public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
    DeserializationContext context, DeserializationChain chain)
    throws MessageProcessingException
  {

    try
    {
      int token = dataTokenizer.getCurrentToken();
      String id = dataTokenizer.getID();
      // nil element
      if (token == EncodingToken.NULL)
      {
        if (id != null)
        {

          //  before multiref we check references
          ((ReferenceDeserializationContext) context).setReferencedValue(id,
            null);
        }
        return null;
      }
      // element referring to another one
      if (token == EncodingToken.REFERENCE)
      {

        TopLevelReferenceHolder holder =
          new TopLevelReferenceHolder(targetClass,
          ((SchemaContext) context).getCurrentConstructSchemaType());
        String ref = dataTokenizer.getReference();

        //  we have a forward reference (href="#id")
        ((ReferenceDeserializationContext) context).addReference(ref,
          new HolderReference(holder,
            ((SchemaContext) context).getCurrentConstructSchemaType()));
        if (id != null)
        {
          throw new DeserializationException(
            "Can not process both id & ref on one element");
        }
        return holder;

      }

      // polymorphism
      boolean releaseChain = false;

      Class polymorphicTargetClass = null;

      String typeName = dataTokenizer.getTokenTypeName();
      String typeNamespaceURI = dataTokenizer.getTokenTypeNamespaceURI();
      if (typeName != null)
      {
        // anything but an array element
        if (token != EncodingToken.ARRAY_START)
        {
          // check schema type child of getCurrentConstructSchemaType and change it then

          boolean typeDiffers = false;
          Type currentType =
            ((SchemaContext) context).getCurrentConstructSchemaType();
          QName currentTypeName = ((SchemaConstruct) currentType).getName();
          if (currentTypeName == null)
          {
            typeDiffers = true;
          }
          else if (
            !(currentTypeName.getLocalPart().equals(
            typeName) && currentTypeName.getNamespaceURI().equals(
            typeNamespaceURI)))
          {
            typeDiffers = true;
          }

          if (typeDiffers)
          {
            // get specified schema type otherwise 

            QName typeQName = new QName(typeNamespaceURI, typeName);

            // if typeNamespaceURI equals to "http://garnetor.com/package/"
            // first we try to get generated schema type. 
            // otherwice if we don't have such metadata then we look for such a type clompiled manually and put to repository. 

            Type type = null;
            if (!"http://garnetor.com/package/".equals(typeNamespaceURI))
            {
              type =
                ((TypeMappingContext) context).getSchemaType(typeQName);
            }
            // get schema generated schema type
            if (type == null)
            {
              type = helper.getGeneratedSchemaType(context, typeQName);
              if (type == null)
              {
                throw new MessageProcessingException(
                  "Don't have type representation for {" + typeNamespaceURI + "}" + typeName);
              }
            }
            ((SchemaContext) context).replaceTopMemberType(type);

            currentType = type;

            polymorphicTargetClass =
              getMappingFromTypeRepository(currentType, context);

            if (polymorphicTargetClass == null
              && targetClass
                == (objectClass == null
                  ? objectClass = classForName("java.lang.Object")
                    : objectClass))
            {
              QName n = ((SchemaConstruct) currentType).getName();
              polymorphicTargetClass = getGarnetorMappingClass(n.getNamespaceURI(), n.getLocalPart(), context);
            }

          } // if (typeDiffers)
        }
        else
        {
          // get the appropriate class by array type's name
          polymorphicTargetClass =
            getArrayClass(
              dataTokenizer.getTokenTypeNamespaceURI(),
              dataTokenizer.getTokenTypeName(),
              dataTokenizer.getArrayDimensions(),
              context);
          if (polymorphicTargetClass != null
            && polymorphicTargetClass != targetClass
            && targetClass.isAssignableFrom(polymorphicTargetClass))
          {
            Type currentType =
              helper.getClassSchemaType(context, polymorphicTargetClass);
            if (currentType != null)
            {
              ((SchemaContext) context).replaceTopMemberType(currentType);
            }
          }
        }
      }
      // polymorphism

      if (polymorphicTargetClass != null
        && polymorphicTargetClass != targetClass
        && targetClass.isAssignableFrom(polymorphicTargetClass))
      {
        targetClass = polymorphicTargetClass;
        chain = context.getDeserializationChain(targetClass);
        // We are not interested to process in us serializer again and again
        chain.removeDeserializer(this);
        // chain got from the context
        releaseChain = true;
      }
      else
      {

        Type currentConstructSchemaType =
          ((SchemaContext) context).getCurrentConstructSchemaType();
        String typeTargetClassName =
          ((TypeMappingContext) context).getType(
            currentConstructSchemaType);
        if (typeTargetClassName != null
          && !targetClass.getName().equals(typeTargetClassName))
        {
          try
          {
            Class typeTargetClass = null;

            // Support for online mapper: primitive types are represented not
            // as simple strings like "boolean" but their's wrappers,
            // f.e. java.lang.Long for xsi:type="xsd:long"

            if (PrimitiveTypeAccessor.isPrimitive(typeTargetClassName))
            {

              QName name =
                ((SchemaConstruct) currentConstructSchemaType).getName();
              if (name != null)
              {
                typeTargetClass =
                  PrimitiveTypeAccessor.getPrimitiveClass(
                    name.getNamespaceURI(),
                    name.getLocalPart());
              }

            }
            if (typeTargetClass == null)
            {
              typeTargetClass =
                Class.forName(
                  typeTargetClassName,
                  true,
                  context.getClassLoader());
            }
            // end of online mapper specific code

            if (targetClass.isAssignableFrom(typeTargetClass))
            {
              targetClass = typeTargetClass;
              chain = context.getDeserializationChain(targetClass);
              // We are not interested to process in us serializer again and again
              chain.removeDeserializer(this);
              // chain got from the context
              releaseChain = true;
            }
          }
          catch (ClassNotFoundException e)
          {
            throw new MessageProcessingException(
              "Can't find class " + typeTargetClassName + " for deserialized type",
              e);
          }
        }
      }

      Deserializer deserializer =
        (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

      Object ret =
        deserializer.deserialize(dataTokenizer, targetClass, context, chain);
      if (releaseChain)
      {
        context.releaseDeserializationChain(chain);
      }

      if (id != null)
      {

        //  before multiref we check references
        ((ReferenceDeserializationContext) context).setReferencedValue(id,
          ret);
      }
      return ret;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (SchemaException e)
    {
      throw new MessageProcessingException(e);
    }
  }

  private static Class getGarnetorMappingClass(
    String typeNamespaceURI,
    String typeLocalPart,
    DeserializationContext ctx)
  {
    Class ret;
    // if typeNamespaceURI equals to "http://garnetor.com/package/" and
    // typeLocalPart doesn't start with "ArrayOf"
    // then returns the class with name typeLocalPart or null otherwise
    if ("http://garnetor.com/package/".equals(typeNamespaceURI)
      && !typeLocalPart.startsWith("ArrayOf"))
    {
      try
      {
        ret =
          Class.forName(typeLocalPart, false, ctx.getClassLoader());
        return ret;
      }
      catch (Exception e)
      {
        cat.error("Class " + typeLocalPart + " has not been found");
      }
    }
    return null;
  }

  private static Class getArrayClass(
    String typeNamespaceURI,
    String typeName,
    int[] dims,
    DeserializationContext ctx)
    throws SchemaException
  {
    Class ret = getArrayComponentClass(typeNamespaceURI, typeName, ctx);
    if (ret != null)
    {
      return getArrayClass(ret, dims);
    }
    return null;
  }

  public static Class getArrayComponentClass(
    String typeNamespaceURI,
    String typeName,
    DeserializationContext ctx)
    throws SchemaException
  {
    Class ret = getGarnetorMappingClass(typeNamespaceURI, typeName, ctx);
    if (ret != null)
    {
      return ret;
    }

    QName type = new QName(typeNamespaceURI, typeName);
    String typeNameString =
      ((TypeMappingContext) ctx).getType(((TypeMappingContext) ctx).getSchemaType(type));
    if (typeNameString != null)
    {
      ret = getTypeClass(typeNamespaceURI, typeName, typeNameString, ctx);
      return ret;
    }
    return null;
  }

  private static Class getArrayClass(Class cls, int[] dims)
  {
    for (int i = 0; i < dims.length; i++)
    {
      cls = Array.newInstance(cls, 0).getClass();
    }
    return cls;
  }

  private static Class getMappingFromTypeRepository(
    Type type,
    DeserializationContext ctx)
    throws SchemaException
  {
    QName typeName = ((SchemaConstruct) type).getName();
    String typeMappingClassName = ((TypeMappingContext) ctx).getType(type);
    if (typeMappingClassName != null)
    {
      Class targetClass;
      try
      {
        // Support for online mapper: primitive types are represented not
        // as simple strings like "boolean" but their's wrappers,
        // f.e. java.lang.Long for xsi:type="xsd:long"
        if (PrimitiveTypeAccessor.isPrimitive(typeMappingClassName)
          && typeName != null)
        {
          return PrimitiveTypeAccessor.getPrimitiveClass(
            typeName.getNamespaceURI(),
            typeName.getLocalPart());
        }
        // end of online mapper specific code

        targetClass =
          Class.forName(typeMappingClassName, true, ctx.getClassLoader());
        return targetClass;
      }
      catch (Exception e)
      {
        if (cat.isDebugEnabled())
        {
          cat.debug(
            "Class " + typeMappingClassName + " has not been found");
        }
      }
    }
    return null;
  }

  private static Class getTypeClass(
    String typeNamespaceURI,
    String typeName,
    String name,
    DeserializationContext ctx)
  {
    try
    {
      // first of all we check if new type is array of primitives 
      // if it is so then create class and return it
      Class ret =
        PrimitiveTypeAccessor.getPrimitiveArrayClass(
          typeName,
          typeNamespaceURI);
      if (ret != null)
      {
        return ret;
      }
      else
      { // type is custom (described in wsdl) or array of arrays

        return Class.forName(name, true, ctx.getClassLoader());
      }
    }
    catch (Exception e)
    {
      cat.error("", e);
    }
    return null;
  }

  public String getMechanismType()
  {
    return Deserializer.MECHANISM_TYPE;
  }

  public void init(Configurable conf)
  {
  }

  static Class objectClass;
  static Class classForName(String className)
  {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

}
