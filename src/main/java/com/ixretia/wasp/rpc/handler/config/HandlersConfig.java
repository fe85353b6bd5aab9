/*
 * Describes a handlers descriptor: its name, imported references, and arrays of handler entries
 * for the in, out and fault paths.
 */
package com.ixretia.wasp.rpc.handler.config;

/**
 * Interface for handlers descriptor.
 */
public interface HandlersConfig {
    public String getName();
    
    Import[] getImports();
    
    In getIn();

    Out getOut();
    
    Fault getFault();
    
    interface Import {
        String getRef();    
    }
    
    interface In {
        String[] getHandlers();
    }
    
    interface Out {
        String[] getHandlers();
    }

    interface Fault {
        String[] getHandlers();    
    }
}
