package org.garnetor.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name, such as a user or a server of WASP.
 */
public class WASPPrincipal implements Principal, Serializable {

    private final String name;

    public WASPPrincipal(String name) {
        // Rejecting null lets equals and hashCode use name without checks.
        if (name == null) {
            throw new IllegalArgumentException("Principal name is null");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        // Exact class match, so a subclass with the same name is never equal; this keeps equals
        // symmetric, and hashCode agrees by using the name.
        return obj != null && obj.getClass() == getClass() && name.equals(((WASPPrincipal) obj).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "WASPPrincipal[" + name + "]";
    }
}
