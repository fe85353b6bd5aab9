/*
 * Rebuilds a java.security.Principal from an encoded stream holding two string fields: the
 * implementation's class name, then the principal's name. deserialize enters the current schema
 * member and reads both strings through SerializationHelper. It then hands them to
 * createPrincipal, which loads the class reflectively and calls its single-String constructor. The
 * schema context is left in a finally block, so it is restored whether or not construction
 * succeeds. Reflection failures are logged and rethrown wrapped in MessageProcessingException.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.InvocationTargetException;
import java.security.Principal;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class PrincipalDeserializer implements Deserializer {
  private static final Category cat =
    Category.getCategory(PrincipalDeserializer.class.getName());

  public String getMechanismType() {
    return Deserializer.MECHANISM_TYPE;
  }

  public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
    SchemaContext.State mem = ((SchemaContext)context).enterCurrentMember();
    try {
      // The tokenizer is advanced one token before each field and once after the last, so the
      // stream is past the structure's end when this returns.
      int event = dataTokenizer.nextToken();

      String className = (String)SerializationHelper.deserialize(dataTokenizer, String.class, context);

      dataTokenizer.nextToken();

      String princName = (String)SerializationHelper.deserialize(dataTokenizer, String.class, context);

      event = dataTokenizer.nextToken();
      return createPrincipal(className, princName);

    } catch (MessageProcessingException mpe) {
      cat.error("Error while deserializing Principal:", mpe);
      throw mpe;
    } catch (NoSuchMethodException ex) {
      cat.error("Error while deserializing Principal:", ex);
      throw new MessageProcessingException(ex);
    } catch (InstantiationException ex) {
      cat.error("Error while deserializing Principal:", ex);
      throw new MessageProcessingException(ex);
    } catch (ClassNotFoundException ex) {
      cat.error("Error while deserializing Principal:", ex);
      throw new MessageProcessingException(ex);
    } catch (IllegalAccessException ex) {
      cat.error("Error while deserializing Principal:", ex);
      throw new MessageProcessingException(ex);
    } catch (InvocationTargetException ex) {
      cat.error("Error while deserializing Principal:", ex);
      throw new MessageProcessingException(ex);
    } finally  {
      ((SchemaContext)context).leave(mem);
    }
  }

  private Object createPrincipal(String className, String princName)
    throws NoSuchMethodException, InstantiationException, ClassNotFoundException,
      IllegalAccessException, InvocationTargetException {
    // The class is loaded without running its static initializers and is checked to be a Principal
    // before any constructor is called; a class that is not a Principal fails here with
    // InstantiationException.
    Class princClass = Class.forName(className, false, PrincipalDeserializer.class.getClassLoader());
    if (!Principal.class.isAssignableFrom(princClass)) {
      throw new InstantiationException("Class " + className + " is not a Principal");
    }
    // Requires a public constructor taking exactly one String; otherwise getConstructor throws
    // NoSuchMethodException, which deserialize logs and wraps.
    return princClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {princName});
  }

  public void init(Configurable conf) {
  }
}
