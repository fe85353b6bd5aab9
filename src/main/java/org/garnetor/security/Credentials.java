package org.garnetor.security;

/**
 * Credentials of an authenticated party, issued by a security provider.
 */
public interface Credentials {

    /**
     * Returns the name of the security provider that issued these credentials.
     */
    public String getProviderName();
}
