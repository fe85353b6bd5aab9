package com.ixretia.wasp.config.handlers;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;
import com.ixretia.wasp.config.ConfigurableProxyHandler;
import com.ixretia.wasp.config.Constants;
import com.ixretia.wasp.config.InvocationTypeHandler;
import com.ixretia.wasp.config.MergedConfProxyHandler;
import com.ixretia.wasp.config.MergedConfigurableImpl;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;

/**
 * The invocation type ITypeMergedGetHandler processes invocations belonging
 * to the mixed getter and setter interface.
 */
public class ITypeMergedGetHandler implements InvocationTypeHandler {

   private static final Category cat = Category.getCategory(ITypeMergedGetHandler.class.getName());
   static Class stringClass;

   /**
    * Merges a runtime configuration value with its default. The runtime proxy is asked first, and
    * the default proxy is consulted only when the runtime value is absent or holds proxies that
    * need merging.
    */
   public Object invoke(ConfigurableProxyHandler handler, Method method, Object[] args, Object proxy) throws Exception {

      String mName = method.getName();
      if (!handleInvocationType(method)) {
         throw new Exception("Get handler does not support: " + mName);
      }

      // This cast assumes that any handler routed here is a MergedConfProxyHandler. Any other
      // handler type fails with ClassCastException.
      MergedConfProxyHandler mergedHandler = (MergedConfProxyHandler)handler;
      Configurable parentConfigurable = handler.getConfigurable().getParent();

      Object configurationProxy = mergedHandler.getConfigurationProxy();
      Object defaultConfigurationProxy = mergedHandler.getDefaultConfigurationProxy();

      Object result1 = null, result2 = null;
      try {
         // Any failure of the runtime getter is swallowed, so a missing or erroring value is
         // treated exactly like a null result.
         result1 = method.invoke(configurationProxy, args);
      } catch (Exception e) {
         // it is ok when a value is missing
         // result1 stays null
      }

      if (defaultConfigurationProxy == null) {
         // We have no default values - we are not merged.
         // Return just result1.
         return result1;
      }

      // We are merged.
      if (result1 != null) {
         Class result1Class = result1.getClass();

         // check whether result1 contains proxies; if not, return it directly
         boolean containsProxies = false;
         // A value counts as proxy-bearing if it is itself a proxy, or if it is a non-empty array
         // whose first element is a proxy. Only element 0 is inspected.
         if (Proxy.isProxyClass(result1Class)) {
            containsProxies = true;
         } else if (result1.getClass().isArray() && Array.getLength(result1) > 0) {
            // A null element 0 counts as not proxy-bearing.
            containsProxies = Array.get(result1, 0) != null && Proxy.isProxyClass(Array.get(result1, 0).getClass());
         }
         // Plain values and empty arrays from the runtime side win outright and are returned
         // without calling the default getter.
         if (!containsProxies) {
            return result1;
         }
      }

      // we get result2 only after we are sure that we cannot return result1 to
      // optimize.
      result2 = method.invoke(defaultConfigurationProxy, args);

      MergedConfigurableImpl configurable = (MergedConfigurableImpl)mergedHandler.getConfigurable();
      return transformResult(configurable.getConfigurator(),
                             parentConfigurable, result1, result2, method.getReturnType(),
                             configurationProxy, handler.getInterfaceClass(),
                             method.getName());
   }

