/*
 * A subclass of the org.ixretia Operation with the same name that adds no behavior and only
 * forwards both constructors.
 */
package com.ixretia.wasp.admin.security;

public class Operation extends org.ixretia.wasp.admin.security.Operation {
    
    public Operation() {
        super();
    }
    
    public Operation(int action, String name) {
        super(action, name);
    }

}
