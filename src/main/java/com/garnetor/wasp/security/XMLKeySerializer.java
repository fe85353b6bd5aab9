/*
 * Writes a Key as an XML element named after the current schema construct and marked with an
 * xsi:type of the Key QName. Its three children are the format, the algorithm and the encoded
 * bytes, in the order XMLKeyDeserializer reads them. serialize enters the member to write the
 * children and restores the schema context before closing the element. grabReferences registers
 * nothing.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Key;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Generic Serializer for Key implementations
 */
public class XMLKeySerializer implements XMLSerializer {

  /**
   * Written as the xsi:type value on every key element.
   */
  private static QName schemaType
          = new QName("http://garnetor.com/security", "Key");

  public void serialize(TokenWriter dataWriter,
          Object data,
          SerializationContext context,
          SerializationChain next) throws
          MessageCreatingException {

      try {
            // Data that is not a Key fails with ClassCastException, which the RuntimeException
            // clause rethrows unwrapped.
            Key key = (Key)data;
            String format = key.getFormat();
            String alg = key.getAlgorithm();
            byte[] encoded = key.getEncoded();

            Member member = (Member)
                    ((SchemaContext)context).getCurrentSchemaConstruct();
           	// The element name comes from the current construct's QName; the leave call after the
           	// children closes it.
           	dataWriter.enter(((SchemaConstruct)member).getName().getNamespaceURI(), ((SchemaConstruct)
                    member).getName().getLocalPart());

			// Written right after enter and before any child content, so the type applies to this
			// element.
			SerializationHelper.writeXsiType(dataWriter, schemaType);

            SchemaContext.State state =
                ((SchemaContext) context).enterCurrentMember();

            // Moves the context to the first child construct, so the format below is written as
            // that child.
            member = (Member) ((SchemaContext)context).nextSchemaConstruct();

			// XMLKeyDeserializer reads these three children in this exact order, so they cannot be
			// reordered independently of it.
			SerializationHelper.serialize(dataWriter, format, context);

			SerializationHelper.serialize(dataWriter, alg, context);

			SerializationHelper.serialize(dataWriter, encoded, context);

            ((SchemaContext)context).leave(state);

            dataWriter.leave();

      } catch (MessageCreatingException e) {
           throw e;
      } catch (RuntimeException e) {
          throw e;
      } catch (Exception e) {
          throw new MessageCreatingException(e);
      }

  }

  /**
   * No references are registered for XML output.
   */
  public void grabReferences(Object data,
          SerializationContext context,
          SerializationChain chain)
          throws MessageCreatingException {
  }

  public void init(Configurable conf) {
  }

   public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

}
