package com.garnetor.security.x509;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name such as "CN=Alice, O=Example, C=US".
 */
public class X500Name {

    private final X500Principal principal;

    /** @exception IllegalArgumentException if the name is not a valid distinguished name */
    public X500Name(String name) {
        // Parses the string form, for example "CN=Alice, O=Example".
        principal = new X500Principal(name);
    }

    X500Name(X500Principal principal) {
        this.principal = principal;
    }

    /** The name in RFC 2253 form. */
    public String getName() {
        return principal.getName();
    }

    /** The DER encoding of the name. */
    public byte[] getEncoded() {
        // The DER Name, used directly inside certificates and certificate requests.
        return principal.getEncoded();
    }

    /**
     * X500Principal compares canonical forms, so names that differ only in case or spacing of
     * values can be equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof X500Name && principal.equals(((X500Name) obj).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return getName();
    }
}
