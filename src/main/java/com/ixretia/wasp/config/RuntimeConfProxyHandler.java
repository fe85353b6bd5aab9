/*
 * Invocation handler that forwards each proxied call to the RuntimeConfigurableImpl it wraps,
 * passing along the proxy's handler, the method, the arguments and the proxy. Its getters expose
 * the backing configurable and the proxied interface to code that holds the handler.
 */
package com.ixretia.wasp.config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.garnetor.config.Configurable;

public class RuntimeConfProxyHandler implements ConfigurableProxyHandler {
    protected Class interfaceClass;
    protected Configurable configurable;

    public RuntimeConfProxyHandler(Configurable configurable, Class interfaceClass) {
        this.configurable = configurable;
        this.interfaceClass = interfaceClass;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The constructor accepts any Configurable, but this cast needs a RuntimeConfigurableImpl;
        // other kinds fail here with ClassCastException, which is why MergedConfProxyHandler
        // overrides this method.
        return ((RuntimeConfigurableImpl) configurable).invoke(
                (ConfigurableProxyHandler) Proxy.getInvocationHandler(proxy),
                method, args, proxy);
    }

    public Configurable getConfigurable() {
        return configurable;
    }

    public Class getInterfaceClass() {
        return interfaceClass;
    }
}
