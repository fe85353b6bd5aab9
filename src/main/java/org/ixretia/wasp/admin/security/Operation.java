package org.ixretia.wasp.admin.security;

import java.io.Serializable;

/**
 * A change of a service's access list: action 1 grants the principal the right to invoke a
 * method, action 2 revokes it.
 */
public class Operation implements Serializable {

    public int action;
    public String principalName;

    /**
     * Leaves action at 0, which is neither grant nor revoke.
     */
    public Operation() {
    }

    public Operation(int action, String principalName) {
        this.action = action;
        this.principalName = principalName;
    }
}
