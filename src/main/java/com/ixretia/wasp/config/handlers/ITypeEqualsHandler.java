/*
 * Answers equals calls made on a configuration proxy by comparing configurables instead of proxy
 * identity: handleInvocationType picks out one-argument methods named equals, and invoke unwraps
 * the other proxy's handler and compares the configurables the two handlers hold.
 */
package com.ixretia.wasp.config.handlers;

import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.InvocationTypeHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * equals on a configuration proxy: true when the other object is a configuration proxy over an
 * equal configurable.
 */
public class ITypeEqualsHandler implements InvocationTypeHandler {

   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
      Object other = args[0];
      if (other == null || !Proxy.isProxyClass(other.getClass())) {
         return Boolean.FALSE;
      }
      InvocationHandler otherHandler = Proxy.getInvocationHandler(other);
      // A proxy made by any other kind of invocation handler has no configurable to compare, so it
      // is never equal to this one.
      if (!(otherHandler instanceof ConfigurableProxyHandler)) {
         return Boolean.FALSE;
      }
      return Boolean.valueOf(handler.getConfigurable().equals(
              ((ConfigurableProxyHandler) otherHandler).getConfigurable()));
   }

   public boolean handleInvocationType(Method method) {
      return method.getName().equals("equals") && method.getParameterTypes().length == 1;
   }
}
