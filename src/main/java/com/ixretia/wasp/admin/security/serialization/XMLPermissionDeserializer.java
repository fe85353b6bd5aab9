/*
 * Rebuilds a java.security.Permission from an XML token stream holding three string values: class
 * name, permission name and actions, as XMLPermissionSerializer writes them. deserialize reads
 * them in that order, loading the current token before each and once after the last.
 * createPermission then picks a public constructor by how many of name and actions are non-null.
 * Checked reflection failures are wrapped in MessageProcessingException; runtime exceptions pass
 * through.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLPermissionDeserializer implements XMLDeserializer {
  private static final Category cat = Category.getCategory(XMLPermissionDeserializer.class.getName());

  public Object deserialize(Tokenizer tokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
    try {
      SchemaContext.State mem = ((SchemaContext) context).enterCurrentMember();

      tokenizer.next();
      tokenizer.readToken(currentToken);
      String className = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);
      String permName = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);
      String actions = (String)SerializationHelper.deserialize(tokenizer, currentToken, String.class, context);
      tokenizer.next();
      tokenizer.readToken(currentToken);

      ((SchemaContext) context).leave(mem);

      return createPermission(className, permName, actions);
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

  private Object createPermission(String className, String name, String actions)
    throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

    // The class is loaded without static initialization and checked to be a Permission before any
    // constructor is looked up.
    Class princClass = Class.forName(className, false, XMLPermissionDeserializer.class.getClassLoader());
    if (!Permission.class.isAssignableFrom(princClass)) {
      throw new InstantiationException("Class " + className + " is not a Permission");
    }
    // Null values are dropped rather than passed, so the constructor arity follows the data. Name
    // and actions both set select (String, String); only name or only actions selects (String)
    // with that value; both null select the no-argument constructor.
    int what = 0;

    if (name!=null) what++;
    if (actions!=null) what++;


    Object[] params = new Object[what];
    what=0;
    if (name!=null) params[what++]=name;
    if (actions!=null) params[what++]=actions;

    Class[] signature = new Class[what];
    // Signature entries come from the runtime class of each argument, which is String for every
    // value read here.
    for (int i=0;i<what;i++) signature[i]=params[i].getClass();

    Constructor constr=null;
    // getConstructor only finds public constructors and throws NoSuchMethodException when none
    // matches.
    constr = princClass.getConstructor(signature);
    if (constr == null) {
      throw new RuntimeWrappedException("Unable to construct wrapped permission: No suitable constructor "+what+" parameters!");
    }


    return constr.newInstance(params);
  }

}
