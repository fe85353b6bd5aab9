/*
 * Stores a whole X.509 chain as one byte array by joining each certificate's DER encoding in array
 * order. It rebuilds the array by letting the X.509 factory read certificates until the data ends.
 * No count or separator is written, so the boundaries come from the DER length headers alone.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Serializer of an X.509 certificate chain property: the DER certificates one after another.
 */
public class X509certchainPropertySerializer implements PropertySerializer {

    public byte[] encode(Object value) {
        if (!(value instanceof X509Certificate[])) {
            throw new UserStoreException("Not an X.509 certificate chain: " + value);
        }
        X509Certificate[] chain = (X509Certificate[]) value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < chain.length; i++) {
                // Certificates keep their array order, which decode reproduces; an empty chain
                // encodes to zero bytes.
                out.write(chain[i].getEncoded());
            }
        } catch (CertificateException e) {
            throw new UserStoreException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public Object decode(byte[] data) {
        try {
            Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
            return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
        } catch (CertificateException e) {
            throw new UserStoreException(e.getMessage(), e);
        }
    }
}
