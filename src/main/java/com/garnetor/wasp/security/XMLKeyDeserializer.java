/*
 * Rebuilds a java.security.Key from an XML element whose children are a format, an algorithm and
 * encoded bytes, in the order XMLKeySerializer writes them. deserialize reads each child by
 * advancing the tokenizer into the shared token and decoding it with SerializationHelper. It then
 * restores the schema context and calls createKey. createKey picks an EncodedKeySpec class from
 * keyFormats and builds it by reflection around the bytes. It then asks a KeyFactory for a private
 * key, and for a public key when the spec is rejected.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Generic Deserializer for Key implementations
 */
public class XMLKeyDeserializer implements XMLDeserializer {

  /**
   * Same format-to-spec table as the binary deserializer; get returns null for a format outside
   * its four entries.
   */
  private static Properties keyFormats = new Properties();
  /**
   * Evaluated during class initialization. byteArrayClass is declared later with no initializer,
   * so the byte[] Class stored here remains cached.
   */
  private static Class[] constructorParams = {XMLKeyDeserializer.byteArrayClass == null ? (XMLKeyDeserializer.byteArrayClass = classForName("[B")) : XMLKeyDeserializer.byteArrayClass};

  static {
    keyFormats.put("PKCS8", "java.security.spec.PKCS8EncodedKeySpec");
    keyFormats.put("PKCS#8", "java.security.spec.PKCS8EncodedKeySpec");
    keyFormats.put("X.509", "java.security.spec.X509EncodedKeySpec");
    keyFormats.put("X509", "java.security.spec.X509EncodedKeySpec");
  }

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

      	// next followed by readToken loads the first child, the key format, into the shared token
      	// before it is decoded.
      	dataTokenizer.next();
		dataTokenizer.readToken(token);

      	String keyFormat = (String) SerializationHelper.deserialize(dataTokenizer,
      										token,
                                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
                                            context);

      	dataTokenizer.next();
		dataTokenizer.readToken(token);
        // The second child is the algorithm name, such as RSA, used to pick the KeyFactory.
        String keyAlgorithm =
                (String) SerializationHelper.deserialize(dataTokenizer, token, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, context);


        dataTokenizer.next();
		dataTokenizer.readToken(token);
        byte[] encoded = (byte[]) SerializationHelper.deserialize(dataTokenizer, token, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, context);

		// Advances past the encoded bytes, so the tokenizer ends after the last child.
		dataTokenizer.next();
		dataTokenizer.readToken(token);

        ((SchemaContext)context).leave(state);

		// createKey takes the algorithm before the format, which is the reverse of their order in
		// the element.
		return createKey(keyAlgorithm, keyFormat, encoded);
      } catch (MessageProcessingException mpe) {
      	  // Failures already raised by SerializationHelper pass through without a second wrapper.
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
	 * Every checked exception declared here is wrapped into MessageProcessingException by
	 * deserialize. Example: algorithm RSA with format PKCS#8 builds a PKCS8EncodedKeySpec and
	 * yields a private key.
	 */
	private Key createKey(String algName, String format, byte[] encoded)
			throws
			NoSuchAlgorithmException,
			ClassNotFoundException,
			NoSuchMethodException,
			InstantiationException,
			IllegalAccessException,
			InvocationTargetException,
			InvalidKeySpecException {

	 		KeyFactory keyFactory =
				KeyFactory.getInstance(algName);

	 		String specClassName = (String) keyFormats.get(format);
	 		Class specClass = Class.forName(specClassName);
	 		// Uses the cached single-element parameter list, so this finds the constructor that
	 		// takes byte[].
	 		Constructor cons = specClass.getConstructor(constructorParams);
	 		EncodedKeySpec encKeySpec =
	 			(EncodedKeySpec)
	 			cons.newInstance(new Object[] {encoded});

	 		Key key;
	 		try {
	 			// An X509EncodedKeySpec is rejected here by the standard factories with
	 			// InvalidKeySpecException, which sends the same spec to generatePublic; a failure
	 			// there propagates to deserialize.
	 			key = keyFactory.generatePrivate(encKeySpec);
	 		}	catch (InvalidKeySpecException e) {
	 			key = keyFactory.generatePublic(encKeySpec);
	 		}

	 		return key;
	}
  /**
   * Lazily filled caches for String and byte[] ("[B") Class objects; byteArrayClass is set first
   * by constructorParams.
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
