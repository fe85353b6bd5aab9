package com.garnetor.wasp.config;

/**
 * The client side of a realm: a local name, a realm name, a secret shared with the realm manager,
 * and provider URLs.
 */
public interface RealmClientConfig {

    public String getLocalName();

    public void setLocalName(String localName);

    /**
     * secret shared with local realm manager
     */
    public byte[] getIdentitySecret();

    public void setIdentitySecret(byte[] identitySecret);

    /**
     * local realm name
     */
    public String getRealmName();

    public void setRealmName(String realmName);

    /**
     * realm provider url
     */
    public String[] getRealmProviders();

    /**
     * Takes an array, so several realm providers can be listed.
     */
    public void setRealmProviders(String[] provider);


}
