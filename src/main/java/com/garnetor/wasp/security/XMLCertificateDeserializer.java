/*
 * Rebuilds a Certificate from an XML element whose children are a type string and encoded bytes,
 * in the order XMLCertificateSerializer writes them. deserialize advances the tokenizer into each
 * child, loads it into the shared token, and decodes it with SerializationHelper. It then leaves
 * the schema context and passes both values to createCertificate. createCertificate parses the
 * bytes with a CertificateFactory for the named type.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Generic Deserializer for Certificate implementations
 */
public class XMLCertificateDeserializer implements XMLDeserializer {

  // implementation of XMLDeserializer
  public Object deserialize(Tokenizer dataTokenizer,
          Token token,
          Class targetClass,
          DeserializationContext context,
          DeserializationChain nextDeserializer)
          throws MessageProcessingException {

      SchemaContext.State state =
            ((SchemaContext) context).enterCurrentMember();
      try {

      	// next followed by readToken fills the reusable token object with the first child, which
      	// SerializationHelper then decodes as the type string.
      	dataTokenizer.next();
		dataTokenizer.readToken(token);

      	String certType = (String) SerializationHelper.deserialize(dataTokenizer,
      										token,
                                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                                            context);

      	dataTokenizer.next();
		dataTokenizer.readToken(token);
        byte[] encoded = (byte[]) SerializationHelper.deserialize(dataTokenizer, token, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, context);

		// Advances past the encoded bytes, so the tokenizer ends after the last child.
		dataTokenizer.next();
		dataTokenizer.readToken(token);

        ((SchemaContext)context).leave(state);

		// The schema context is already restored when the factory runs.
		return createCertificate(certType, encoded);
      } catch (MessageProcessingException mpe) {
      	  // Failures already raised by SerializationHelper pass through as they are instead of
      	  // being wrapped again.
      	  throw mpe;
      } catch (RuntimeException rte) {
          throw rte;
      } catch (Exception ge) {
          throw new MessageProcessingException(ge);
      }
  }

  public void init(Configurable conf) {
  }

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }
	/**
	 * Example: typename X.509 selects the X.509 factory, which parses the DER or Base64 bytes. A
	 * type no provider supports throws CertificateException, which deserialize wraps.
	 */
	private Certificate createCertificate(String typename, byte[] encoded) throws CertificateException
	{
	 		CertificateFactory certificateFactory = CertificateFactory.getInstance(typename);
	 		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

	 		return certificateFactory.generateCertificate(bin);
	}

  /**
   * Lazily filled caches for String and byte[] ("[B") Class objects, resolved through classForName
   * on first use.
   */
  static Class stringClass;
  static Class byteArrayClass;
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
