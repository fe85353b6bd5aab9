package org.ixretia.wasp.admin;

import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.io.Serializable;

/**
 * The identity (name and password) a service endpoint uses with a security provider.
 */
public class IdentityAssociationImpl implements ServiceBindingConfig.IdentityAssociation, Serializable {

    private String providerName;
    private String identityName;
    private byte[] password;

    public IdentityAssociationImpl() {
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String value) {
        providerName = value;
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String value) {
        identityName = value;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter this object's
     * password.
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * Keeps the caller's array as it is; later changes to that array show through here.
     */
    public void setPassword(byte[] value) {
        password = value;
    }

    /** Copies the provider and identity names, and the password if withPassword, to the target. */
    public void copy(ServiceBindingConfig.IdentityAssociation target, boolean withPassword) {
        target.setProviderName(providerName);
        target.setIdentityName(identityName);
        if (withPassword) {
            // Without withPassword the target's existing password is left untouched.
            target.setPassword(password);
        }
    }
}
