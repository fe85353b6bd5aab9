package com.ixretia.wasp.config.handlers;

import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.InvocationTypeHandler;
import com.ixretia.wasp.config.MergedConfProxyHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Methods of a merged configuration whose names start with the given prefix. They go to the
 * primary configuration; the defaults are never changed.
 */
public abstract class ITypeMergedPrimaryHandler implements InvocationTypeHandler {

   private final String prefix;

   protected ITypeMergedPrimaryHandler(String prefix) {
      this.prefix = prefix;
   }

   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
      try {
         // The same Method is invoked on the primary configuration proxy, so it must also be
         // declared on that proxy's type. Reflection wraps whatever the target throws in
         // InvocationTargetException; unwrapping it rethrows the original, so callers see the real
         // exception type.
         return method.invoke(((MergedConfProxyHandler) handler).getConfigurationProxy(), args);
      } catch (InvocationTargetException e) {
         Throwable t = e.getTargetException();
         if (t instanceof Exception) {
            throw (Exception) t;
         }
         // A cause that is not an Exception is cast to Error, which covers every standard
         // Throwable subclass.
         throw (Error) t;
      }
   }

   public boolean handleInvocationType(Method method) {
      // The prefix match is case-sensitive and prefix-only, so "settings" also matches "set".
      return method.getName().startsWith(prefix);
   }
}
