/*
 * Parses a DER certificate through the X.509 factory at construction and exposes its signed part.
 * getTBSCertificate builds a new TBSCertificate view over the same parsed certificate on each
 * call.
 */
package com.garnetor.security.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate decoded from its DER encoding.
 */
public class Certificate {

    private final X509Certificate certificate;

    public Certificate(byte[] encoded) throws CertificateException {
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    public TBSCertificate getTBSCertificate() {
        return new TBSCertificate(certificate);
    }
}
