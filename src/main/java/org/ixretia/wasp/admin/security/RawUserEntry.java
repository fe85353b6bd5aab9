/*
 * Carries one user between the PStore service and its clients as a bean: the id, with the
 * properties still as encoded bytes that UserStoreProxy decodes with its serializers.
 */
package org.ixretia.wasp.admin.security;

import java.io.Serializable;

/**
 * A user as the PStore service passes it: the id and the encoded properties.
 */
public class RawUserEntry implements Serializable {

    private String userId;
    private UserProperty[] properties;

    public RawUserEntry() {
    }

    public RawUserEntry(String userId, UserProperty[] properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The array is returned and stored as is, not copied.
     */
    public UserProperty[] getProperties() {
        return properties;
    }

    public void setProperties(UserProperty[] properties) {
        this.properties = properties;
    }
}
