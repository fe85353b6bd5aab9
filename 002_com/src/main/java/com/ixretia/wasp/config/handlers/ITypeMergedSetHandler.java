package com.ixretia.wasp.config.handlers;

import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.InvocationTypeHandler;
import com.ixretia.wasp.config.MergedConfProxyHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * set* methods of a merged configuration. Changes go to the primary configuration; the defaults are never changed.
 */
public class ITypeMergedSetHandler implements InvocationTypeHandler {

   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {
      try {
         return method.invoke(((MergedConfProxyHandler) handler).getConfigurationProxy(), args);
      } catch (InvocationTargetException e) {
         Throwable t = e.getTargetException();
         if (t instanceof Exception) {
            throw (Exception) t;
         }
         throw (Error) t;
      }
   }

   public boolean handleInvocationType(Method method) {
      return method.getName().startsWith("set");
   }
}
