package com.ixretia.wasp.bc;

import java.security.NoSuchProviderException;

import org.garnetor.security.Credentials;

/**
 * A system service wrapped by a {@link Convertor}; security is set on the
 * wrapped service's client.
 */
public interface Converted {

    /**
     * SysServices passes credentials here instead of to a registry service client.
     */
    public void setCredentials(Credentials[] credentials);

    public void setInitiatingProvider(String providerName) throws NoSuchProviderException;
}
