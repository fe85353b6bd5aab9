/*
 * Builds one shared JNDI InitialContext and exposes it through the package-visible static ctx,
 * which JNDIServiceImpl reads for its lookups. load creates it at most once across all module
 * instances, taking environment properties from the "jndi_connector" JNDIServiceConfig entry when
 * that entry exists. destroy closes the context and clears the flag so that a later load builds a
 * new one.
 */
package com.garnetor.wasp.jndi.service;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

/** 
 * The module that loads JNDI InitialContext.
 */
public final class JNDIContextAccessorModule implements Module {
   
   /**
    * Module has been already initialized.
    */   
   private static boolean initialized = false;
 
   /** 
    * The JNDI context, created in module's load().
    */
   static InitialContext ctx;
   
   /**
    * Creates the JNDI context once for all instances of this module.
    */
   public void load(Configurable config) throws WaspInternalException {
      // Locks the class object rather than the instance because the flag and the context are
      // static and several module instances may load at the same time.
      synchronized (JNDIContextAccessorModule.class) {
         if (!initialized) {
            initModule();
            initialized = true;
         }
      }
   } 
   
   public void init() throws WaspInternalException {}
      
  /**
   * Initialization of JNDI accessor 
   */
   private static void initModule() throws WaspInternalException { 
      Configurator cfgr = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
      org.garnetor.config.Configurable configurable = cfgr.getConfigurable("JNDIServiceConfig", "jndi_connector");
      Hashtable jndiProperties = null;
      
      if (configurable != null) {
         JNDIServiceConfig jscfg = (JNDIServiceConfig) configurable.narrow(JNDIServiceConfig.class);
         JNDIServiceConfig.PropertyConf[] propertyConfs = jscfg.getProperties();
         if (propertyConfs != null) {
            // Each configured property becomes one environment entry, and a repeated property name
            // keeps its last value.
            jndiProperties = new Hashtable();         
            for (int i=0; i<propertyConfs.length; i++) {
               JNDIServiceConfig.PropertyConf propertyConf = propertyConfs[i];
               jndiProperties.put(propertyConf.getPropertyName(), propertyConf.getPropertyValue());
            }
         }
      }
      // create InitialContext 
      try {
         // With no configuration entry or no property list, the no-argument constructor lets JNDI
         // use its default environment.
         if (jndiProperties != null) {
            ctx = new InitialContext(jndiProperties);
         } else {
            ctx = new InitialContext();                                
         }
         return;
      } catch (NamingException ne) {
         // Wrapping the NamingException leaves initialized false, so the next load call tries
         // again.
         throw new WaspInternalException("Unable to create initial context:", ne);
      }
   } 

   public void destroy() {      
      if (ctx == null) return;
      initialized = false;
      try {
         // Close failures are ignored so destroy never throws.
         ctx.close();
      } catch (NamingException ne) {}      
   }
}
