/*
 * Rebuilds a java.security.Key from a binary structure holding a format name, an algorithm name
 * and the encoded bytes, in the order KeySerializer writes them. The format selects an
 * EncodedKeySpec class from keyFormats, and reflection builds that class around the bytes. The
 * algorithm selects a KeyFactory. The spec is tried as a private key first and as a public key
 * when that is rejected. The schema context entered at the start is restored in the finally block
 * on every path.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Generic Deserializer for Key implementations
 */
public class KeyDeserializer implements Deserializer {

    /**
     * Maps Key.getFormat values to spec class names; both spellings of PKCS#8 lead to one class,
     * and both spellings of X.509 lead to another. get returns null for any other format.
     */
    private static Properties keyFormats = new Properties();

    static {
        keyFormats = new Properties();
        keyFormats.put("PKCS8", "java.security.spec.PKCS8EncodedKeySpec");
        keyFormats.put("PKCS#8", "java.security.spec.PKCS8EncodedKeySpec");
        keyFormats.put("X.509", "java.security.spec.X509EncodedKeySpec");
        keyFormats.put("X509", "java.security.spec.X509EncodedKeySpec");
    }

    public String getMechanismType() {
        return MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer,
                              Class targetClass,
                              DeserializationContext context,
                              DeserializationChain chain)
            throws MessageProcessingException {

        SchemaContext.State state =
                ((SchemaContext) context).enterCurrentMember();
        try {
            int type;

            type = dataTokenizer.nextToken();
            String format = (String) SerializationHelper.deserialize(dataTokenizer, String.class, context);

            type = dataTokenizer.nextToken();
            String algorithm = (String) SerializationHelper.deserialize(dataTokenizer, String.class, context);

            type = dataTokenizer.nextToken();
            byte[] encoded = (byte[]) SerializationHelper.deserialize(dataTokenizer, byte[].class, context);

            // Consumes the token after the encoded bytes, so the tokenizer ends past this
            // structure.
            type = dataTokenizer.nextToken();

            KeyFactory keyFactory =
                    KeyFactory.getInstance(algorithm);

            // Example: a key serialized with format X.509 maps to X509EncodedKeySpec, so the
            // constructor looked up below is X509EncodedKeySpec(byte[]).
            String specClassName = (String) keyFormats.get(format);
            Class specClass = Class.forName(specClassName);
            // "[B" is the JVM name of byte[]; the Class is resolved on first use and cached in
            // byteArrayClass for later calls.
            Constructor cons = specClass.getConstructor(new Class[]{byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass});
            EncodedKeySpec encKeySpec =
                    (EncodedKeySpec)
                            cons.newInstance(new Object[]{encoded});
            Key key;
            try {
                // PKCS8EncodedKeySpec data yields a private key here. For an X509EncodedKeySpec,
                // the standard factories throw InvalidKeySpecException, which sends the same spec
                // to generatePublic. A failure there reaches the wrapping catch below.
                key = keyFactory.generatePrivate(encKeySpec);
            } catch (InvalidKeySpecException invalidSpec) {
                // it was public key
                key = keyFactory.generatePublic(encKeySpec);
            }

            return key;

        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception ge) {
            throw new MessageProcessingException(ge);
        } finally {
            ((SchemaContext) context).leave(state);
        }

    }

    public void init(Configurable conf) {
    }

    /**
     * Cache for the byte[] Class, filled lazily by the constructor lookup in deserialize.
     */
    static Class byteArrayClass;
    /**
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so
     * callers such as field initializers need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
