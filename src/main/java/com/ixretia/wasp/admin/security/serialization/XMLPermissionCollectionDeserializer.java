/*
 * Reads a PermissionCollection from an XML token stream as three child values in a fixed order:
 * the collection's class name, a Permission array and a Boolean read-only flag, matching what
 * XMLPermissionCollectionSerializer writes. Each value is preceded by next and readToken to load
 * the current token, and one more pair follows the flag. createPermissionCollection then
 * instantiates the class reflectively, adds the permissions and applies the flag.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;
import java.security.PermissionCollection;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLPermissionCollectionDeserializer implements XMLDeserializer {

  public Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {

    try {
      SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

      tokenizer.next();
      tokenizer.readToken(currentToken);
      String className = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);
      Permission[] elementArray = (Permission[])SerializationHelper.deserialize(tokenizer, currentToken, Permission[].class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);
      Boolean readOnly = (Boolean)SerializationHelper.deserialize(tokenizer, currentToken, Boolean.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);

      ((SchemaContext) context).leave(state);

      // A missing flag is rejected rather than defaulted, since it decides whether the rebuilt
      // collection is sealed.
      if (readOnly == null) {
        throw new MessageProcessingException("PermissionCollection.readOnly attribute is not allowed to be null.");
      }

      return createPermissionCollection(className, elementArray, readOnly);
    } catch (MessageProcessingException mpe) {
      throw mpe;
    } catch (RuntimeException rex) {
      throw rex;
    } catch (Exception ex) {
      throw new MessageProcessingException(ex);
    }
  }

  public void init(Configurable conf) {
  }

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

  private Object createPermissionCollection(String className, Permission[] array, Boolean readOnly)  throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    // The class is loaded without static initialization and type-checked before instantiation;
    // newInstance needs an accessible no-argument constructor.
    Class clazz = Class.forName(className, false, XMLPermissionCollectionDeserializer.class.getClassLoader());
    if (!PermissionCollection.class.isAssignableFrom(clazz)) {
      throw new InstantiationException("Class " + className + " is not a PermissionCollection");
    }
    PermissionCollection result = (PermissionCollection)clazz.newInstance();
    // With a null array the fresh collection is returned at once, so the read-only flag is not
    // applied in that case.
    if (array == null) {
        return result;
    }
    for (int i = 0; i < array.length; i++)
        result.add(array[i]);

    // Sealing comes after every add because PermissionCollection.add throws SecurityException once
    // the collection is read-only.
    if (readOnly.booleanValue())
        result.setReadOnly();
    return result;
  }

}
