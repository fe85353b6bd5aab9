/*
 * Writes a Certificate as an XML element named after the current schema construct and marked with
 * an xsi:type of the Certificate QName. The element's children are the type string and the encoded
 * bytes, the order XMLCertificateDeserializer reads. serialize enters the member to write the
 * children, then restores the schema context before closing the element. grabReferences registers
 * nothing.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.cert.Certificate;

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
 * Generic Serializer for Certificate implementations
 */
public class XMLCertificateSerializer implements XMLSerializer {

  /**
   * Written as the xsi:type value on every certificate element.
   */
  private static QName schemaType
          = new QName("http://garnetor.com/security", "Certificate");

  public void serialize(TokenWriter dataWriter,
          Object data,
          SerializationContext context,
          SerializationChain next) throws
          MessageCreatingException {

      try {
            Certificate c = (Certificate)data;

            String certType = c.getType();
            // getEncoded's checked CertificateEncodingException is wrapped in
            // MessageCreatingException by the last catch.
            byte[] encoded = c.getEncoded();

            Member member = (Member)
                    ((SchemaContext)context).getCurrentSchemaConstruct();
           	// The element's namespace and local name come from the current construct's QName; the
           	// leave call at the end closes this element.
           	dataWriter.enter(((SchemaConstruct)member).getName().getNamespaceURI(), ((SchemaConstruct)
                    member).getName().getLocalPart());

			// Written straight after enter and before any child content, so the type belongs to
			// this element.
			SerializationHelper.writeXsiType(dataWriter, schemaType);

            SchemaContext.State state =
                ((SchemaContext) context).enterCurrentMember();

            // Moves the context to the first child construct, so the type string below is written
            // as that child.
            member = (Member) ((SchemaContext)context).nextSchemaConstruct();

			SerializationHelper.serialize(dataWriter, certType, context);

			// The bytes go second, after the type string, matching the read order of
			// XMLCertificateDeserializer.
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
