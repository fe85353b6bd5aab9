package com.garnetor.wasp.jndi.client;

/**
 * The JNDIFinderConfig configuration entry: the instantiators ObjectFinder asks before a lookup.
 */
public interface JNDIFinderConfig {

    public ObjectInstantiator[] getInstantiator();

    /**
     * One instantiator, configured by the name of its class.
     */
    interface ObjectInstantiator {

        public String getInstantiatorClass();
    }
}
