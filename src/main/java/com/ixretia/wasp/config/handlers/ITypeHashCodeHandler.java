package com.ixretia.wasp.config.handlers;

import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.InvocationTypeHandler;

import java.lang.reflect.Method;

/**
 * hashCode on a configuration proxy: the hash code of its configurable, matching equals.
 */
public class ITypeHashCodeHandler implements InvocationTypeHandler {

   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
      // This uses the same configurable as equals, so proxies that compare equal hash equally.
      return new Integer(handler.getConfigurable().hashCode());
   }

   public boolean handleInvocationType(Method method) {
      // Only the no-argument form is matched.
      return method.getName().equals("hashCode") && method.getParameterTypes().length == 0;
   }
}
