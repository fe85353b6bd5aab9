package org.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user property as the PStore service passes it: the name and the value encoded by the
 * property's serializer.
 */
public class UserProperty implements Serializable {

    private String propertyName;
    private byte[] propertyValue;

    public UserProperty() {
    }

    public UserProperty(String propertyName, byte[] propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(byte[] propertyValue) {
        this.propertyValue = propertyValue;
    }

    /** Converts a map of property name to encoded value; null gives null. */
    public static UserProperty[] mapToArray(Map properties) {
        if (properties == null) {
            return null;
        }
        UserProperty[] result = new UserProperty[properties.size()];
        int i = 0;
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys must be Strings and values byte arrays, or a ClassCastException is thrown.
            result[i++] = new UserProperty((String) entry.getKey(), (byte[]) entry.getValue());
        }
        return result;
    }

    /** Converts to a map of property name to encoded value; null gives null. */
    public static Map arrayToMap(UserProperty[] properties) {
        if (properties == null) {
            return null;
        }
        // LinkedHashMap keeps array order; a repeated name keeps its first position but takes the
        // last value.
        Map result = new LinkedHashMap();
        for (int i = 0; i < properties.length; i++) {
            // A null element in the array throws NullPointerException.
            result.put(properties[i].getPropertyName(), properties[i].getPropertyValue());
        }
        return result;
    }
}
