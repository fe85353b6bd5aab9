package com.garnetor.wasp.serialization.xml;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.PolymorphismHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.ReferenceDeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Basic deserializer. Handles nil values, substitution elements and xsi:type,
 * determines the java class to deserialize into and delegates to the next
 * deserializer in the chain.
 */
public class XMLBasicConstructDeserializer implements XMLDeserializer {
  private static final Category cat = Category.
      getCategory("com.garnetor.wasp.serialization.BasicConstructDeserializer");

  PolymorphismHelper helper = new PolymorphismHelper();

  /**
   * These are filled on first use. Concurrent first calls look up and store the same Class.
   */
  static Class objectClass;
  static Class elementClass;

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

  public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass,
                            DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
    try {

      String id = SerializationHelper.getId(currentToken);

      Type contextType = ((SchemaContext) context).getCurrentConstructSchemaType();
      SchemaConstruct contextConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
      SchemaConstruct.ConstructType currentConstructType = ((SchemaContext) context).getCurrentConstructType();
      Object ret = null;

      // Nil is handled here only for members. For other construct types the nil token goes on to
      // normal deserialization.
      if (SerializationHelper.isNil(currentToken) && currentConstructType == SchemaConstruct.ConstructType.MEMBER) {
        SerializationHelper.assertCanBeNil(contextConstruct, currentToken);

        boolean array = targetClass.isArray();

        // A wrapped array is an array target whose member and context type both have maxOccurs 1.
        // The cast assumes contextType is a RepeatableSchemaConstruct.
        boolean wrappedArray = array && (((Member)contextConstruct).getMaxOccurs() == 1) && (((RepeatableSchemaConstruct)contextType).getMaxOccurs() == 1);

        // if it is array, and are in wrapped array, or completely not in array, or if it is not an array, but a choice, do return null
        // otherwise just ignore it

        if ((!array || wrappedArray) && contextType.getKind() != Type.KIND_PRIMITIVE_COMPLEX) {

          // The id is mapped to null so that hrefs to it resolve to null. The nil token is then
          // consumed before returning.
          if (id != null) {
            // If referenced map it
            ((ReferenceDeserializationContext) context).setReferencedValue(id, null);
          }

          // skip the token and return null
          dataTokenizer.next();
          return null;
        }
      }

      if (currentConstructType == SchemaConstruct.ConstructType.MEMBER) {
        String localName = dataTokenizer.getLocalName();
        String namespace = dataTokenizer.getNamespace();
        QName constructName = ((SchemaContext) context).getCurrentConstructName();
        // Substitution is detected by local name alone; the namespace is used only to look up the
        // global element.
        boolean useSubst = !localName.equals(constructName.getLocalPart());
        if (useSubst) {
          //if the local name does not match, look for the substitution element
          if (!((SchemaContext) context).getCurrentSchemaConstruct().containsInFirst(localName)) {
            throw new MessageProcessingException("Unexpected element {" + namespace + "}" + localName);
          } else {
            Member element = ((SchemaHolder) ((SchemaContext) context).getSchema()).getSchemaElement(new QName(namespace, localName));
            // If no global element is found, the top construct is kept and its declared type is
            // used.
            if (element != null)
              context.replaceTopSchemaConstruct(element);
          }

        }

        //need to change the type if the name is changing
        contextType = ((SchemaContext) context).getCurrentConstructSchemaType();
        // Both values are read again because a substitution above may have replaced the top
        // construct.
        currentConstructType = ((SchemaContext) context).getCurrentConstructType();

        QName typeQName = SerializationHelper.getXsiType(dataTokenizer, currentToken);
        boolean typeDiffers = false;
        // Without xsi:type the declared type name is used and typeDiffers stays false.
        if (typeQName == null) {
          if (contextType != null) {
            QName tN = ((SchemaConstruct) contextType).getName();

            if (tN != null) {
              typeQName = tN;
            }
          }
        } else {
          QName tN = ((SchemaConstruct) contextType).getName();

          if (tN != null) {
            if (!tN.equals(typeQName)) {
              typeDiffers = true;

            }
          } else {
            typeDiffers = true; // non-specified type, xsi:type is given.
          }

        }

        if (typeDiffers) {
          Type type = null;
          // Types in the package namespace skip the type mapping and go straight to the generated
          // schema type.
          if (!"http://garnetor.com/package/".equals
              (typeQName.getNamespaceURI()))
            type = ((TypeMappingContext) context).getSchemaType(typeQName);

          if (type == null) {
            // fall back to a generated schema type
            type = helper.getGeneratedSchemaType(context, typeQName);
            if (type == null)
              throw new MessageProcessingException("Don't have type representation for " + typeQName);
          }


          ((SchemaContext) context).replaceTopMemberType(type);
          // The top member type is replaced so that nested deserializers also see the xsi:type.
          contextType = type;
        }

      }

//------------------------------------------------------------------------------------------------------------------
      // Now, lets try to determine the correct java class to deserialize into.
      // We will try the following, in order:
      // 1.) Try to determine it from the type repository, i.e. get type associated with the currentSchemaType,
      //     and lookup existing mappings in type repository.
      // 2.) If in step 1.) no type mapping (or only Object) for current Schema type is found, and the target
      //     class with which the deserialize method here is called is Object, then try to see if there is an
      //     Garnetor package specific mapping for the type name; if there is none, use org.w3c.dom.Element.
      // 3.) If the resulting class differs from targetClass and is assignable to targetClass, we will use it
      //     instead of targetClass.
      //
      //------------------------------------------------------------------------------------------------------------------
      //  So, as we see, the targetClass is only meant as a hint.
      //----

      Class tc = getMappingFromTypeRepository(contextType, context);

      // The fallback applies only when the mapping is missing or Object and the target is Object
      // too; any other target class is left for the checks below.
      if ((tc == null || tc == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass))
          && targetClass == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {

        QName n = ((SchemaConstruct) contextType).getName();
        if (n != null)
          tc = getGarnetorMappingClass(n.getNamespaceURI(), n.getLocalPart(), context);

        if (tc == null || tc == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
          // When nothing better is found, the content is deserialized as a DOM Element.
          tc = elementClass == null ? (elementClass = classForName("org.w3c.dom.Element"))
              : elementClass;
          cat.warn("Unknown target class for deserialization (Object.class), no xsi:type was given, deserializing as org.w3c.dom.Element");
        }
      }

//------------------------------------------------------------------------------------------------------------------

      boolean releaseChain = false;

      // Narrowing happens only to a subclass of targetClass; an unrelated mapped class is ignored.
      // The fresh chain has this deserializer removed, so the call below does not come back here.
      if (tc != null && tc != targetClass && targetClass.isAssignableFrom(tc)) {
        targetClass = tc;
        chain = context.getDeserializationChain(targetClass);
        chain.removeDeserializer(this);
        releaseChain = true;
      }


      XMLDeserializer deserializer = (XMLDeserializer) chain.getNextDeserializerAs("ixretia:xmlser/1.0");

      ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, context, chain);

