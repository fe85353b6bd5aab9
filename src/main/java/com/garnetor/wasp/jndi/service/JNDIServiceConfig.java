package com.garnetor.wasp.jndi.service;

/**
 * The JNDIServiceConfig configuration entry: the names the JNDI service lets clients look up,
 * the properties of the server's initial context and the PortableRemoteObject delegate.
 */
public interface JNDIServiceConfig {

    public String[] getIncludes();

    public String[] getExcludes();

    public String getPortableRemoteObjectDelegate();

    public PropertyConf[] getProperties();

    interface PropertyConf {

        public String getPropertyName();

        public String getPropertyValue();
    }
}
