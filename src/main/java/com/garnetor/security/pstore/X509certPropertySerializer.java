/*
 * Converts an X.509 certificate property to its DER bytes and back. Any encoding or parsing
 * failure is wrapped in a UserStoreException that keeps the original cause.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Serializer of an X.509 certificate property (DER).
 */
public class X509certPropertySerializer implements PropertySerializer {

    public byte[] encode(Object value) {
        if (!(value instanceof X509Certificate)) {
            // Anything else, null included, is refused here, so encode never returns bytes for a
            // non-certificate.
            throw new UserStoreException("Not an X.509 certificate: " + value);
        }
        try {
            return ((X509Certificate) value).getEncoded();
        } catch (CertificateException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
    }

    public Object decode(byte[] data) {
        try {
            // A fresh X.509 factory parses the stored bytes, the inverse of getEncoded above.
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
    }
}
