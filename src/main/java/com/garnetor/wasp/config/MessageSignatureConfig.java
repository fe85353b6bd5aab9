/*
 * Holds XML signature settings: canonicalization, digest and signature methods, a list of
 * transforms, a key name, a reference URI and a signature type, all as strings.
 */
package com.garnetor.wasp.config;

public interface MessageSignatureConfig {

    public String getCanonicalizationMethod();

    public void setCanonicalizationMethod(String method);


    public String getDigestMethod();

    public void setDigestMethod(String method);


    public String getSignatureMethod();

    public void setSignatureMethod(String method);


    public String[] getTransforms();

    public void setTransforms(String[] transforms);


    public String getKeyName();

    public void setKeyName(String keyName);


    public String getReferenceURI();

    public void setReferenceURI(String referenceURI);


    /**
     * Signature mode is a primitive boolean, so unlike the string settings it can never be null.
     */
    public boolean getSignatureMode();

    public void setSignatureMode(boolean mode);


    public String getSignatureType();

    public void setSignatureType(String signatureType);


}
