/*
 * Invocation handler that also exposes its backing Configurable and proxied interface.
 */
package com.ixretia.wasp.config;

import java.lang.reflect.InvocationHandler;

import org.garnetor.config.Configurable;

public interface ConfigurableProxyHandler extends InvocationHandler {
    public Configurable getConfigurable();
    public Class getInterfaceClass();
}
