/*
 * Contract for one kind of proxied call: handleInvocationType decides whether a method is
 * accepted, and invoke performs it.
 */
package com.ixretia.wasp.config;

import java.lang.reflect.Method;

public interface InvocationTypeHandler {
    public Object invoke(ConfigurableProxyHandler handler,
                         Method method,
                         Object[] args,
                         Object proxy) throws Exception;

    public boolean handleInvocationType(Method method);
}
