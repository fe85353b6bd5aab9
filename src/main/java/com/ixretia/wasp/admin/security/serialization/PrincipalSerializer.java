/*
 * Writes a java.security.Principal to an encoded stream as a structure typed Principal in the
 * garnetor security namespace, named after the current schema member. Its two fields are the
 * principal's runtime class name and then its getName value, the order in which
 * PrincipalDeserializer reads them back. The schema context is entered around the field writes and
 * left before the structure is closed.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class PrincipalSerializer implements Serializer {
  private static final Category cat = Category.getCategory(PrincipalSerializer.class.getName());
  private static QName structType =
        new QName("http://garnetor.com/security", "Principal");

  public String getMechanismType() {
    return Serializer.MECHANISM_TYPE;
  }

  public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
    try  {
      Principal princ = (Principal)data;
      String className = princ.getClass().getName();
      String princName = princ.getName();

      Member m = ((SchemaContext)context).getCurrentMember();

      dataWriter.writeStructureStart(m.getName(), structType, arrayPos, null);
      // Entering the member scopes the following field writes to the structure's own members;
      // leave restores the outer position.
      SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
      Member mem = ((SchemaContext)context).nextMember();

      mem = SerializationHelper.serialize(dataWriter, className, null, context);
      SerializationHelper.serialize(dataWriter, princName, null, context);

      ((SchemaContext)context).leave(state);

      dataWriter.writeStructureEnd();
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception ex) {
      cat.error("Error while serializing Principal:", ex);
      throw new MessageCreatingException(ex);
    }
  }

  public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException {
    // Registers the principal under the current member's schema type for reference tracking.
    Member m = ((SchemaContext)context).getCurrentMember();
    ((ReferenceSerializationContext)context).registerReference(data, m.getType());
  }

  public void init(Configurable conf) {
  }
}
