package com.garnetor.wasp.security.ca;

/**
 * Web service of a certification authority.
 */
public interface CAIface {

    /**
     * Issues a certificate for a PKCS#10 request.
     *
     * @return the DER encoded certificate
     */
    public byte[] requestCertificate(byte[] certRequest);

    /**
     * Issues a certificate for a new key of an identity the CA certified before; the proof of
     * possession is signed by the identity's old key.
     *
     * @return the DER encoded certificate
     */
    public byte[] updateKey(byte[] certRequest, byte[] proofOfPossession);
}
