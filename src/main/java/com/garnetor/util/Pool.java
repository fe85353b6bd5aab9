/*
 * Contract for pools, where init sets the factory and capacity before get and release are used.
 */
package com.garnetor.util;

public interface Pool 
{
    public interface Factory
    {
        Object getNewInstance();
    }

    void init(Factory fact, int size);
    
    Object get();
    
    void release(Object obj);
}
