/*
 * Reads a principal written as two string children, class name first and name second, inside the
 * current schema member. It then loads the class without initializing it, requires that it
 * implement Principal, and constructs it through its String constructor. getMechanismType reports
 * the mechanism this deserializer belongs to, and init ignores its configuration.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Reads what XMLPrincipalSerializer writes: the class name and the name of the principal, which
 * is rebuilt by the class's constructor taking the name.
 */
public class XMLPrincipalDeserializer implements XMLDeserializer {

  public Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
    try {
      // The context must be a SchemaContext. Entering the member before reading its children, and
      // leaving with the saved state afterward, returns the context to the enclosing member.
      SchemaContext.State state = ((SchemaContext) context).enterCurrentMember();

      // Each next/readToken pair moves the tokenizer on and loads the token into currentToken for
      // the following read. The last pair steps beyond the name value before the member is left.
      tokenizer.next();
      tokenizer.readToken(currentToken);
      String className = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);
      String princName = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);

      ((SchemaContext) context).leave(state);

      // Passing false defers static initialization until construction. The class must be visible
      // to this class's loader.
      Class princClass = Class.forName(className, false, XMLPrincipalDeserializer.class.getClassLoader());
      if (!Principal.class.isAssignableFrom(princClass)) {
        // InstantiationException is checked, so it reaches the last catch and leaves as a
        // MessageProcessingException.
        throw new InstantiationException("Class " + className + " is not a Principal");
      }
      return princClass.getConstructor(new Class[] {String.class}).newInstance(new Object[] {princName});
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
}
