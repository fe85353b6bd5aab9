/*
 * Rebuilds a java.security.cert.Certificate from a binary structure that holds a type name and
 * then the encoded bytes, which is the order CertificateSerializer writes them. deserialize enters
 * the current schema member and reads both fields through SerializationHelper. It then passes them
 * to a CertificateFactory for the named type. The finally block restores the schema context with
 * the saved state, whether parsing succeeds or throws.
 */
package com.garnetor.wasp.security;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Generic Deserializer for Certificate implementations
 */
public class CertificateDeserializer implements Deserializer {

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

            // Each nextToken moves the tokenizer onto the next field before SerializationHelper
            // decodes it, so the first field read is the certificate type, such as X.509.
            type = dataTokenizer.nextToken();
            String certType = (String) SerializationHelper.deserialize(dataTokenizer, String.class, context);

            type = dataTokenizer.nextToken();
            byte[] encoded = (byte[]) SerializationHelper.deserialize(dataTokenizer, byte[].class, context);

            // Consumes the token that follows the encoded bytes, so the tokenizer ends past this
            // structure's last field.
            type = dataTokenizer.nextToken();

            CertificateFactory cf =
                    CertificateFactory.getInstance(certType);
            ByteArrayInputStream bin = new ByteArrayInputStream(encoded);

            Certificate cert = cf.generateCertificate(bin);


            return cert;

        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception ge) {
            // Checked failures are wrapped in MessageProcessingException, for example an unknown
            // certificate type from getInstance or bytes the factory cannot parse; runtime
            // exceptions were already rethrown unchanged.
            throw new MessageProcessingException(ge);
        } finally {
            ((SchemaContext) context).leave(state);
        }

    }

    public void init(Configurable conf) {
    }

}
