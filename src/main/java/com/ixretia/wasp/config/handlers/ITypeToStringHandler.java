/*
 * Answers toString calls on a configuration proxy: handleInvocationType matches toString with no
 * parameters, and invoke joins the proxied interface's class name with the configurable's own
 * string inside square brackets.
 */
package com.ixretia.wasp.config.handlers;

import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.InvocationTypeHandler;

import java.lang.reflect.Method;

/**
 * toString on a configuration proxy: the interface name and the configurable.
 */
public class ITypeToStringHandler implements InvocationTypeHandler {

   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
      return handler.getInterfaceClass().getName() + "[" + handler.getConfigurable() + "]";
   }

   public boolean handleInvocationType(Method method) {
      return method.getName().equals("toString") && method.getParameterTypes().length == 0;
   }
}