   /**
    * Combines the runtime value (result1) with the default value (result2). When only the default
    * exists and a setter is available, a matching runtime structure is created and stored into
    * proxy, so that later gets find the runtime value.
    */
   Object transformResult(XMLConfigurator configurator,
                          Configurable parentConfigurable,
                          Object result1, Object result2,
                          Class returnType, Object proxy,
                          Class proxyIFace, String methodName) throws Exception {
      if (result1 == null && result2 == null) {
         return null;
      }

      if (result1 == null) {
         // we have no result1, so we have to expect only a default configuration
         // we need at least the default to tell us which merged type it will be.
         Class result2Class = result2.getClass();

         // return the values only. result1 is empty
         if (Proxy.isProxyClass(result2Class)) {
            // simple proxy value

            String valueName = getValueName(methodName);

            // The new-method name is built via the configurator's stored-name mapping, while the
            // set-method name uses the raw getter suffix. The two can therefore differ in
            // spelling.
            Method newMethod = getNewMethod(configurator, proxyIFace, valueName);

            Method setMethod = getSetMethod(proxyIFace, returnType, valueName);

            checkNewAndSetMethod(newMethod, setMethod, proxyIFace, returnType, valueName);

            // Without a setter, a freshly created runtime proxy could not be attached to the
            // configuration. In that case the default value is returned as is.
            if (setMethod == null) {
               return result2; // in this case we do not replicate a configuration from default in get. It would be lost otherwise.
            }

            // Order matters here: the runtime child is created and stored before it is wrapped, so
            // the merged proxy and the configuration share the same object.
            Object newProxy = createNewProxy(proxy, newMethod);

            setItem(proxy, setMethod, newProxy);

            return MergedConfigurableImpl.newProxy(parentConfigurable,
                                                   newProxy, result2, returnType);

         } else if (result2Class.isArray()) {

            String valueName = getValueName(methodName);

            Method newMethod = getNewMethod(configurator, proxyIFace, valueName);

            Method setMethod = getSetMethod(proxyIFace, returnType, valueName);

            checkNewAndSetMethod(newMethod, setMethod, proxyIFace, returnType, valueName);

            if (setMethod == null) {
               return result2; // in this case we do not replicate a configuration from default in get. It would be lost otherwise.
            }

            // result2 is not null
            int length = Array.getLength(result2);
            // The component type is taken from the declared return type, not from result2. This
            // keeps the array assignable to the getter's signature.
            Class componentType = returnType.getComponentType();


            if (length == 0) {
               // An empty default array is not written back into the runtime configuration.
               return Array.newInstance(componentType, 0);
            }

            // the following implementation creates a "flat copy" of the default array (where all proxies will be merged)
            Object newArrayResult = Array.newInstance(componentType, length);

            // copy results from result2
            for (int i = 0; i < length; i++) {

               // for proxy elements create the merged configurations,
               // non-proxy elements are copied as they are
               Object item = Array.get(result2, i);
               // Every proxy element gets its own new runtime child via newMethod. Null and
               // non-proxy elements are copied by reference.
               if (item != null && Proxy.isProxyClass(item.getClass())) {
                  Array.set(newArrayResult, i,
                            MergedConfigurableImpl.newProxy(
                              parentConfigurable,
                              createNewProxy(proxy, newMethod),
                              Array.get(result2, i),
                              componentType)
                          );
               } else {
                  Array.set(newArrayResult, i, Array.get(result2, i));
               }
            }

            // The whole merged array replaces the runtime value in a single setter call.
            setItem(proxy, setMethod, newArrayResult);

            return newArrayResult;

         } else {
            // other static values
            return result2;
         }

      } else {
         // result1 is not null - we have at least static runtime values.
         // they might be merged with default values if result2 is not null.

         Class result1Class = result1.getClass();
         if (Proxy.isProxyClass(result1Class)) {
            // When there is a runtime proxy but no default, the runtime proxy needs no wrapping.
            if (result2 == null) {
               return result1;
            }

            return MergedConfigurableImpl.newProxy(parentConfigurable,
                                                   result1, result2, returnType);
         } else if (result1Class.isArray()) {
            // mixed proxy array
            int length = Array.getLength(result1);
            Class componentType = returnType.getComponentType();

            if (length == 0) {
               return Array.newInstance(componentType, 0);
            }

            Object newArrayResult = Array.newInstance(componentType, length);

            // Only arrays whose first element is a proxy are copied. Otherwise the new array stays
            // filled with null or zero values, and result1's contents are not returned. A null
            // first element throws NullPointerException.
            if (Proxy.isProxyClass(Array.get(result1, 0).getClass())) {
               // proxy set
               for (int i = 0; i < length; i++) {
                  Object result1Value = Array.get(result1, i);
                  // we just copy the runtime proxies
                  Array.set(newArrayResult, i, result1Value);
               }
            }

            return newArrayResult;

         } else {
            // other static values
            return result1;
         }
      }
   }

   private String getValueName(String getMethodName) {
      // This assumes a "get" prefix. For an "is" getter such as isEnabled it yields "Enabled",
      // which drops the wrong number of characters.
      return getMethodName.substring(3);   // remove "get"
   }

