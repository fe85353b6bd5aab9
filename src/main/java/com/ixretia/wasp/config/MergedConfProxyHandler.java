/*
 * Invocation handler for proxies backed by a MergedConfigurableImpl. It keeps two proxies of the
 * same interface, one for the primary configuration and one for the default configuration. Each
 * call is handed to the merged configurable's handler list together with this handler, so handlers
 * can reach both proxies through the getters. The first constructor narrows both configurations
 * itself, while the second takes proxies that are already built.
 */
package com.ixretia.wasp.config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MergedConfProxyHandler extends RuntimeConfProxyHandler {
    protected Object configurationProxy;
    protected Object defaultConfigurationProxy;


    public MergedConfProxyHandler(MergedConfigurableImpl mergedConfigurable, Class interfaceClass) {
        // The default proxy stays null when the merged configurable has no default configuration.
        this(mergedConfigurable,
                mergedConfigurable.getConfiguration().narrow(interfaceClass),
                mergedConfigurable.getDefaultConfiguration() == null ?
                        null : mergedConfigurable.getDefaultConfiguration().narrow(interfaceClass),
                interfaceClass);
    }

    public MergedConfProxyHandler(MergedConfigurableImpl mergedConfigurable,
                                  Object confProxy,
                                  Object defaultConfProxy,
                                  Class interfaceClass) {
        super(mergedConfigurable, interfaceClass);
        this.configurationProxy = confProxy;
        this.defaultConfigurationProxy = defaultConfProxy;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // For a proxy built with this handler, getInvocationHandler returns this object. The cast
        // to MergedConfigurableImpl always holds, because both constructors accept only that type.
        return ((MergedConfigurableImpl) configurable).invoke(
                (ConfigurableProxyHandler) Proxy.getInvocationHandler(proxy),
                method, args, proxy);
    }

    public Class getInterfaceClass() {
        return interfaceClass;
    }

    public Object getConfigurationProxy() {
        return configurationProxy;
    }

    public Object getDefaultConfigurationProxy() {
        return defaultConfigurationProxy;
    }
}
