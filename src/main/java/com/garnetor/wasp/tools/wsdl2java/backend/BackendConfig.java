package com.garnetor.wasp.tools.wsdl2java.backend;

/**
 * Configuration of a named WSDL2Java output backend: the backend classes it runs, in order.
 */
public interface BackendConfig {

    /**
     * Name of the backend, as given to setOutputBackends.
     */
    public String getName();

    /**
     * Class names of the WSDL2JavaBackend implementations.
     */
    public String[] getHandlers();
}
