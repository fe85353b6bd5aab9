/*
 * Holds a user id and an array of org.ixretia UserProperty values, with plain getters and setters
 * that give direct access to both fields.
 */
package com.ixretia.wasp.admin.security;

/**
 * This class represents raw user entry struct.
 *
 */
public class RawUserEntry {

    String userId;
    org.ixretia.wasp.admin.security.UserProperty[] properties;

    public RawUserEntry() {
    }

    public RawUserEntry(String userId, org.ixretia.wasp.admin.security.UserProperty[] properties) {
        this.userId = userId;
        this.properties = properties;
    }

    /**
     * Converts an org.ixretia entry by copying each property into a new array through this
     * package's UserProperty copy constructor. x and its property array must be non-null, and an
     * empty array gives an empty copy.
     */
    public RawUserEntry(org.ixretia.wasp.admin.security.RawUserEntry x) {
        userId = x.getUserId();
        
        org.ixretia.wasp.admin.security.UserProperty[] props = x.getProperties();
        properties = new UserProperty[props.length];
        
        for (int i = 0; i < props.length; i++) {
            properties[i] = new UserProperty(props[i]);
        }
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public org.ixretia.wasp.admin.security.UserProperty[] getProperties() {
        return properties;
    }
    
    public void setProperties(org.ixretia.wasp.admin.security.UserProperty[] userProperties) {
        this.properties = userProperties;
    }
}
