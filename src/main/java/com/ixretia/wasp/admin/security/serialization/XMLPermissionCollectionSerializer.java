/*
 * Writes a PermissionCollection as an XML element named after the current schema member, with
 * xsi:type PermissionCollection in the garnetor security namespace. Its children are the
 * collection's class name, every permission from elements() as a Permission array, and the
 * isReadOnly flag, in the order XMLPermissionCollectionDeserializer reads them. The schema context
 * is entered for the children and left before the element is closed.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLPermissionCollectionSerializer implements XMLSerializer {
  private static QName schemaType = new QName("http://garnetor.com/security",
      "PermissionCollection");

  public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
    try {
      PermissionCollection permissionCollection = (PermissionCollection)data;

      // The enumeration is copied into a list first so the permissions can be serialized as one
      // array; an empty collection yields a zero-length array rather than null.
      ArrayList arrayList = new ArrayList();
      Enumeration elements = permissionCollection.elements();

      while(elements.hasMoreElements()) {
        Permission perm = (Permission)elements.nextElement();
        arrayList.add(perm);
      }
      // Passing a typed empty array makes toArray return a Permission[] sized to the list, so the
      // cast holds; for three permissions the result has length 3.
      Permission[] elementArray = (Permission[])arrayList.toArray(new Permission[]{});

      String className = permissionCollection.getClass().getName();
      boolean readOnly = permissionCollection.isReadOnly();

      Member member = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
      dataWriter.enter(member.getName().getNamespaceURI(), member.getName().getLocalPart());
      SerializationHelper.writeXsiType(dataWriter, schemaType);
      SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
      member = (Member)((SchemaContext)context).nextSchemaConstruct();
      SerializationHelper.serialize(dataWriter, className, context);
      SerializationHelper.serialize(dataWriter, elementArray, context);
      // The primitive flag is boxed so it goes through the same helper as the other children.
      SerializationHelper.serialize(dataWriter, (readOnly)?(Boolean.TRUE):(Boolean.FALSE), context);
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
