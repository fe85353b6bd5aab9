package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.ConfiguratorProxyHandler;
import com.garnetor.config.xml.XMLConfigurable;

import java.lang.reflect.Proxy;

/**
 * Base of the hand-written implementations of config interfaces over an XMLConfigurable. Getters
 * read the stored names directly; changes go through a dynamic proxy of the interface, so they
 * are stored, announced to the listeners and marked for saving as for any other interface.
 */
public abstract class BuiltinProxy {
   protected XMLConfigurable c;

   public BuiltinProxy(XMLConfigurable c) {
      this.c = c;
   }

   public XMLConfigurable getConfigurable() {
      return c;
   }

   /**
    * A dynamic proxy of the given interface over the same configurable.
    */
   protected Object proxy(Class iface) {
      // A new proxy and handler are built on every call. The proxy is defined in the interface's
      // own class loader, so the interface must be visible from that loader.
      return Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface},
                                    new ConfiguratorProxyHandler(c, iface));
   }
}
