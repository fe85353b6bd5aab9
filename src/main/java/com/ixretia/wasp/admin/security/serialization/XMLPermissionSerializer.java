/*
 * Writes a java.security.Permission as an XML element named after the current schema member, with
 * xsi:type Permission in the garnetor security namespace. Its three children are the runtime class
 * name, getName and getActions, in the order XMLPermissionDeserializer reads them back. The schema
 * context is entered around the children and left before the element is closed; grabReferences
 * does nothing.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLPermissionSerializer implements XMLSerializer {
  private static final Category cat = Category.getCategory(XMLPermissionSerializer.class.getName());
  private static QName schemaType = new QName("http://garnetor.com/security", "Permission");

  public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
    try  {
      Permission perm = (Permission)data;
      String className = perm.getClass().getName();
      String permName = perm.getName();
      // Whether getName and getActions come back null matters on the reading side, where only
      // non-null values become constructor arguments.
      String actions = perm.getActions();


      Member member = (Member)((SchemaContext)context).getCurrentSchemaConstruct();

      dataWriter.enter(member.getName().getNamespaceURI(), member.getName().getLocalPart());
      SerializationHelper.writeXsiType(dataWriter, schemaType);

      // The enter and leave pair scopes the three child writes to the element's own members.
      SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
      member = (Member)((SchemaContext)context).nextSchemaConstruct();
      SerializationHelper.serialize(dataWriter, className, context);
      SerializationHelper.serialize(dataWriter, permName, context);
      SerializationHelper.serialize(dataWriter, actions, context);
      ((SchemaContext)context).leave(state);
      dataWriter.leave();


    } catch (MessageCreatingException mce) {
      throw mce;
    } catch (RuntimeException rex) {
      throw rex;
    } catch (Exception ex) {
      throw new MessageCreatingException(ex);
    }
  }

  public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
  }

  public void init(Configurable conf) {
  }

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }
}
