package org.garnetor.security.pstore;

import java.util.Map;

/**
 * A user of a user store with its properties (name to value).
 */
public class UserEntry {

    private String userId;
    private Map properties;

    /**
     * Keeps the given map itself, so getProperties exposes the live map, not a copy.
     */
    public UserEntry(String userId, Map properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public Map getProperties() {
        return properties;
    }
}
