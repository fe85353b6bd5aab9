/*
 * Exposes the subject of an already parsed certificate. Only this package can create one, and each
 * getSubject call wraps the subject principal in a new X500Name.
 */
package com.garnetor.security.x509;

import java.security.cert.X509Certificate;

/**
 * The signed part of an X.509 certificate.
 */
public class TBSCertificate {

    private final X509Certificate certificate;

    TBSCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X500Name getSubject() {
        return new X500Name(certificate.getSubjectX500Principal());
    }
}