   /**
    * Validates the new/set method pair. Both missing means a built-in value. A setter without a
    * new-method is allowed only for primitive or String items, and otherwise throws. A new-method
    * without a setter only logs a warning.
    */
   private void checkNewAndSetMethod(Method newMethod, Method setMethod,
                                     Class proxyIFace, Class itemType,
                                     String valueName) {
      if (newMethod == null && setMethod == null) {
         // build-in types
         return;
      }

      if (newMethod == null && setMethod != null) {
         // rather exotic situation. Throw exception

         Class newType;
         if (itemType.isArray()) {
            newType = itemType.getComponentType();
         } else {
            newType = itemType;
         }

         // if we have no method for constructon,
         // it is ok only as long as it returns a primitive value or String (which is not implemented as a Configuration).
         // Otherwise the result should certainly not be used as a merged type
         // and so does not make sense to define it mixed - with set method
         if (!(newType.isPrimitive() || newType.equals(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass))) {
            throw new RuntimeException("Error: interface " + proxyIFace + " has no 'newMethod'(new" + valueName + ") for type " + newType + " but it has 'setMethod'(set" + valueName + "(" + itemType + ")." + " It implies that it cannot be used within 'merged configurables'." + " See Configurator.setDefaultsOnConfigurable.");
         }

         return;
      }

      if (newMethod != null && setMethod == null) {
         // simply warn.

         Class newType;
         if (itemType.isArray()) {
            newType = itemType.getComponentType();
         } else {
            newType = itemType;
         }

         cat.warn("Interface " + proxyIFace + " has 'newMethod'(new" + valueName + ") for type " + newType + " but it has no 'setMethod'(set" + valueName + "(" + itemType + ").");
      }
   }

   private Method getNewMethod(XMLConfigurator configurator,
                               Class proxyIFace, String valueName) {
      try {

         // Example: a value name "Foo" is turned into "foo", mapped by toStored, then
         // re-capitalised and looked up as newFoo() with no arguments.
         valueName = Introspector.decapitalize(valueName);
         valueName = configurator.toStored(proxyIFace, valueName);

         char[] chars = valueName.toCharArray();
         // An empty stored name would throw here. The catch below turns that into a null result.
         chars[0] = Character.toUpperCase(chars[0]);
         valueName = new String(chars);

         // Any failure, including a missing method, yields null rather than an exception.
         return proxyIFace.getMethod("new" + valueName, Constants.voidType);
      } catch (Throwable t) {
         // ignore exception - will return null
         return null;
      }
   }

   private Method getSetMethod(Class proxyIFace, Class itemType, String valueName) {
      try {
         // The setter must take exactly the getter's return type. Any lookup failure yields null.
         return proxyIFace.getMethod("set" + valueName, itemType);
      } catch (Throwable t) {
         return null;
      }
   }

   private Object createNewProxy(Object proxy, Method newMethod) throws Exception {
      try {
         return newMethod.invoke(proxy, Constants.voidArgs);

      } catch (Throwable t) {
         // this should not happen as we have already checked the return type in checkNewAndSetMethod
         // that it is a configuration
         t.printStackTrace();
         // The original Throwable is printed and then rethrown wrapped, so callers see an
         // unchecked exception.
         throw new RuntimeWrappedException(t);
      }
   }

   private void setItem(Object proxy, Method setMethod, Object item) throws Exception {
      try {
         setMethod.invoke(proxy, item);
      } catch (Throwable t) {
         // this should not happen as we have already checked the return type in checkNewAndSetMethod
         // that it is a configuration
         t.printStackTrace();
         throw new RuntimeWrappedException(t);
      }
   }

   public boolean handleInvocationType(Method method) {
      String mName = method.getName();
      // The getter prefixes accepted here must stay consistent with the dispatch in invoke, which
      // rejects every other name.
      return mName.startsWith("get") || mName.startsWith("is");
   }


   static Class classForName(String n) {
      try {
         return Class.forName(n);
      } catch (ClassNotFoundException e) {

         // A missing class is rethrown as a linkage error that keeps only the message, not the
         // original cause.
         throw new NoClassDefFoundError(e.getMessage());
      }

   }
}