      if (releaseChain) {
        // The chain is released only after a normal return.
        context.releaseDeserializationChain(chain);
      }

      // The id is mapped to the finished value, so later hrefs to it resolve to this object.
      if (id != null) {
        // If referenced map it
        ((ReferenceDeserializationContext) context).setReferencedValue(id, ret);
      }

      return ret;
    }
    catch (MessageProcessingException e) {
      // Message and runtime exceptions pass through unchanged; other checked exceptions are
      // wrapped.
      throw e;

    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new MessageProcessingException(e);
    }

  }

  /**
   * In the package namespace the local part is taken as a fully qualified class name, except names
   * starting with "ArrayOf". A missing class is logged and gives null.
   */
  private static Class getGarnetorMappingClass(String typeNamespaceURI,
                                            String typeLocalPart,
                                            DeserializationContext ctx) {

    // Look if the package-specific namespace is being used,
    // and what is the type name we are about to process.
    // If it is and if it is not an array, try to get the class to which we will be
    // deserializing.
    // If the class cannot be found, log an error.

    if ("http://garnetor.com/package/".equals(typeNamespaceURI) &&
        !typeLocalPart.startsWith("ArrayOf")) {
      try {
        return Class.forName(typeLocalPart, true,
                             ctx.getClassLoader());
      }
      catch (ClassNotFoundException cnfe) {
        cat.error("Internal: GarnetorMapping problem, class "
                  + typeLocalPart + " has not been found");
      }
    }
    return null;
  }


  private static Class getMappingFromTypeRepository(Type type, DeserializationContext ctx) throws SchemaException {
    QName typeName = ((SchemaConstruct) type).getName();
    String typeMappingClassName = ((TypeMappingContext) ctx).getType(type);
    if (typeMappingClassName != null) {
      try {
        // A primitive mapping prefers the primitive class for the schema type name, if there is
        // one, over loading the mapped class name.
        if (PrimitiveTypeAccessor.isPrimitive(typeMappingClassName) && typeName != null) {
          Class primitiveClass = PrimitiveTypeAccessor.getPrimitiveClass(typeName.getNamespaceURI(), typeName.getLocalPart());
          if (primitiveClass != null)
            return primitiveClass;
        }

        return Class.forName(typeMappingClassName, true,
                             ctx.getClassLoader());
      }
      catch (ClassNotFoundException cnfe) {
        if (cat.isDebugEnabled()) {
          cat.debug("Class " + typeMappingClassName + " has not been found");
        }
      }
    }
    return null;
  }

  public void init(Configurable conf) {
  }

    /**
     * Uses this class's own loader; a missing class becomes NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
