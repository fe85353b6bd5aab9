/*
 * Turns a SOAP-encoded exception into an instance of a target Exception subclass by gathering
 * constructor arguments from the encoded data and invoking the constructor through
 * ExceptionDeserializerHelper. deserialize checks the context and target class, picks a
 * constructor and passes control to deserializeParams, which dispatches on the current token:
 * structures are read member by member in processStructure, while primitives and arrays become a
 * single argument through deserializeByChain. When a structure member is a multiref that is not
 * yet available, a placeholder goes into the argument list and a ConstructorParameterReference
 * later overwrites it. In that case the caller receives an ExceptionReference that builds the
 * exception only when its value is read.
 */
package com.ixretia.wasp.rpc;

import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingToken;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class EncExceptionDeserializer implements Deserializer {
  public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
      DeserializationContext context, DeserializationChain chain)
      throws MessageProcessingException {
    try {
      // The deserializer only works when the schema context is positioned on a member construct.
      if (context.getCurrentConstructType()
            != SchemaConstruct.ConstructType.MEMBER) {
        throw new MessageProcessingException("Internall error");
      }

      // The Exception class is loaded on first use and cached in a static field, so targets that
      // do not extend it are rejected before any token is consumed.
      if (!((exceptionClass == null) ? (exceptionClass = classForName("java.lang.Exception")) : exceptionClass)
                 .isAssignableFrom(targetClass)) {
        throw new MessageProcessingException(
          "Unable to deserialize exception to class:" + targetClass.getName()
          + ". It does not inherit from java.lang.Exception!");
      }

      // The parameter types of this constructor decide the Java class each encoded member is
      // deserialized into.
      Constructor constructor =
          ExceptionDeserializerHelper.getConstructor(targetClass);
      Object params =
          deserializeParams(
              dataTokenizer, targetClass, context, constructor);

      // A pending multiref leaves the argument list incomplete, so the deferred reference is
      // returned in place of the exception and is resolved once the referenced value arrives.
      if (params instanceof ExceptionReference) {
        return params;
      }

      return ExceptionDeserializerHelper.constructException(
          constructor, (List) params, targetClass);
    } catch (MessageProcessingException e) {
      // Processing and runtime exceptions pass through unchanged, while other checked exceptions,
      // such as reflective failures from constructing the exception, are wrapped.
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new MessageProcessingException(e);
    }
  }

  public void init(Configurable configurable) {
  }

  public String getMechanismType() {
    return Deserializer.MECHANISM_TYPE;
  }

  public Object deserializeParams(
      EncodingTokenizer dataTokenizer, Class targetClass,
      DeserializationContext context, Constructor constructor)
      throws MessageProcessingException {
    try {
      List params = new ArrayList(11);

      int token = dataTokenizer.getCurrentToken();

      // Primitive target classes are refused before the token is inspected.
      if (PrimitiveTypeAccessor.isPrimitive(targetClass.getName())) {
        throw new MessageProcessingException(
          "Unable to deserialize exception. Target class '" + targetClass
          + "' is primitive.");
      } else if (token == EncodingToken.STRUCTURE_START) {
        // start of a structure
        if (targetClass == ((byteArrayClass == null) ? (byteArrayClass = classForName("[B")) : byteArrayClass)) {
          // For a byte[] target, a structure start yields one empty byte array argument, and the
          // tokenizer advances only past the start token.
          dataTokenizer.next();
          params.add(new byte[0]);

          return params;
        } else {
          return processStructure(
              targetClass, dataTokenizer, context, constructor);
        }
      } else
      if (token == EncodingToken.PRIMITIVE) {
        // Primitive and array tokens each become exactly one constructor argument.
        params = deserializeByChain(constructor, params, dataTokenizer, context);

        return params;
      } else if (token == EncodingToken.ARRAY_START) {
        params = deserializeByChain(constructor, params, dataTokenizer, context);

        return params;
      } else {
        // Every other token kind is unsupported, and the message names the token and its schema
        // type.
        throw new DeserializationException(
          "Can not deserialize "
          + EncodingToken.tokenNames[token] + ", type {"
          + dataTokenizer.getTokenTypeNamespaceURI() + "}"
          + dataTokenizer.getTokenTypeName() + " to " + targetClass
          + ": not supported");
      }
    } catch (
      DeserializationException e) {
      throw e;
    } catch (MessageProcessingException e) {
      // Non-deserialization processing and schema errors are rewrapped, so callers see only
      // DeserializationException.
      throw new DeserializationException(e);
    } catch (SchemaException e) {
      throw new DeserializationException(e);
    }
  }

  private final Object processStructure(
      Class targetClass, EncodingTokenizer dataTokenizer,
      DeserializationContext context, Constructor constructor)
      throws 
             MessageProcessingException, SchemaException {
    // The state returned here must be passed to leave when the structure ends, so the schema
    // context returns to its enclosing construct.
    SchemaContext.State state = context.enterCurrentMember();
    List params = new ArrayList(11);

    // Members are matched to constructor parameters by position. For a constructor (String, int),
    // the first member is read as String, the second as int, and a third throws below.
    int index = 0;
    Class[] parameterTypes = null;

    if (constructor != null) {
      parameterTypes = constructor.getParameterTypes();
    }

    boolean containsReference = false;
    ConstructorParameterReference reference = null;

    System.out.println("new");

    while (true) {
      int token = dataTokenizer.nextToken();

      // end of the structure
      if (token == EncodingToken.TOKEN_END) {
        context.leave(state);

        if (containsReference) {
          // Every parameter reference shares the same params list, so the last one created is
          // enough for the ExceptionReference to reach all arguments.
          return new ExceptionReference(
              constructor, reference, targetClass);
        } else {
          return params;
        }
      }

      if ((parameterTypes != null) && (parameterTypes.length <= index)) {
        throw new MessageProcessingException(
          "Unable to deserialize exception " + targetClass
          + ". Constructor " + constructor + " has less parameters than"
          + (index + 1) + ".");
      }

      Class memberClass;

      if (parameterTypes != null) {
        memberClass = parameterTypes[index++];
      } else {
        // Without a constructor, every member is deserialized as Object.
        memberClass = ((objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass);
      }

      // reference to a multiref value
      if (token == EncodingToken.REFERENCE) {
        // The referencing element must match the next schema construct; otherwise it is rejected.
        if (context.nextSchemaConstruct(
                dataTokenizer.getTokenNamespaceURI(),
                dataTokenizer.getTokenName()) == null) {
          throw new MessageProcessingException(
            "Unexpected element {" + dataTokenizer.getTokenNamespaceURI() + "}"
            + dataTokenizer.getTokenName());
        }

        Type compType = context.getCurrentConstructSchemaType();

        // An explicit type on the token overrides the schema type of the construct.
        if (dataTokenizer.getTokenTypeName() != null) {
          QName typeName =
              new QName(
                  dataTokenizer.getTokenTypeNamespaceURI(),
                  dataTokenizer.getTokenTypeName());
          compType =
              XMLSchemaUtil.getSchemaType(context.getSchema(), typeName);
        }

        // The placeholder reserves the member's slot, so later members keep their positions until
        // the referenced value replaces it.
        params.add(new Object());

        reference =
            new ConstructorParameterReference(
                params, params.size() - 1, compType, memberClass);

        // The reference is registered under the token's multiref id, so the context can deliver
        // the value once it is deserialized.
        context.addReference(dataTokenizer.getReference(), reference);
        containsReference = true;
      } else {
        Object member =
            SerializationHelper.deserialize(
                dataTokenizer, memberClass, context, null);

        // A Reference result means the member itself is still unresolved, so a parameter reference
        // is chained after it to copy the final value into this slot.
        if ((member != null) && (member instanceof Reference)) {
          Reference rMember = (Reference) member;
          params.add(new Object());
          reference =
              new ConstructorParameterReference(
                  params, params.size() - 1,
                  context.getCurrentConstructSchemaType(), memberClass);

          rMember.setNextReference(reference);
          containsReference = true;
        } else {
          params.add(member);
        }
      }
    }
  }

  /**
   * The argument class is known only when the constructor takes exactly one parameter; otherwise
   * null is passed and the element is read without a target class.
   */
  private List deserializeByChain(Constructor constructor, List ret,
      EncodingTokenizer dataTokenizer, DeserializationContext context)
      throws MessageProcessingException {
    Class memberClass = null;

    if (constructor != null) {
      Class[] parameterTypes = constructor.getParameterTypes();

      if (parameterTypes.length == 1) {
        memberClass = parameterTypes[0];
      }
    }

    ret.add(
        SerializationHelper.deserializeElement(
            dataTokenizer, memberClass, context, false));

    return ret;
  }

   /**
    * These caches are filled lazily by classForName, which turns a missing class into
    * NoClassDefFoundError.
    */
   static Class exceptionClass;
   static Class byteArrayClass;
   static Class objectClass;

   static Class classForName(String className) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       throw new NoClassDefFoundError(e.getMessage());
     }
   }

  //~ Inner Classes ----------------------------------------------------------

  public static class ExceptionReference implements Reference {
    //~ Instance fields --------------------------------------------------------

    private Reference nextReference;
    private Constructor constructor;
    private Class targetClass;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new EncExceptionDeserializer.ExceptionReference object.
     *
     * @param constructor constructor of the exception
     * @param reference reference to the constructor parameters
     * @param targetClass exception class
     */
    public ExceptionReference(Constructor constructor,
        ConstructorParameterReference reference, Class targetClass) {
      // The next reference is the parameter reference whose value is the shared argument list.
      this.constructor = constructor;
      this.nextReference = reference;
      this.targetClass = targetClass;
    }

    //~ Methods ----------------------------------------------------------------

    public void setNextReference(Reference nextReference) {
      // Forwarding keeps a single chain: new links are appended after the parameter references.
      this.nextReference.setNextReference(nextReference);
    }

    public Type getSchemaType() {
      return nextReference.getSchemaType();
    }

    public void setObjectValue(Object value) {
      this.nextReference.setObjectValue(value);
    }

    /**
     * Each call builds a new exception instance from the current arguments, and reflective
     * failures are rethrown unchecked.
     */
    public Object getObjectValue() {
      List params = (List) nextReference.getObjectValue();

      try {
        return ExceptionDeserializerHelper.constructException(
            constructor, params, targetClass);
      } catch (InstantiationException e) {
        throw new RuntimeWrappedException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeWrappedException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeWrappedException(e);
      }
    }

    public Class getValueClass() {
      return nextReference.getValueClass();
    }
  }

  private static class ConstructorParameterReference implements Reference {
    //~ Instance fields --------------------------------------------------------

    private Type schemaType;
    private Reference nextReference;
    private List params;
    private int position;
    private Class valueClass;

    //~ Constructors -----------------------------------------------------------

    public ConstructorParameterReference(List params, int position,
        Type schemaType, Class valueClass) {
      this.params = params;
      this.position = position;
      this.schemaType = schemaType;
      this.valueClass = valueClass;
    }

    //~ Methods ----------------------------------------------------------------

    public void setNextReference(Reference nextReference) {
      // Appends the new reference at the tail of the chain, so earlier links are kept.
      if (this.nextReference != null) {
        this.nextReference.setNextReference(nextReference);
      } else {
        this.nextReference = nextReference;
      }
    }

    public Type getSchemaType() {
      return schemaType;
    }

    public void setObjectValue(Object value) {
      // Removing and reinserting at the same index swaps only the placeholder. For [a,
      // placeholder, c] at position 1 the list becomes [a, value, c]. The value is then passed
      // along the chain.
      params.remove(position);
      params.add(position, value);

      if (nextReference != null) {
        nextReference.setObjectValue(value);
      }
    }

    public Object getObjectValue() {
      // Returns the whole argument list, not the single resolved value, which is what
      // ExceptionReference needs to build the exception.
      return params;
    }

    public Class getValueClass() {
      return valueClass;
    }
  }
}
